package se.synenia.media.reader.reader;

import android.content.Context;
import android.text.style.URLSpan;

import se.synenia.media.reader.widget.ReaderTextView;
import se.synenia.tts.TtsService;

/**
 * Reads a document aloud sentence by sentence, marking the sentence being read in its text view.
 * At the end of the document the end-of-text listener is told and reading starts over from the
 * beginning when started again.
 */
public class Reader {
    /**
     * A link in the text was tapped (posted on the EventBus).
     */
    public static class URLSpanClickedEvent {
        public final URLSpan span;

        public URLSpanClickedEvent(URLSpan span) {
            this.span = span;
        }
    }

    public interface EndOfTextListener {
        void onEndOfText();
    }

    private final LetterTranslator translator;
    private Document document;
    private EndOfTextListener endOfTextListener;
    private SentencePointer sentence;
    private boolean reading = false;

    public Reader(Context context) {
        translator = new LetterTranslator(context);
    }

    /**
     * Reading stops; it goes on from the document's beginning.
     */
    public void setDocument(Document document, EndOfTextListener endOfTextListener) {
        stopReading();
        this.document = document;
        this.endOfTextListener = endOfTextListener;
        sentence = Document.sentenceOf(document.beginningOfDocument());
    }

    public boolean isReading() {
        return reading;
    }

    public void startReading() {
        if (sentence == null) {
            return;
        }
        reading = true;
        speak();
    }

    public void stopReading() {
        reading = false;
        clearHighlight();
    }

    /**
     * Reads the current sentence again from its start, e.g. at a new speech rate.
     */
    public void resetPos() {
        if (reading) {
            TtsService.stopPlayback();
            speak();
        }
    }

    private void speak() {
        clearHighlight();
        String text = sentence.text().trim();
        while (text.isEmpty()) {
            if (!advance()) {
                return;
            }
            text = sentence.text().trim();
        }
        ReaderTextView textView = Document.textViewOf(sentence).content();
        int start = sentence.positionInTextView();
        textView.highlight(start, start + sentence.length());
        TtsService.speak(text.length() == 1 ? translator.translate(text.charAt(0)) : text, () -> {
            if (reading && advance()) {
                speak();
            }
        });
    }

    /**
     * @return false at the end of the document (then reading has ended)
     */
    private boolean advance() {
        SentencePointer next = sentence.next();
        if (next == sentence) {
            stopReading();
            sentence = Document.sentenceOf(document.beginningOfDocument());
            endOfTextListener.onEndOfText();
            return false;
        }
        sentence = next;
        return true;
    }

    private void clearHighlight() {
        if (sentence != null && Document.textViewOf(sentence).content() != null) {
            Document.textViewOf(sentence).content().clearSelection();
        }
    }
}
