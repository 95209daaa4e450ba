/*
 * Pairs a work spec id with its progress Data. px3.w is given both arguments before they are
 * stored, and the final fields never change afterwards.
 */
package unnamed;

import org.jetbrains.annotations.NotNull;

public final class WorkProgress {
   @NotNull
   public final String workSpecId;
   @NotNull
   public final androidx.work.Data progress;

   public WorkProgress(@NotNull String workSpecId, @NotNull androidx.work.Data progress) {
      px3.w(workSpecId, "workSpecId");
      px3.w(progress, "progress");
      this.workSpecId = workSpecId;
      this.progress = progress;
   }
}
