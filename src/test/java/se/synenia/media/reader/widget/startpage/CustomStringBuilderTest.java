/*
 * Tests CustomStringBuilder: each bracketed key in the template is filled with the value from that
 * key's fetcher, and the finished string is handed over only after every fetcher has answered,
 * even when an answer comes later. Plain JUnit, with no Robolectric.
 */
package se.synenia.media.reader.widget.startpage;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CustomStringBuilderTest {
    /**
     * Keeps the callbacks of the fetcher that answers later, so the test can answer it by hand.
     */
    private final List<CustomStringBuilder.FetchCallback> pending = new ArrayList<>();

    @Test
    public void fillsKeysInOrderEvenWhenValuesArriveLater() {
        List<String> done = new ArrayList<>();
        new CustomStringBuilder()
                .addFetcher("title", pending::add)
                .addFetcher("date", callback -> callback.onFetched("today"))
                .make("Read [title] from [date][unknown] now", false, done::add);
        // Nothing is delivered while the title is still pending.
        assertEquals(0, done.size());
        pending.get(0).onFetched("The Paper");
        assertEquals(List.of("Read The Paper from today now"), done);
    }

    @Test
    public void newRowsBreakAfterEachValueButTheLast() {
        List<String> done = new ArrayList<>();
        new CustomStringBuilder()
                .addFetcher("a", callback -> callback.onFetched("1"))
                .addFetcher("b", callback -> callback.onFetched("2"))
                .make("[a][b]", true, done::add);
        // With true, the values are joined by a newline, with none after the last.
        assertEquals(List.of("1\n2"), done);
    }
}
