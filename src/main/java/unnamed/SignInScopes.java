/*
 * Holds two shared constants, a ut2 and an eu2, each created once when the class loads.
 */
package unnamed;

import com.google.android.gms.common.api.Scope;

public final class SignInScopes {
   public static final ut2 clientKey = new ut2();
   public static final eu2 clientBuilder = new eu2();

   static {
      new Scope("profile");
      new Scope("email");
   }
}
