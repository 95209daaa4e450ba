/*
 * Points at one character of a sentence in the pointer tree, with its index wrapped into the
 * sentence's length. It finds the word around a position by scanning outward for whitespace
 * boundaries. Moving by a distance converts the pointer to an absolute document position, adds the
 * distance, and resolves the result back through Document. Equality and hashing combine the
 * sentence pointer with the index.
 */
package se.synenia.media.reader.reader;

import java.util.function.Predicate;

public class CharacterPointer {
    public final SentencePointer sentencePointer;
    public final int index;

    public CharacterPointer(SentencePointer sentencePointer, int i) {
        this.sentencePointer = sentencePointer;
        int length = sentencePointer.length();
        // floorMod wraps both negative and too-large indices. With length 5, i = -1 gives 4 and i
        // = 7 gives 2. An empty sentence always gets index 0.
        if (length > 0) {
            this.index = Math.floorMod(i, length);
        } else {
            this.index = 0;
        }
    }

    private static final Predicate<Character> isWhitespace = new Predicate<Character>() {
        @Override
        public boolean test(Character ch) {
            return Character.isWhitespace(ch);
        }
    };
    private static final Predicate<Character> isNotWhitespace = new Predicate<Character>() {
        @Override
        public boolean test(Character ch) {
            return !Character.isWhitespace(ch);
        }
    };

    /**
     * Any negative dir steps backward, anything else steps forward. Returns -1 once the scan
     * leaves the string, including when pos already starts outside it.
     */
    private static int findFirst(int pos, int dir, String str, Predicate<Character> predicate) {
        int direction = dir < 0 ? -1 : 1;
        while ((pos >= 0) && (pos < str.length())) {
            if (predicate.test(str.charAt(pos))) {
                return pos;
            }
            pos += direction;
        }
        return -1;
    }

    /**
     * Searches from the character after pos. Returns str.length() when nothing matches, so the
     * result can serve directly as an exclusive range end.
     */
    private static int findFirstAfter(int pos, String str, Predicate<Character> predicate) {
        int found = findFirst(pos + 1, 1, str, predicate);
        return found == -1 ? str.length() : found;
    }

    /**
     * Searches from the character before pos. Returns -1 when nothing matches, which callers turn
     * into 0 by adding 1.
     */
    private static int findFirstBefore(int pos, String str, Predicate<Character> predicate) {
        return findFirst(pos - 1, -1, str, predicate);
    }

    /**
     * Positions outside the string give an empty range at the nearest end. For "ab  cd", pos 1
     * gives (0,2) and pos 2, a space, skips forward to give (4,6). For "ab " at pos 2, no word
     * follows, so the result is the empty range (3,3).
     */
    public static Range getWordRange(int pos, String str) {
        if (pos < 0) {
            return new Range(0, 0);
        }

        if (pos >= str.length()) {
            return new Range(str.length(), str.length());
        }

        if (Character.isWhitespace(str.charAt(pos))) {
            int wordStart = findFirstAfter(pos, str, isNotWhitespace);
            return new Range(wordStart, findFirstAfter(wordStart, str, isWhitespace));
        } else {
            int wordStart = findFirstBefore(pos, str, isWhitespace) + 1;
            return new Range(wordStart, findFirstAfter(pos, str, isWhitespace));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        CharacterPointer that = (CharacterPointer) o;
        if (index != that.index) return false;
        return sentencePointer.equals(that.sentencePointer);
    }

    public Range getWordRange() {
        return getWordRange(index, sentencePointer.text());
    }

    @Override
    public int hashCode() {
        int result = sentencePointer.hashCode();
        result = 31 * result + index;
        return result;
    }

    /**
     * Both the current absolute position and the target are resolved through the owning Document,
     * so the move may cross sentence, text-view and fragment boundaries.
     */
    public CharacterPointer offsetBy(int distance) {
        Document document = Document.documentOf(this);
        return document.characterAtPositionInDocument(Document.positionInDocument(this) + distance);
    }

    public int positionInSentence() {
        return index;
    }
}
