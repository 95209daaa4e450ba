/*
 * Posts each boolean state change to the host's Handler as message 1 carrying the boxed value, so
 * the change is handled on that Handler's thread.
 */
package unnamed;

import android.os.Handler;

public final class ConnectionStateListener implements gd.a {
   public final HandlerOwner host;

   @Override
   public final void a(boolean state) {
      Handler handler = this.host.handler;
      Boolean boxedState = state;
      handler.sendMessage(handler.obtainMessage(1, boxedState));
   }

   public ConnectionStateListener(HandlerOwner host) {
      this.host = host;
   }
}
