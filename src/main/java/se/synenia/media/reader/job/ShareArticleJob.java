package se.synenia.media.reader.job;

import android.app.Activity;
import android.content.Intent;

import se.synenia.domain.model.net.ApiEmptyResponse;
import se.synenia.media.reader.event.SharingUrlEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ParametrizedRunnable;
import se.synenia.media.reader.utils.RepositoryFactory;

/**
 * Asks the server for a link to an article (the repository posts it as SharingUrlEvent), shares it
 * from the activity (the system's share sheet); then callback runs, with no text to show, or onFail
 * runs, on the activity's thread.
 */
public class ShareArticleJob implements Runnable {
    private final Activity mActivity;
    private final String mIssueId;
    private final int mArticleId;
    private final Runnable mOnFail;
    private final ParametrizedRunnable<String> mCallback;
    private volatile String mUrl;

    public ShareArticleJob(Activity activity, String issueId, int articleId, Runnable onFail,
                           ParametrizedRunnable<String> callback) {
        mActivity = activity;
        mIssueId = issueId;
        mArticleId = articleId;
        mOnFail = onFail;
        mCallback = callback;
    }

    @Override
    public void run() {
        EventBus.getDefault().register(this);
        ApiEmptyResponse response = RepositoryFactory.INSTANCE.obtainRepo().shareArticle(mIssueId, mArticleId);
        EventBus.getDefault().unregister(this);
        mActivity.runOnUiThread(() -> {
            if (response.indicatesSuccess() && mUrl != null) {
                mActivity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SEND).setType("text/plain")
                        .putExtra(Intent.EXTRA_TEXT, mUrl), null));
                mCallback.run();
            } else {
                mOnFail.run();
            }
        });
    }

    public void onEvent(SharingUrlEvent event) {
        mUrl = event.sharingLink;
    }
}
