package se.synenia.media.reader.screens.mycontent;

import static org.junit.Assert.assertEquals;
import static se.synenia.media.reader.screens.ScreenTesting.await;
import static se.synenia.media.reader.screens.ScreenTesting.host;
import static se.synenia.media.reader.screens.ScreenTesting.startServer;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.adapter.PublicationPreviewAdapter;
import se.synenia.media.reader.screens.adapter.items.PublicationPreviewAdapterItem;
import se.synenia.media.reader.screens.adapter.items.TitleOverviewItem;
import se.synenia.media.reader.titlemanager.TitleManagerImpl;

/** My content in the start activity, against the content server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MyContentFragmentTest {
    @Test
    public void favouriteTitleIsShownAndRemoved() {
        startServer();
        TitleManagerImpl.getInstance().addFavorite(3).blockingFirst();
        View view = host(new MyContentFragment()).requireView();
        RecyclerView favorites = view.findViewById(R.id.titles_list);
        await(() -> favorites.getAdapter() != null && items(favorites).size() == 1);
        assertEquals("Weekend Magazine", ((TitleOverviewItem) items(favorites).get(0)).getTitle());

        favorites.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.title_icon).performClick();
        await(() -> items(favorites).isEmpty() && view.findViewById(R.id.no_favorites_view).getVisibility() == View.VISIBLE);
        assertEquals(Set.of(), TitleManagerImpl.getInstance().favoriteTitlesIds());
    }

    private static List<PublicationPreviewAdapterItem> items(RecyclerView list) {
        return ((PublicationPreviewAdapter) list.getAdapter()).getItems();
    }
}
