package se.synenia.media.reader.replica;

import androidx.fragment.app.FragmentActivity;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import autodispose2.AutoDispose;
import autodispose2.androidx.lifecycle.AndroidLifecycleScopeProvider;
import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.schedulers.Schedulers;
import se.synenia.domain.model.InterstitialAd;
import se.synenia.domain.model.Issue;
import se.synenia.domain.model.IssuePart;
import se.synenia.domain.model.ReplicaSpread;
import se.synenia.media.reader.ads.AdsManager;
import se.synenia.media.reader.ads.api.AdsRouterApi;
import se.synenia.media.reader.ads.hasadsloader.AppConfigHasAdsLoader;
import se.synenia.media.reader.ads.storage.AdsDbStorage;
import se.synenia.media.reader.appconfigurationmanager.AppConfigurationManager;
import se.synenia.media.reader.time.TimeManager;
import se.synenia.media.reader.utils.ArrayUtils;
import timber.log.Timber;

/**
 * Finds where the replica reader shows the title's interstitial ads: where an issue part begins (a
 * spread of another part than the spread before it), once for each part, the title's ads in turn
 * by the part's place in the issue. The ads come from the cache, then from the server, once the
 * old ones are cleared from the cache.
 */
public final class InterstitialAdsFinder {
    private final FragmentActivity activity;
    private final Issue issue;
    private final Set<String> partsShown = new HashSet<>();
    private List<InterstitialAd> ads = Collections.emptyList();

    public InterstitialAdsFinder(FragmentActivity activity, Issue issue) {
        this.activity = activity;
        this.issue = issue;
        AdsManager adsManager = new AdsManager(new AdsRouterApi(), new AdsDbStorage(new TimeManager()),
                new AppConfigHasAdsLoader(AppConfigurationManager.getInstance()));
        adsManager.clearOldItems().andThen(adsManager.interstitialAds(issue.getTitleId()))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .to(AutoDispose.autoDisposable(AndroidLifecycleScopeProvider.from(activity)))
                .subscribe(titleAds -> ads = titleAds.getInterstitialAds(), e -> Timber.w(e, "No interstitial ads"));
    }

    public static boolean matchesIssuePart(String partSlug, IssuePart part) {
        return partSlug != null && partSlug.equals(part.getSlug());
    }

    /**
     * Shows the ad of the part that begins at the spread, the first time the reader comes to it.
     */
    public void spreadSelected(int position) {
        List<ReplicaSpread> spreads = issue.getReplicaSpreads();
        String partSlug = spreads.get(position).getPartSlug();
        if (ads.isEmpty() || position == 0 || Objects.equals(partSlug, spreads.get(position - 1).getPartSlug())
                || !partsShown.add(partSlug)) {
            return;
        }
        ArrayUtils.Predicate predicate = new ReplicaPredicate(partSlug);
        int part = 0;
        while (part < issue.getParts().size() && !predicate.test(issue.getParts().get(part))) {
            part++;
        }
        new InterstitialAdDialog(activity, issue.getTitleId(), ads.get(Math.floorMod(part - 1, ads.size()))).show();
    }
}
