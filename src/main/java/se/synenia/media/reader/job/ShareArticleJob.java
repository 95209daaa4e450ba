package se.synenia.media.reader.job;

import android.app.Activity;

import se.synenia.domain.model.net.ApiEmptyResponse;
import se.synenia.media.reader.event.SharingUrlEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ParametrizedRunnable;
import se.synenia.media.reader.utils.RepositoryFactory;

/**
 * Asks the server for a link to an article. The link is also posted as SharingUrlEvent; callback
 * gets it, or onFail runs, on the activity's thread.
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
                mCallback.run(mUrl);
            } else {
                mOnFail.run();
            }
        });
    }

    public void onEvent(SharingUrlEvent event) {
        mUrl = event.sharingLink;
    }
}
