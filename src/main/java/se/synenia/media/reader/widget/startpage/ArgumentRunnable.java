package se.synenia.media.reader.widget.startpage;

import android.graphics.Bitmap;

import se.synenia.domain.model.IssueInfo;

/**
 * Single-arg runnable.
 */
public final class ArgumentRunnable implements Runnable {
    /**
     * target and argument must match the casts chosen by caseIndex, or run throws
     * ClassCastException.
     */
    public final Object target;
    public final Object argument;
    public final int caseIndex;

    /**
     * Constructor.
     *
     * @param caseIndex index of this {@code Runnable} within the switch statement in the
     *                  {@link #run()} method
     */
    public ArgumentRunnable(Object target, Object argument, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        // 0 hands argument as an IssueInfo to a DownloadViewHelper$1. Any other value hands it as
        // a Bitmap header image to a LatestIssueHeaderStartPageComponent.
        switch (caseIndex) {
            case 0:
                DownloadViewHelper$1.updateIssueInfo((DownloadViewHelper$1) target, (IssueInfo) argument);
                break;
            default:
                LatestIssueHeaderStartPageComponent.setHeaderImage((LatestIssueHeaderStartPageComponent) target,
                        (Bitmap) argument);
                break;
        }
    }
}
