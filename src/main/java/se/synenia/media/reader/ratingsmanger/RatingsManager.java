package se.synenia.media.reader.ratingsmanger;

import io.reactivex.rxjava3.core.Observable;

/**
 * Implementations decide when to offer the rating dialog and record when the user may have
 * answered it.
 */
public interface RatingsManager {
    /**
     * Decides whether or not to show rating dialog based on consent, how recently rating dialog was shown and if
     * user has recently read issues.
     *
     * @return Observable that emits True/False whether or not to show rating dialog
     */
    Observable<Boolean> shouldShowRatingsDialog();

    /**
     * User may have rated the app. Update last time user was shown rating dialog.
     */
    void userMaybeRatedApp();
}
