/*
 * Fills a template such as "Latest from [title]" by splitting it into literal text and bracketed
 * keys, then asking the Fetcher registered for each key for its value. Fetchers answer through a
 * callback, so a Context walks the parts one at a time, appends each literal and fetched value,
 * and calls the OnDoneListener after the last part.
 */
package se.synenia.media.reader.widget.startpage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CustomStringBuilder {
    private final Map<String, Fetcher> fetchers = new HashMap<>();

    public interface FetchCallback {
        void onFetched(String value);
    }

    public interface OnDoneListener {
        void onDone(String result);
    }

    public interface Fetcher {
        void fetch(FetchCallback callback);
    }

    // Splits into alternating literal text and [key] names, starting with literal text
    private String[] explode(String str) {
        List<String> output = new ArrayList<>();

        // For "[title] news" this gives "", "title", " news". An unclosed "a [b" gives "a ", "b",
        // with b read as a key, and an empty string gives no parts.
        for (int i = 0; i < str.length(); ++i) {
            int pos = str.indexOf('[', i);
            if (pos == -1) {
                output.add(str.substring(i));
                break;
            }

            output.add(str.substring(i, pos));
            pos += 1;
            // i lands on the closing bracket, and the loop's ++i moves past it before the next
            // search.
            i = str.indexOf(']', pos);
            if (i == -1) {
                output.add(str.substring(pos));
                break;
            }

            output.add(str.substring(pos, i));
        }

        return output.toArray(new String[0]);
    }

    public CustomStringBuilder addFetcher(String fetcherName, Fetcher fetcher) {
        fetchers.put(fetcherName, fetcher);
        return this;
    }

    /**
     * Each call builds a new Context, so several calls can be in progress at once while sharing
     * the fetchers map.
     */
    public void make(String string, Boolean newRows, OnDoneListener onDoneListener) {
        new Context(
                explode(string),
                newRows,
                fetchers,
                onDoneListener
        ).next();
    }

    public static class Context {
        public String[] inputParts;
        public final StringBuilder output = new StringBuilder();
        public boolean newRow;
        public int currentPart = 0;
        public OnDoneListener onDoneListener;
        public final Map<String, Fetcher> fetchers;

        public Context(
                String[] inputParts, Boolean newRow,
                Map<String, Fetcher> fetchers, OnDoneListener onDoneListener
        ) {
            this.inputParts = inputParts;
            this.newRow = newRow;
            this.fetchers = fetchers;
            this.onDoneListener = onDoneListener;
        }

        /**
         * Each call takes one literal and then one key. A key with no fetcher is dropped and the
         * walk goes on, and a fetcher that never calls back means onDone is never called. With
         * newRow, a line break follows each fetched value except one in the last part. Fetchers
         * that answer at once recurse, one stack level per key.
         */
        private void next() {
            if (currentPart < this.inputParts.length)
                output.append(this.inputParts[currentPart++]);

            if (currentPart < this.inputParts.length) {
                Fetcher fetcher = fetchers.get(this.inputParts[currentPart++]);

                if (fetcher != null) {
                    fetcher.fetch(value -> {
                        this.output.append(value);
                        if (newRow && currentPart != inputParts.length)
                            this.output.append("\n");
                        next();
                    });
                } else next();
            } else
                this.onDoneListener.onDone(this.output.toString());
        }
    }
}
