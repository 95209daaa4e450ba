/*
 * Builds a vertical list of child start-page components for the title groups in a data source, and
 * tracks when all of them have finished loading. create keeps the context, runs the first rebuild
 * and starts a network fetch of issue lists; a matching data source update event repeats both.
 * Each rebuild destroys the old children and queues one task per group on the main thread, with a
 * counter so that tasks from an older rebuild do nothing. Each child that is added posts a
 * ComponentProgressEvent, and the progress handler counts finished children; once all are done it
 * hides their placeholders and marks this component finished. The teardown methods forward to the
 * children and unregister from the event bus.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.domain.model.Title;
import se.synenia.domain.model.TitleGroup;
import se.synenia.domain.model.TitleGroupExtensionsKt;
import se.synenia.domain.model.startpage.ComponentHolder;
import se.synenia.domain.model.startpage.StartPagePart;
import se.synenia.domain.model.startpage.TitleGroupStartPageComponentParams;
import se.synenia.media.reader.database.IssueComponentDataSource;
import se.synenia.media.reader.database.IssueInfoCache;
import se.synenia.media.reader.database.TitleCache;
import se.synenia.media.reader.database.TitleGroupDataSource;
import se.synenia.media.reader.database.TitleGroupIssueComponentDataSource;
import se.synenia.media.reader.event.TitleGroupDataSourceUpdatedEvent;
import se.synenia.media.reader.job.FetchIssueListsJob;
import se.synenia.media.reader.net.apiRequestHandle.ApiRequestHandler;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.ConnectivityUtils;

import timber.log.Timber;

public class TitleGroupStartPageComponent extends StartPageProgressComponent {
    private static final String TAG = TitleGroupStartPageComponent.class.getSimpleName();
    private final int id;
    private final TitleGroupDataSource dataSource;
    private StartPageView startPageView = null;
    /**
     * Supplies the primary and secondary ComponentHolder used for every group in
     * addGroupComponents.
     */
    private TitleGroupStartPageComponentParams params;
    /**
     * keyPrefix and context are kept from create so that children built later in queued tasks can
     * be created with them.
     */
    private String keyPrefix = null;
    private Context context = null;
    /**
     * Holds only issue components whose group had titles of the requested type; it is cleared on
     * each rebuild.
     */
    private List<StartPageProgressComponent> childComponents = new ArrayList<>();
    private LinearLayout contentView = null;
    /**
     * Raised once per rebuild; each queued group task compares the value it captured with this one
     * to detect that it is stale.
     */
    private int rebuild = 0;

    public TitleGroupStartPageComponent(int id, TitleGroupStartPageComponentParams params) {
        this.id = id;
        this.params = params;
        // This instance is the one matched by equals in the data source update handler.
        this.dataSource = new TitleGroupDataSource(params.getGroupTypes());
        // Lets the onEventMainThread methods receive events until one of the teardown methods
        // unregisters.
        registerOnEventBus();
    }

    @Override
    public View create(Context context, final ViewGroup parent, StartPageView startPageView,
                       Bundle savedInstanceState, String keyPrefix) {
        this.context = context;
        this.startPageView = startPageView;
        this.keyPrefix = keyPrefix;
        // A new layout is made on each create call, and the rebuild below fills it.
        contentView = new LinearLayout(context);
        contentView.setOrientation(LinearLayout.VERTICAL);
        contentView.setLayoutParams(
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
        // Must follow the contentView setup, because updateChildComponents clears the layout and
        // adds to it.
        updateChildComponents();
        fetchIssues();
        return contentView;
    }

    private void fetchIssues() {
        // When offline nothing is fetched or loaded here.
        if (ConnectivityUtils.isConnectedToInternet()) {
            List<Integer> titleIds = new ArrayList<>();
            for (TitleGroup titleGroup : dataSource.getTitleGroups()) {
                for (Title title : TitleGroupExtensionsKt.getTitles(titleGroup, TitleCache.getTitles().values())) {
                    IssueInfoCache history = IssueInfoCache.getCache(title.getId());
                    // Loads the stored issue info of any title whose cache is still empty, before
                    // the network request.
                    if (history.isEmpty()) {
                        history.load();
                    }
                }
                // Ids from all groups go into one list, so a title that is in two groups appears
                // twice.
                titleIds.addAll(titleGroup.titleIds);
            }
            // One job is posted for every collected id; the 10 is passed straight to the job's
            // constructor.
            ApiRequestHandler.postRequest(new FetchIssueListsJob(titleIds, 10, null) {
                @Override
                public void onDone(List<Integer> successfulTitles, List<Integer> failedTitles,
                                   Map<List<Integer>, Throwable> exceptions) {
                    // The result is only logged: each key is the id list of a failed request, and
                    // IOExceptions are also logged as errors.
                    for (Map.Entry<List<Integer>, Throwable> exceptionEntry : exceptions.entrySet()) {
                        Timber.d("Failed to fetch issue list. Title %s",
                                exceptionEntry.getKey());
                        if (exceptionEntry.getValue() instanceof IOException) {
                            Timber.e(exceptionEntry.getValue(), "Error writing to file: ");
                        }
                    }
                }
            });
        }
    }

    @Override
    public void invalidate() {
        // Children are invalidated first, then this component and its data source stop receiving
        // events.
        for (StartPageProgressComponent childComponent : childComponents) {
            childComponent.invalidate();
        }
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    @Override
    public void onDestroyEntry() {
        for (StartPageProgressComponent childComponent : childComponents) {
            childComponent.onDestroyEntry();
        }
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    @Override
    public void onDestroyView() {
        for (StartPageProgressComponent childComponent : childComponents) {
            childComponent.onDestroyView();
        }
        dataSource.unregisterOnEventBus();
        unRegisterOnEventBus();
    }

    public void onEventMainThread(TitleGroupDataSourceUpdatedEvent event) {
        // Updates from other TitleGroupDataSource instances are ignored.
        if (event.dataSource.equals(dataSource)) {
            // The rebuild is posted to the main thread, while the fetch starts at once on the
            // current thread.
            Dispatch.async.main(this::updateChildComponents);
            fetchIssues();
        }
    }

    public void onEventMainThread(final ComponentProgressEvent event) {
        int finishedCount = 0;
        for (StartPageProgressComponent childComponent : childComponents) {
            if (childComponent.isFinished()) {
                finishedCount++;
            }
        }
        // Example: with 3 children, 2 finished gives no change; when the third reports, 3 equals 3
        // and the block runs once. The isFinished check keeps it from running again, and the size
        // check stops an empty list from matching with 0 equal to 0.
        if (finishedCount == childComponents.size() && !isFinished() && childComponents.size() > 0) {
            // Placeholders are hidden later on the main thread, but finished is set at once.
            Dispatch.async.main(this::hideChildPlaceholders);
            setFinished(true);
        }
    }

    private void hideChildPlaceholders() {
        for (StartPageProgressComponent childComponent : childComponents) {
            childComponent.hidePlaceholder();
        }
    }

    /**
     * Clears the old views and destroys the old children, then queues one addGroupComponents per
     * group; those still queued by an earlier rebuild are dropped. With no groups there is nothing
     * to wait for, so the component is finished at once.
     */
    private synchronized void updateChildComponents() {
        // Old views are removed before their components are destroyed.
        contentView.removeAllViews();
        for (StartPageProgressComponent childComponent : childComponents) {
            childComponent.onDestroyEntry();
        }
        childComponents.clear();
        // Pre-increment, so this rebuild's value differs from every earlier one.
        final int currentRebuild = ++rebuild;
        // With no groups nothing is queued, so the progress handler would never fire.
        if (dataSource.getTitleGroups().isEmpty()) {
            setFinished(true);
            return;
        } else {
            // Resetting to unfinished lets the progress handler finish the component again for the
            // new children.
            setFinished(false);
        }

        for (TitleGroup titleGroup : dataSource.getTitleGroups()) {
            // Example: rebuild 1 queues tasks for groups A and B; an update runs rebuild 2 before
            // they execute, so both compare 1 with 2 and skip, and only rebuild 2's tasks add
            // children.
            Dispatch.async.main(() -> {
                if (currentRebuild == rebuild) addGroupComponents(titleGroup);
            });
        }
    }


    private void addGroupComponents(TitleGroup titleGroup) {
        ComponentHolder primaryComponent = params.primaryComponent;
        ComponentHolder secondaryComponent = params.secondaryComponent;

        // An empty name skips that slot, so a group gets zero, one or two children, with the
        // primary one first in the layout.
        if (!primaryComponent.name.isEmpty()) {
            addChildComponentView(primaryComponent, titleGroup,
                    TitleGroup.TitleType.main);
        }

        if (!secondaryComponent.name.isEmpty()) {
            addChildComponentView(secondaryComponent, titleGroup,
                    TitleGroup.TitleType.insert);
        }
    }

    public void addChildComponentView(ComponentHolder holder, TitleGroup titleGroup,
                                      TitleGroup.TitleType titleType) {
        // This local map shadows the params field; it is copied so that putting "titles" leaves
        // the holder's map unchanged.
        HashMap<String, Object> params = new HashMap<>(holder.params);
        if (titleGroup.titleIds != null) {
            // When titleIds is null, "titles" is left out of the map.
            params.put("titles", titleGroup.titleIds);
        }

        // An unknown name gives a null part and so a null component, which the instanceof check
        // below rejects.
        StartPagePart part = StartPagePart.fromName(holder.name, params);
        StartPageProgressComponent component = null;
        if (part != null) {
            component = StartPageComponentFactory.INSTANCE.createComponentFromPart(part);
        }

        // Only issue components are used; any other result, null included, is dropped without
        // being added.
        if (component instanceof StartPageIssueComponent) {

            // create runs before the empty check, so a component for a group with no titles of
            // this type is built, then destroyed with its data source, never shown or tracked.
            component.create(context, contentView, startPageView, null, keyPrefix);

            // The data source selects the group's titles of one type, main or insert.
            final IssueComponentDataSource dataSource =
                    new TitleGroupIssueComponentDataSource(titleGroup, titleType);

            // With no titles of this type, both the component and its data source are torn down.
            if (dataSource.getTitleIds().isEmpty()) {
                component.onDestroyEntry();
                dataSource.unregisterOnEventBus();
                return;
            }

            StartPageIssueComponent issueComponent = (StartPageIssueComponent) component;
            issueComponent.setDataSource(dataSource);

            // The view is added only after the data source has been set.
            this.contentView.addView(issueComponent.getContentView());

            if (component instanceof StartPageComponentWithHeader) {

                StartPageComponentWithHeader componentWithHeader =
                        (StartPageComponentWithHeader) component;
                final CustomStringBuilder stringBuilder = new CustomStringBuilder();

                // subscription_name and subscription_standard_titles both resolve to the main
                // title names.
                stringBuilder.addFetcher("subscription_name",
                        callback -> buildMainTitleNames(titleGroup, callback));
                stringBuilder.addFetcher("subscription_standard_titles",
                        callback -> buildMainTitleNames(titleGroup, callback));

                stringBuilder.addFetcher("subscription_inset_titles",
                        callback -> buildInsertTitleNames(titleGroup, callback));

                // The header template comes from the "header" entry of the copied params, and the
                // callback sets the finished text.
                stringBuilder.make((String) params.get("header"), false,
                        s -> applyHeaderText(componentWithHeader, s));
            }

            // The child is tracked only once its view has been added.
            childComponents.add(component);

            // Triggers a recount, so a child that is already finished is counted right away.
            EventBus.getDefault().post(new ComponentProgressEvent(component));
        }
    }

    private static void applyHeaderText(StartPageComponentWithHeader component, String formatted) {
        component.setHeaderText(formatted);
    }

    /**
     * Joins the names of the group's main titles with ", "; the first flag keeps a separator from
     * coming first. Example: X, Y, Z gives "X, Y, Z", and no titles gives "".
     */
    private static void buildMainTitleNames(TitleGroup titleGroup, CustomStringBuilder.FetchCallback callback) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        List<Title> titles = TitleGroupExtensionsKt.getTitles(titleGroup, TitleCache.getTitles().values(),
                TitleGroup.TitleType.main);

        for (Title title : titles) {
            if (!first)
                sb.append(", ");

            sb.append(title.getName());
            first = false;
        }

        callback.onFetched(sb.toString());
    }
    /**
     * Same as buildMainTitleNames, but for insert titles.
     */
    private static void buildInsertTitleNames(TitleGroup titleGroup, CustomStringBuilder.FetchCallback callback) {
        StringBuilder sb = new StringBuilder();
        boolean first = true;
        List<Title> titles = TitleGroupExtensionsKt.getTitles(titleGroup, TitleCache.getTitles().values(),
                TitleGroup.TitleType.insert);

        for (Title title : titles) {
            if (!first)
                sb.append(", ");

            sb.append(title.getName());
            first = false;
        }

        callback.onFetched(sb.toString());
    }

    /**
     * No placeholder of its own; the children's placeholders are hidden through
     * hideChildPlaceholders.
     */
    @Override
    public void hidePlaceholder() {

    }

    @Override
    public void onSaveInstanceState(Bundle outState, String key) {

    }

    @Override
    public boolean shouldAddToScrollView() {
        return true;
    }

    @Override
    public void setupContent() {

    }
}
