/*
 * Opens one replica issue through the download service and checks what the reader shows. It
 * catches the activity that opening starts, then builds that activity from the same intent. It
 * checks the spread pager, waits until the page tiles of the laid-out spreads are drawn, then
 * opens the overview list and waits for a spread's image and label. Two helpers read each page's
 * tile grid and judge a tile drawn by one pixel. A third helper runs the main looper until a
 * condition holds.
 */
package se.synenia.media.reader.replica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.domain.model.IssueIdentifier;
import se.synenia.media.reader.R;
import se.synenia.media.reader.replica.renderer.Tile;
import se.synenia.media.reader.replica.renderer.TileGrid;
import se.synenia.media.reader.service.issuedownloadservice.IssueDownloadService;
import se.synenia.media.reader.testing.TestServer;

/** Opening a replica issue shows its spreads in the replica reader and its overview, and their page images load. */
@RunWith(RobolectricTestRunner.class)
public class ReplicaActivityTest {
    @Test
    public void replicaIssueShowsItsSpreadsWithTheirPages() {
        TestServer.start();
        // The date is taken in UTC, and the next step moves it back to the latest even epoch day
        // on or before it. For example, an odd epoch day gives the day before. The identifier is
        // the title id 5 followed by that day as yyyyMMdd digits.
        LocalDate date = LocalDate.now(ZoneOffset.UTC);
        // The activity is only a handle. Its shadow is used to read the activity that open()
        // starts.
        FragmentActivity start = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        IssueDownloadService.forIssue(new IssueIdentifier(5, "5" + date.minusDays(date.toEpochDay() % 2)
                .format(DateTimeFormatter.BASIC_ISO_DATE))).open();
        Intent intent;
        // open() finishes through posted work, so the main looper is idled until a started
        // activity's intent turns up.
        while ((intent = shadowOf(start).getNextStartedActivity()) == null) {
            ShadowLooper.idleMainLooper();
        }
        assertEquals(ReplicaActivity.class.getName(), intent.getComponent().getClassName());

        // Building ReplicaActivity from the captured intent gives it the same extras that open()
        // put there.
        ReplicaActivity replica = Robolectric.buildActivity(ReplicaActivity.class, intent).setup().get();
        ViewPager pager = replica.findViewById(R.id.replica_pager);
        assertEquals(3, pager.getAdapter().getCount());
        // Jumping to the middle spread without animation lets the pager lay out that spread and
        // both neighbours, which is why three children are expected next.
        pager.setCurrentItem(1, false);
        ShadowLooper.idleMainLooper();
        assertEquals(3, pager.getChildCount());
        // Waits until four pages across those three spreads have every tile drawn.
        idleUntil(() -> renderedPages(pager) == 4);

        replica.findViewById(R.id.overview_button).performClick();
        // Idling runs the click's work, so the overview list is in the view tree before it is
        // looked up.
        ShadowLooper.idleMainLooper();
        RecyclerView overview = replica.findViewById(R.id.overview_list);
        // A child count above one is needed so that the cast of child 1 below does not hit a
        // missing view.
        idleUntil(() -> overview.getAdapter().getItemCount() == 4 && overview.getChildCount() > 1);
        ReplicaOverviewSpread spread = (ReplicaOverviewSpread) overview.getChildAt(1);
        // The spread counts as loaded only once its left image holds a BitmapDrawable. Before that
        // the drawable is null or of another kind.
        idleUntil(() -> ((ImageView) spread.findViewById(R.id.left_image_view)).getDrawable() instanceof BitmapDrawable);
        assertEquals("Page 1", ((TextView) spread.findViewById(R.id.spread_label_left)).getText().toString());
    }

    /** How many pages of the spreads shown have their image, whole: each tile's pixels drawn. */
    private static int renderedPages(ViewPager pager) {
        // Each pager child is a spread, and each spread child is a page view whose tileGrid field
        // is read by reflection.
        int rendered = 0;
        for (int i = 0; i < pager.getChildCount(); i++) {
            ViewGroup spread = (ViewGroup) pager.getChildAt(i);
            for (int page = 0; page < spread.getChildCount(); page++) {
                TileGrid grid = ReflectionHelpers.getField(spread.getChildAt(page), "tileGrid");
                // allMatch is true on an empty stream, so a page whose grid has no tiles counts as
                // rendered.
                rendered += grid.tiles.stream().allMatch(ReplicaActivityTest::drawn) ? 1 : 0;
            }
        }
        return rendered;
    }

    /** Whether the tile's bitmap holds the page's opaque pixels, not a blank one's. */
    private static boolean drawn(Tile tile) {
        // The tile's monitor is held while its bitmap is read, so the read does not interleave
        // with other code that synchronizes on the same tile.
        synchronized (tile) {
            Bitmap bitmap = tile.getBitmap();
            // Only the centre pixel is checked. For a 512 by 512 bitmap that is pixel (256, 256),
            // and it must be fully opaque (alpha 255), so a transparent blank bitmap fails.
            return bitmap != null && Color.alpha(bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2)) == 255;
        }
    }

    /**
     * Checks the condition before each idle, so a condition that already holds returns without
     * running the looper. Fails the test once 30 seconds of System.currentTimeMillis time have
     * passed.
     */
    private static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            ShadowLooper.idleMainLooper();
        }
    }
}
