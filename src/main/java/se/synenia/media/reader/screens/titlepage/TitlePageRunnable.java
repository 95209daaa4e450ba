package se.synenia.media.reader.screens.titlepage;

import kotlin.jvm.functions.Function0;

// Runs one of the title page callbacks, selected by kind, on the given target.
public final class TitlePageRunnable implements Runnable {
   public final int kind;
   public final Object target;

   public TitlePageRunnable(Object target, int kind) {
      this.kind = kind;
      this.target = target;
   }

   @Override
   public final void run() {
      // Kind 0 expects a Function0 target. Any other kind expects a TitlePageFragment, and a
      // mismatched target throws ClassCastException.
      switch(this.kind) {
      case 0:
         TitlePageViewModel$handleIssueAccessDenied$3.a((Function0) this.target);
         return;
      default:
         TitlePageFragment.restoreSubscription((TitlePageFragment) this.target);
         return;
      }
   }
}
