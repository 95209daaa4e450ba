package unnamed;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.domain.model.IssueInfo;

/**
 * The app's cache of issue infos: what the device knows of each issue (read, downloaded ...).
 */
public interface IssueCacheProvider {
   @Nullable
   IssueInfo getIssueInfo(@NotNull IssueIdentifier issueIdentifier);

   /** Takes fresh infos from the server, keeping what the device knows of each. */
   @NotNull
   List<IssueInfo> updateIssueInfos(@NotNull List<IssueInfo> issueInfos);
}
