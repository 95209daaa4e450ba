/*
 * Decides whether to prompt the user for an app rating. When the configured rating system allows
 * rating, each consent-module status change is mapped to a fresh eligibility check. That check
 * needs consent for recurring rating requests, enough time since the stored timestamp, and enough
 * read issues in one title. Errors turn into false, and the work is subscribed on the IO
 * scheduler. Calling userMaybeRatedApp stores the current time, which restarts the waiting
 * interval.
 */
package se.synenia.media.reader.ratingsmanger;

import java.util.List;
import java.util.Objects;

import se.synenia.domain.consentmanagement.Cmp;
import se.synenia.domain.model.AppConfig;
import se.synenia.domain.model.IssueInfo;
import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.consentmanagement.ConsentManagementModule;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.database.IssuesDataSource;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.schedulers.Schedulers;

public class RatingsManagerImpl implements RatingsManager {

    /**
     * 2 * 30 * 24 * 60 * 60 * 1000 = 5,184,000,000 ms. The leading L keeps the product in long
     * arithmetic, because the value is above Integer.MAX_VALUE (2,147,483,647) and would overflow
     * as an int.
     */
    private static final long FREQUENCY_SHOW_RATING_DIALOG_MILLIS = 2L * 30 * 24 * 60 * 60 * 1000; // 2 months

    /**
     * Compared with >= against the number of read issues in a single title, so exactly four read
     * issues in one title is enough.
     */
    private static final int ISSUES_IN_TITLE_TO_SHOW_RATING = 4;

    private final RatingsStorage ratingsStorage;
    private final AppConfig.RatingSystem ratingSystem;

    public RatingsManagerImpl(final RatingsStorage ratingsStorage) {
        // The global config is read once here, so the rating system is fixed for the lifetime of
        // this instance.
        final AppConfig appConfig = SyneniaReaderApplication.getAppConfig();
        this.ratingsStorage = ratingsStorage;
        // The appConfig can be null. Play it safe.
        this.ratingSystem = appConfig != null ? appConfig.resolveRatingSystem() : AppConfig.RatingSystem.NEVER;
    }

    /**
     * Takes the rating system directly and skips the global config lookup.
     */
    public RatingsManagerImpl(RatingsStorage ratingsStorage, AppConfig.RatingSystem ratingSystem) {
        this.ratingsStorage = ratingsStorage;
        this.ratingSystem = ratingSystem;
    }

    @Override
    public Observable<Boolean> shouldShowRatingsDialog() {
        // When rating is not allowed, the returned stream emits a single false and completes
        // without touching the consent module.
        if (ratingSystem.isAllowingRating()) {
            // Every consent status emission triggers a complete re-check. The emitted status value
            // itself is ignored by isEligible.
            Observable<Boolean> eligibility = ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges()
                    .map(this::isEligible);
            // Any error in the stream, including one thrown inside isEligible, is replaced by a
            // single false and the stream completes. subscribeOn moves the storage and issue
            // queries off the subscriber's thread.
            return eligibility.onErrorReturnItem(Boolean.FALSE)
                    .subscribeOn(Schedulers.io());
        } else {
            return Observable.just(Boolean.FALSE);
        }
    }

    private boolean enoughTimePassedSinceLastRating() {
        // Math.abs means a stored time in the future counts too, once it is far enough away.
        // Example: a gap of 3,000,000,000 ms is below 5,184,000,000, so this returns false.
        return Math.abs(System.currentTimeMillis() - ratingsStorage.lastTimeRateAppShowed())
                >= FREQUENCY_SHOW_RATING_DIALOG_MILLIS;
    }

    private boolean hasReadLatestIssues() {
        // Returns true as soon as any one title's issue list qualifies. An empty map gives false.
        for (final List<IssueInfo> titleIssues : IssuesDataSource.getLatestIssues(7).values()) {
            if (hasReadLatestIssues(titleIssues)) {
                return true;
            }
        }

        return false;
    }

    private boolean hasReadLatestIssues(final List<IssueInfo> titleIssues) {
        return issuesReadInTitle(titleIssues) >= ISSUES_IN_TITLE_TO_SHOW_RATING;
    }

    private int issuesReadInTitle(final List<IssueInfo> titleIssues) {
        int issuesRead = 0;
        for (final IssueInfo issue : titleIssues) {
            if (issue.isRead()) {
                issuesRead++;
            }
        }

        return issuesRead;
    }

    /**
     * The && chain short-circuits, so consent is checked first. The timestamp read and the issue
     * query run only while the earlier conditions hold.
     */
    private Boolean isEligible(final ConsentManagementModule.CmpModuleStatus ignore) {
        return ConsentManagementModuleHolder.hasConsentForFeature(Cmp.Feature.RECURRING_RATING_REQUEST)
                && enoughTimePassedSinceLastRating() && hasReadLatestIssues();
    }

    @Override
    public void userMaybeRatedApp() {
        updateLastTimeShowRating();
    }

    /**
     * shouldShowRatingsDialog never calls this, so the interval restarts only when
     * userMaybeRatedApp is called.
     */
    private void updateLastTimeShowRating() {
        ratingsStorage.setLastTimeRateAppShowed(System.currentTimeMillis());
    }
}
