/*
 * Round-trips the global analytics event data through Preferences. The map is empty before
 * anything is stored, and a stored map comes back equal.
 */
package se.synenia.media.reader.utils;

import static org.junit.Assert.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    @Test
    public void keepsTheGlobalEventDataOfAnalytics() {
        // init takes the application and runs before any get or set.
        Preferences.init(RuntimeEnvironment.getApplication());
        assertEquals(new HashMap<>(), Preferences.getGlobalEventData());
        Map<String, String> data = new HashMap<>();
        // Quotes, a comma, braces and an empty value check that the stored form gives every
        // character back exactly.
        data.put("user_segment", "a \"quoted\", {braced} value");
        data.put("region", "");
        Preferences.setGlobalEventData(data);
        assertEquals(data, Preferences.getGlobalEventData());
    }
}
