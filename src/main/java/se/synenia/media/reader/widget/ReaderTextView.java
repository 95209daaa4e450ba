/*
 * A text view that stores its text as a spannable, so a single BackgroundColorSpan can be moved to
 * mark the range being read and removed again. When the text holds URL spans, setSpanned installs
 * a LinkMovementMethod. When the finger lifts over a link, it stops the Reader given to init and
 * TTS playback and posts a URLSpanClickedEvent, then the default link handling runs.
 */
package se.synenia.media.reader.widget;

import android.content.Context;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import se.synenia.media.reader.reader.Reader;
import se.synenia.media.reader.thread.EventBus;
import se.synenia.tts.TtsService;

/**
 * A text view of the text reader: marks the part being read aloud; tapping a link stops the
 * reading (posting Reader.URLSpanClickedEvent) and opens it.
 */
public class ReaderTextView extends AppCompatTextView {
    /**
     * One shared span: calling setSpan with it again moves the mark instead of adding a second
     * one, so clearSelection removes the only mark.
     */
    private final BackgroundColorSpan highlight = new BackgroundColorSpan(0x60FFD54F);
    private Reader reader = null;

    public ReaderTextView(Context context) {
        super(context);
    }

    /**
     * The reader may stay null; link taps then only stop TTS playback and post the event.
     */
    public void init(Reader reader) {
        this.reader = reader;
    }

    public void setSpanned(Spanned text) {
        setText(text, BufferType.SPANNABLE);
        // Texts without links keep the default movement method and get no link touch handling.
        if (text.getSpans(0, text.length(), URLSpan.class).length > 0) {
            setMovementMethod(new LinkMovementMethod() {
                @Override
                public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
                    int offset = getOffsetForPosition(event.getX(), event.getY());
                    // Looks up links at the touched character offset; a touch over no link finds
                    // none and goes straight to the default handling.
                    for (URLSpan span : buffer.getSpans(offset, offset, URLSpan.class)) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (reader != null) {
                                reader.stopReading();
                            }
                            TtsService.stopPlayback();
                            EventBus.getDefault().post(new Reader.URLSpanClickedEvent(span));
                        }
                    }
                    // Always passes the event on, so the link opens through LinkMovementMethod's
                    // own handling after reading has stopped.
                    return super.onTouchEvent(widget, buffer, event);
                }
            });
        }
    }

    /**
     * Marks characters start to end (clamped to the text).
     */
    public void highlight(int start, int end) {
        ((Spannable) getText()).setSpan(highlight, Math.min(start, length()), Math.min(end, length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    /**
     * Does nothing when no mark is set; the cast relies on setSpanned having stored the text as a
     * Spannable.
     */
    public void clearSelection() {
        ((Spannable) getText()).removeSpan(highlight);
    }
}
