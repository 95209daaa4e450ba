/*
 * Accepts file names that start with "event" and do not end with an underscore, so "event1" passes
 * but "event1_" does not.
 */
package unnamed;

import java.io.File;
import java.io.FilenameFilter;
import java.nio.charset.Charset;

public final class EventFileFilter implements FilenameFilter {
   public static final EventFileFilter instance = new EventFileFilter();

   @Override
   public final boolean accept(File dir, String name) {
      Charset charset = lv.d;
      return name.startsWith("event") && !name.endsWith("_");
   }
}
