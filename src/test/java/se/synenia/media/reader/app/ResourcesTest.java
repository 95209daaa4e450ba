/*
 * Checks that the app's string, color and theme ids resolve in the built resources, and that the
 * theme's colorPrimary resolves to the same color as the purple_500 resource.
 */
package se.synenia.media.reader.app;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.google.android.material.R.attr;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The committed app R keeps its ids in the resources that the build makes. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {
    @Test
    public void committedIdsResolveAndTheThemeIsMaterial() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("News Reader", context.getString(R.string.app_name));
        assertEquals(0xFF6200EE, context.getColor(R.color.purple_500));
        Context themed = new ContextThemeWrapper(context, R.style.Theme_PrenlyReader);
        // getColor falls back to 0 when colorPrimary does not resolve, which fails the check;
        // recycle releases the TypedArray once it has been read.
        android.content.res.TypedArray a = themed.obtainStyledAttributes(new int[] {attr.colorPrimary});
        assertEquals(0xFF6200EE, a.getColor(0, 0));
        a.recycle();
    }
}
