/*
 * Implements a function that takes no arguments and returns the app's version name from the
 * PackageManager, wrapped in a t04. If the package lookup fails, it builds an error message, hands
 * it to yk3.z and returns h04.h.
 */
package unnamed;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Objects;

public final class AppVersionFunction implements rl3 {
   public final Context context;

   public AppVersionFunction(Context context) {
      this.context = (Context)Objects.requireNonNull(context, "null reference");
   }

   @Override
   public final vz3<?> a(e6 environment, vz3<?>... args) {
      // jx.i is given two checks in turn: that args is non-null and that it is empty.
      jx.i(args != null);
      boolean noArgs;
      if (args.length == 0) {
         noArgs = true;
      } else {
         noArgs = false;
      }

      jx.i(noArgs);

      String message;
      StringBuilder builder;
      try {
         PackageManager packageManager = this.context.getPackageManager();
         String packageName = this.context.getPackageName();
         PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
         t04 versionName = new t04(packageInfo.versionName);
         return versionName;
      } catch (PackageManager.NameNotFoundException e) {
         String packageName = this.context.getPackageName();
         String error = String.valueOf(e);
         // The 25 matches the two fixed pieces of the message, "Package name " (13 chars) plus "
         // not found. " (12 chars), so the buffer is sized for the whole text.
         int capacity = error.length() + s3.b(packageName, 25);
         builder = new StringBuilder(capacity);
         builder.append("Package name ");
         builder.append(packageName);
         builder.append(" not found. ");
         builder.append(error);
         message = builder.toString();
      }

      yk3.z(message);
      return h04.h;
   }
}
