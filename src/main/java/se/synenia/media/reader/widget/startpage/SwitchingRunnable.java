package se.synenia.media.reader.widget.startpage;

/**
 * No-arg runnable.
 */
public final class SwitchingRunnable implements Runnable {
    /**
     * Must match the cast chosen by caseIndex, or run throws ClassCastException.
     */
    public final Object target;

    public final int caseIndex;

    /**
     * Constructor.
     *
     * @param caseIndex index of this {@code Runnable} within the switch statement in the
     *                  {@link #run()} method
     */
    public SwitchingRunnable(Object target, int caseIndex) {
        this.caseIndex = caseIndex;
        this.target = target;
    }

    @Override
    public final void run() {
        // 0 refreshes a DownloadViewHelper$1. Any other value updates issue days on a
        // CarouselStartPageComponent.
        switch (caseIndex) {
            case 0:
                DownloadViewHelper$1.refreshView((DownloadViewHelper$1) target);
                break;
            default:
                CarouselStartPageComponent.updateIssueDays((CarouselStartPageComponent) target);
                break;
        }
    }
}
