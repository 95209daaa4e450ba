/*
 * Receives analytics messages as an id plus a Bundle, logs them at verbose level when the
 * FirebaseCrashlytics tag allows it, and passes each named event with its params to one of two
 * listeners chosen by the event's origin.
 */
package unnamed;

import android.os.Bundle;
import android.util.Log;

import java.util.Locale;

public final class AnalyticsEventListener implements f3.b {
   public j3 crashlyticsListener;
   public j3 appListener;

   public final void a(int id, Bundle extras) {
      String message = String.format(Locale.US, "Analytics listener received message. ID: %d, Extras: %s", id, extras);
      if (Log.isLoggable("FirebaseCrashlytics", 2)) {
         Log.v("FirebaseCrashlytics", message, (Throwable)null);
      }

      // Messages without a "name" are dropped, and a missing "params" bundle becomes an empty one,
      // so the origin check and the listener always get a non-null Bundle.
      String name = extras.getString("name");
      if (name != null) {
         Bundle params = extras.getBundle("params");
         if (params == null) {
            params = new Bundle();
         }

         // Events from the "clx" origin go to the Crashlytics listener
         j3 listener;
         if ("clx".equals(params.getString("_o"))) {
            listener = this.crashlyticsListener;
         } else {
            listener = this.appListener;
         }

         if (listener != null) {
            listener.c(name, params);
         }
      }

   }
}
