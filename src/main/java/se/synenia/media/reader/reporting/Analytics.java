/*
 * Sends app analytics events to every configured reporter and keeps each reporter's enabled state
 * in line with user consent. init() subscribes to consent-module status changes and then builds
 * the reporter list, turning each Firebase configuration into a FirebaseReporter. Each send method
 * wraps its arguments in a small Function1 action that builds one event, and
 * invokeReporterWithCrashlyticsWrapper() runs that action on each reporter, logging and recording
 * any exception instead of throwing it. Consent changes call updateReportersCmpStatus(), which
 * enables or disables each reporter for its consent feature.
 */
package se.synenia.media.reader.reporting;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.consentmanagement.Cmp;
import se.synenia.domain.model.Article;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.ReplicaPage;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.domain.model.Title;
import se.synenia.media.reader.consentmanagement.ConsentManagementModule;
import se.synenia.media.reader.consentmanagement.ConsentManagementModuleHolder;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.utils.DateUtils;
import se.synenia.media.reader.utils.IssueTitleFinder;
import se.synenia.media.reader.utils.Preferences;

import unnamed.AnalyticsReporterConfiguration;
import io.reactivex.rxjava3.functions.Consumer;
import unnamed.CrashReporter;
import unnamed.FirebaseReporter;
import unnamed.FirebaseReporterConfiguration;
import kotlin.jvm.functions.Function1;
import unnamed.GlobalEventDataProvider;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.JvmStatic;
import timber.log.Timber;
import kotlin.NoWhenBranchMatchedException;
import unnamed.Reporter;
import unnamed.ReporterType;
import kotlin.Unit;

public final class Analytics {

    /**
     * Single instance: the static entry points reach the private helpers through it, and callers
     * use it for sendTitleOpen() and sendTitlesOverviewOpen(), which are instance methods.
     */
    public static final Analytics INSTANCE = new Analytics();

    /**
     * Null until init() assigns it; each init() replaces the whole list. A send before init()
     * fails on the null list inside the wrapper's try, so the event is logged and recorded rather
     * than sent.
     */
    private static List<? extends Reporter> reporters;

    private Analytics() {

    }

    /**
     * Must run before events can reach reporters. The consent subscription is made first, then the
     * reporter list is built from the configurations.
     */
    @JvmStatic
    public static final void init(@NotNull Application context, @NotNull List<? extends AnalyticsReporterConfiguration> analyticsReporterConfiguration) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(analyticsReporterConfiguration, "analyticsReporterConfiguration");

        INSTANCE.subscribeForCmpUpdates();
        INSTANCE.initReportersBasedOnConfig(context, analyticsReporterConfiguration);
    }

    /**
     * Sends nothing for a null article. Each reporter gets its own ArticleOpenEvent built from the
     * issue's title, the issue and the article; a null title from IssueTitleFinder gives an empty
     * title slug.
     */
    @JvmStatic
    public static final void sendArticleOpen(@Nullable Context context, @NotNull final Issue issue, @Nullable final Article article) {

        Intrinsics.checkNotNullParameter(issue, "issue");

        if (article == null) return;

        final class ArticleOpenAction implements Function1<Reporter, Unit> {

            private final Issue issue;
            private final Article article;

            public ArticleOpenAction(@NotNull final Issue issue, @NotNull final Article article) {
                this.issue = issue;
                this.article = article;
            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "reporter");

                // Argument order: title id, title slug, issue id, issue slug, article id, external
                // id, name, article slug, section slug.
                reporter.logArticleOpen(new Reporter.ArticleOpenEvent(

                        String.valueOf(issue.getTitleId()),
                        INSTANCE.getSlug(IssueTitleFinder.INSTANCE.getAndSaveTitleForIssue(issue)),
                        issue.getId(),
                        INSTANCE.getSlug(issue),
                        String.valueOf(article.getId()),
                        article.getExternalId(),
                        article.getName(),
                        INSTANCE.getSlug(article),
                        article.getSectionSlug()));

                return Unit.INSTANCE;
            }
        }

        INSTANCE.invokeReporterWithCrashlyticsWrapper(new ArticleOpenAction(issue, article));
    }


    /**
     * The issue may be null: then only the url is sent and the four title and issue fields are
     * null.
     */
    @JvmStatic
    public static final void sendExternalUrlOpen(@Nullable Context context, @Nullable final Issue issue, @NotNull final String url) {

        Intrinsics.checkNotNullParameter(url, "url");

        final class ExternalUrlOpenAction implements Function1<Reporter, Unit> {

            private final Issue issue;
            private final String url;

            public ExternalUrlOpenAction(final Issue issue, @NotNull final String url) {
                this.issue = issue;
                this.url = url;
            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "reporter");

                reporter.logExternalUrlClicked(issue == null
                        ? new Reporter.ExternalUrlOpenEvent(url, null, null, null, null)
                        : new Reporter.ExternalUrlOpenEvent(
                            url,
                            String.valueOf(issue.getTitleId()),
                            issue.getId(),
                            INSTANCE.getSlug(IssueTitleFinder.INSTANCE.getAndSaveTitleForIssue(issue)),
                            INSTANCE.getSlug(issue)));

                return Unit.INSTANCE;
            }
        }

        INSTANCE.invokeReporterWithCrashlyticsWrapper(new ExternalUrlOpenAction(issue, url));
    }


    /**
     * Sends the title's id as a string together with its slug, building the event anew for each
     * reporter.
     */
    @JvmStatic
    public static final void sendFavoriteTitleAdd(@Nullable Context context, @NotNull final Title title) {

        Intrinsics.checkNotNullParameter(title, "title");

        final class FavoriteTitleAddAction implements Function1<Reporter, Unit> {

            private final Title title;

            public FavoriteTitleAddAction(@NotNull final Title title) {
                this.title = title;
            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "reporter");

                reporter.logFavoriteTitleAdd(new Reporter.FavoriteTitleEvent(
                        String.valueOf(title.getId()),
                        INSTANCE.getSlug(title)));

                return Unit.INSTANCE;
            }

        }

        INSTANCE.invokeReporterWithCrashlyticsWrapper(new FavoriteTitleAddAction(title));
    }


    /**
     * Same event shape as sendFavoriteTitleAdd(), passed to logFavoriteTitleRemove() instead.
     */
    @JvmStatic
    public static final void sendFavoriteTitleRemove(@Nullable Context context, @NotNull final Title title) {

        Intrinsics.checkNotNullParameter(title, "title");

        final class FavoriteTitleRemoveAction implements Function1<Reporter, Unit> {

            private final Title title;

            public FavoriteTitleRemoveAction(@NotNull final Title title) {
                this.title = title;
            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "reporter");

                reporter.logFavoriteTitleRemove(new Reporter.FavoriteTitleEvent(
                        String.valueOf(title.getId()),
                        INSTANCE.getSlug(title)));

                return Unit.INSTANCE;
            }
        }

        INSTANCE.invokeReporterWithCrashlyticsWrapper(new FavoriteTitleRemoveAction(title));
    }


    /**
     * Reads uid and name from the bundle; a missing key or a null value becomes an empty string,
     * so the event never carries null.
     */
    @JvmStatic
    public static final void sendInterstitialDisplayed(@Nullable Context context, @NotNull final Bundle bundle) {

        Intrinsics.checkNotNullParameter(bundle, "bundle");

        final class InterstitialDisplayedAction implements Function1<Reporter, Unit> {

            private final Bundle bundle;

            public InterstitialDisplayedAction(@NotNull final Bundle bundle) {
                this.bundle = bundle;
            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "reporter");

                String uid = bundle.containsKey("uid") ? bundle.getString("uid") : "";
                String name = bundle.containsKey("name") ? bundle.getString("name") : "";

                reporter.logInterstitialDisplayed(new Reporter.InterstitialDisplayedEvent(
                        uid != null ? uid : "",
                        name != null ? name : ""));

                return Unit.INSTANCE;
            }
        }

        INSTANCE.invokeReporterWithCrashlyticsWrapper(new InterstitialDisplayedAction(bundle));
    }


    /**
     * Sends nothing for a null page. The spread holding the page supplies the part slug, and the
     * publication date is sent as a medium date stamp.
     */
    @JvmStatic
    public static final void sendReplicaPageOpen(@Nullable Context context, @NotNull final Issue issue, @Nullable final ReplicaPage page) {

        Intrinsics.checkNotNullParameter(issue, "issue");

        if (page == null) return;

        final class ReplicaPageOpenAction implements Function1<Reporter, Unit> {

            private final Issue issue;
            private final ReplicaPage page;

            public ReplicaPageOpenAction(Issue issue, ReplicaPage page) {
                this.issue = issue;
                this.page = page;
            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "reporter");

                // If this returns null, the call below throws; the wrapper catches it and no
                // further reporter gets the event.
                ReplicaSpread spread = issue.getReplicaSpreadByPage(page);

                reporter.logReplicaPageOpen(new Reporter.ReplicaPageOpenEvent(
                        String.valueOf(issue.getTitleId()),
                        INSTANCE.getSlug(IssueTitleFinder.INSTANCE.getAndSaveTitleForIssue(issue)),
                        issue.getId(),
                        INSTANCE.getSlug(issue),
                        page.getPageNumber(),
                        spread.getPartSlug(),
                        DateUtils.toMediumDateStamp(issue.getPublicationDate())));

                return Unit.INSTANCE;
            }
        }

        INSTANCE.invokeReporterWithCrashlyticsWrapper(new ReplicaPageOpenAction(issue, page));
    }


    /**
     * Looks the title up in TitleCache by id and sends nothing if it is absent; unlike the other
     * title events, the slug is read straight from the title.
     */
    public final void sendTitleOpen(@Nullable Context context, int titleId) {
        Title title = TitleCache.getTitle(titleId);
        if (title == null) return;

        final class TitleOpenAction implements Function1<Reporter, Unit> {

            private final Title title;

            public TitleOpenAction(@NotNull final Title title) {
                this.title = title;
            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "reporter");

                reporter.logTitleOpen(new Reporter.TitleOpenEvent(
                        String.valueOf(title.getId()),
                        title.getSlug()));

                return Unit.INSTANCE;
            }
        }

        invokeReporterWithCrashlyticsWrapper(new TitleOpenAction(title));
    }


    /**
     * Sends an event with no payload to each reporter.
     */
    public final void sendTitlesOverviewOpen() {
        final class TitlesOverviewOpenAction implements Function1<Reporter, Unit> {

            public TitlesOverviewOpenAction() {

            }

            @Override
            public Unit invoke(final Reporter reporter) {

                Intrinsics.checkNotNullParameter(reporter, "it");
                reporter.logTitlesOverviewOpen();
                return Unit.INSTANCE;
            }
        }

        invokeReporterWithCrashlyticsWrapper(new TitlesOverviewOpenAction());
    }

    @NotNull
    private String getSlug(@NotNull final Article article) {
        return article.getSlug();
    }


    /**
     * A null issue yields an empty slug, so event fields never get null from here.
     */
    @NotNull
    private String getSlug(@Nullable final Issue issue) {
        return issue == null ? "" : issue.getSlug();
    }


    /**
     * Same null rule as the issue overload.
     */
    @NotNull
    private String getSlug(@Nullable final Title title) {
        return title == null ? "" : title.getSlug();
    }


    /**
     * Runs the action on each reporter in list order. The try wraps the whole loop, so an
     * exception from one reporter is logged to Timber and sent to the crash reporter, and the
     * reporters after it get no event.
     */
    private void invokeReporterWithCrashlyticsWrapper(Function1<? super Reporter, Unit> action) {

        try {
            for (final Reporter reporter : reporters) {
                action.invoke(reporter);
            }

        } catch (Exception e) {
            Timber.e(e, "Error while sending analytics event");
            CrashReporter.getInstance().recordException(e);
        }
    }

    /**
     * Keeps only Firebase configurations, each becoming its own new FirebaseReporter without the
     * configuration's contents; other types trigger one debug message and are dropped. Example:
     * [Firebase, Matomo, Firebase] gives two FirebaseReporters and one message.
     */
    private void initReportersBasedOnConfig(Context context, List<? extends AnalyticsReporterConfiguration> configurations) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(configurations, "configurations");

        boolean isNonSupported = configurations.stream()
                .anyMatch(configuration -> !(configuration instanceof FirebaseReporterConfiguration));

        if (isNonSupported) {
            Timber.d("Found reporter configurations for non-supported reporters - is your flavour setup correct? ");
        }

        reporters = configurations.stream()
                .filter(configuration -> configuration instanceof FirebaseReporterConfiguration)
                .map(configuration -> new FirebaseReporter())
                .collect(Collectors.toList());

        // Provides the global event data to every reporter
        GlobalEventDataProvider globalDataProvider = new GlobalEventDataProvider() {
            @Override
            @NotNull
            public Map<String, String> getGlobalEventData() {
                // Preferences is queried on each request, so reporters receive the current global
                // data rather than a copy taken at init.
                return Preferences.getGlobalEventData();
            }
        };

        for (Reporter reporter : reporters) {
            reporter.setGlobalDataProvider(globalDataProvider);
        }
    }

    /**
     * Maps each reporter type to the consent feature that gates it; any other type throws
     * NoWhenBranchMatchedException, which stops updateReportersCmpStatus() before the remaining
     * reporters.
     */
    private Cmp.Feature mapReporterToCmpFeature(ReporterType reporterType) {
        switch (reporterType) {
            case FIREBASE:
                return Cmp.Feature.FIREBASE_ANALYTICS;
            case MATOMO:
                return Cmp.Feature.MATOMO_ANALYTICS;
            default:
                throw new NoWhenBranchMatchedException();
        }
    }

    /**
     * The Disposable from subscribe() is discarded under the lint suppression, so nothing here
     * unsubscribes. Stream errors are only logged.
     */
    @SuppressLint("CheckResult")
    private void subscribeForCmpUpdates() {

        class CmpStatusListener implements Consumer<ConsentManagementModule.CmpModuleStatus> {

            @Override
            public void accept(ConsentManagementModule.CmpModuleStatus cmpModuleStatus) {
                // The emitted status is not read; consent is queried afresh from the holder for
                // each reporter.
                updateReportersCmpStatus();
            }
        }

        ConsentManagementModuleHolder.subscribeForConsentModuleStatusChanges().subscribe(new CmpStatusListener(), new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                Timber.e(throwable);
            }
        });
    }

    /**
     * Enables/Disables reporter(s) based on the provided user consent/preferences.
     */
    void updateReportersCmpStatus() {
        // A reporter is enabled exactly when the holder reports consent for its mapped feature;
        // its type is passed along with the flag.
        for (Reporter reporter : reporters) {
            ReporterType reporterType = reporter.getReporterType();
            Cmp.Feature feature = mapReporterToCmpFeature(reporterType);
            boolean isEnabled = ConsentManagementModuleHolder.hasConsentForFeature(feature);
            reporter.setEnabled(isEnabled, reporterType);
        }
    }
}
