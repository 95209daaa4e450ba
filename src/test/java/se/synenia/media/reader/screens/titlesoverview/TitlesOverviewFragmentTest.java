/*
 * Hosts the titles overview fragment through ScreenTesting against the content server and waits
 * until its list shows five titles. One test checks the titles' order and that tapping a row's
 * icon makes that title the only favourite. A second test rebinds a row whose cover has loaded to
 * a title without one, and waits until the image view no longer shows the earlier drawable. close
 * runs after each test.
 */
package se.synenia.media.reader.screens.titlesoverview;

import static org.junit.Assert.assertEquals;
import static se.synenia.media.reader.screens.ScreenTesting.await;
import static se.synenia.media.reader.screens.ScreenTesting.close;
import static se.synenia.media.reader.screens.ScreenTesting.host;
import static se.synenia.media.reader.screens.ScreenTesting.startServer;

import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.Unit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem;
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;

/** The titles overview tab in the start activity, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TitlesOverviewFragmentTest {
    @After
    public void tearDown() {
        close();
    }

    @Test
    public void titlesAreListedAndOneMadeAFavourite() {
        startServer();
        RecyclerView list = host(TitlesOverviewFragment.Companion.newInstance()).requireView().findViewById(R.id.titles_list);
        // Waits both for the five rows and for the first title's icon, so the list is fully bound
        // before the names are read.
        await(() -> items(list).size() == 5 && ((TitleOverviewItem) items(list).get(0)).getIcon() != null);
        List<String> names = new ArrayList<>();
        for (PublicationPreviewAdapterItem item : items(list)) {
            names.add(((TitleOverviewItem) item).getTitle());
        }
        assertEquals(List.of("Morning Post", "Evening Herald", "Weekend Magazine", "Morning Post North", "Morning Post South"), names);

        // Tapping the second row's icon makes it a favourite, and the favourite set must become
        // exactly title 2.
        list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.title_icon).performClick();
        await(() -> TitleManagerImpl.getInstance().favoriteTitlesIds().equals(Set.of(2)));
    }

    @Test
    public void aRowBoundAgainToATitleWithoutCoverNoLongerShowsTheCoverBefore() {
        startServer();
        RecyclerView list = host(TitlesOverviewFragment.Companion.newInstance()).requireView().findViewById(R.id.titles_list);
        // Waits until the first row's holder exists and its cover is a loaded bitmap.
        await(() -> list.findViewHolderForAdapterPosition(0) != null && cover(list).getDrawable() instanceof BitmapDrawable);

        // Kept for an identity check after the row is rebound to title 9, which has no cover, with
        // callbacks that do nothing.
        Drawable shownCover = cover(list).getDrawable();
        ((TitlesOverviewItemViewHolder) list.findViewHolderForAdapterPosition(0))
                .bind(new TitleOverviewItem(9, "No cover", null, null), (id, token) -> Unit.INSTANCE, id -> Unit.INSTANCE);
        // The placeholder in its place (Glide may draw it into a bitmap of its own).
        await(() -> cover(list).getDrawable() != shownCover);
    }

    private static ImageView cover(RecyclerView list) {
        // The cover image of the row at position 0; this fails if that row is not laid out.
        return ((TitlesOverviewItemViewHolder) list.findViewHolderForAdapterPosition(0)).getBinding().issueItemImage;
    }

    private static List<PublicationPreviewAdapterItem> items(RecyclerView list) {
        return ((PublicationPreviewAdapter) list.getAdapter()).getItems();
    }
}
