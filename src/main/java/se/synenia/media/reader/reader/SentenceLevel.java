package se.synenia.media.reader.reader;

import java.text.BreakIterator;
import java.util.ArrayList;
import java.util.List;

/**
 * One sentence of a text view, with the white space after it, so the sentences of a text add up
 * to the whole text.
 */
class SentenceLevel extends DocumentNode<TextViewLevel, String> {
    private final String text;

    private SentenceLevel(String text) {
        this.text = text;
    }

    static SentenceLevel[] split(String text) {
        List<SentenceLevel> sentences = new ArrayList<>();
        BreakIterator iterator = BreakIterator.getSentenceInstance();
        iterator.setText(text);
        for (int start = iterator.first(), end = iterator.next(); end != BreakIterator.DONE; start = end, end = iterator.next()) {
            sentences.add(new SentenceLevel(text.substring(start, end)));
        }
        return sentences.toArray(new SentenceLevel[0]);
    }

    @Override
    public int length() {
        return text.length();
    }

    @Override
    public String text() {
        return text;
    }

    @Override
    public String content() {
        return text;
    }
}
