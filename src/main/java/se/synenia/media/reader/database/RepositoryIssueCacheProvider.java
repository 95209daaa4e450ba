/*
 * Gives the repository access to IssueInfoCache. Lookups go straight to the cache. Updates are
 * grouped by title, so each title goes through one IssueInfoCache.update, which keeps what the
 * device knows of issues it already had, stores them and posts one IssueListUpdatedEvent per
 * title.
 */
package se.synenia.media.reader.database;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;

import unnamed.IssueCacheProvider;

/**
 * The repository's view of IssueInfoCache.
 */
public final class RepositoryIssueCacheProvider implements IssueCacheProvider {
    @NotNull
    public static final RepositoryIssueCacheProvider INSTANCE = new RepositoryIssueCacheProvider();

    private RepositoryIssueCacheProvider() {
    }

    @Nullable
    @Override
    public IssueInfo getIssueInfo(@NotNull IssueIdentifier issueIdentifier) {
        return IssueInfoCache.get(issueIdentifier);
    }

    @NotNull
    @Override
    public List<IssueInfo> updateIssueInfos(@NotNull List<IssueInfo> issueInfos) {
        Map<Integer, List<IssueInfo>> byTitle = new LinkedHashMap<>();
        for (IssueInfo info : issueInfos) {
            byTitle.computeIfAbsent(info.getTitleId(), id -> new ArrayList<>()).add(info);
        }
        for (Map.Entry<Integer, List<IssueInfo>> title : byTitle.entrySet()) {
            IssueInfoCache.update(title.getKey(), title.getValue());
        }
        // The returned list holds the same info objects, which update has already merged with the
        // device state.
        return new ArrayList<>(issueInfos);
    }
}
