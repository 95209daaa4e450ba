package se.synenia.media.reader.database;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import se.synenia.domain.model.Title;
import se.synenia.domain.model.TitleGroup;
import se.synenia.media.reader.event.TitleGroupDataSourceUpdatedEvent;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.media.reader.utils.StorageUtils;
import se.synenia.media.reader.utils.TitleGroupUtil;

/**
 * The stored title groups that hold a known title (TitleCache), only those with the given ids when
 * ids are given. When the titles change it reads them again and posts
 * TitleGroupDataSourceUpdatedEvent, until unregisterOnEventBus.
 */
public class TitleGroupDataSource implements TitleCache.TitlesChangeListener {
    private final List<Integer> groupIds;
    private volatile List<TitleGroup> titleGroups;

    /**
     * @param groupIds the groups to hold, by id; null or empty for all
     */
    public TitleGroupDataSource(List<Integer> groupIds) {
        this.groupIds = groupIds;
        titleGroups = read(TitleCache.getTitles().values());
        TitleCache.addListener(this);
    }

    public List<TitleGroup> getTitleGroups() {
        return titleGroups;
    }

    public void unregisterOnEventBus() {
        TitleCache.removeListener(this);
    }

    @Override
    public void onTitlesChanged(List<Title> titles) {
        titleGroups = read(titles);
        EventBus.getDefault().post(new TitleGroupDataSourceUpdatedEvent(this));
    }

    private List<TitleGroup> read(Collection<Title> titles) {
        String json = StorageUtils.loadTitleGroupList();
        List<TitleGroup> groups = new ArrayList<>();
        for (TitleGroup group : json == null ? List.<TitleGroup>of() : TitleGroupUtil.INSTANCE.readJsonList(json, new ArrayList<>(titles))) {
            if (groupIds == null || groupIds.isEmpty() || groupIds.contains(group.getId())) {
                groups.add(group);
            }
        }
        return groups;
    }
}
