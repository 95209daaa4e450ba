/*
 * Gives the text-to-speech shadow two UK voices and opens the voice selection screen, then reports
 * engine start itself. It checks that tapping the last listed row makes that voice the current one
 * in the shared TtsManager and shows the row as checked.
 */
package se.synenia.media.reader.screens.voiceselect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.tts.TextToSpeech;
import android.speech.tts.Voice;
import android.widget.CheckedTextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Locale;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

import se.synenia.media.reader.R;

import unnamed.TtsManager;

/** Choosing the voice that reads articles aloud. */
@RunWith(RobolectricTestRunner.class)
public class VoiceSelectTest {
    @Test
    public void tappingAVoiceMakesItTheOneThatSpeaks() {
        // The engine of an earlier test's application is gone.
        ReflectionHelpers.setStaticField(TtsManager.class, "instance", null);
        for (String name : new String[]{"en-gb-x-aaa", "en-gb-x-bbb"}) {
            ShadowTextToSpeech.addVoice(new Voice(name, Locale.UK, Voice.QUALITY_NORMAL, Voice.LATENCY_NORMAL, false, Set.of()));
        }
        VoiceSelectActivity activity = Robolectric.buildActivity(VoiceSelectActivity.class).setup().get();
        // Start-up success is reported through the listener that the shadow stored, then the
        // looper is drained so the list fills.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        ShadowLooper.idleMainLooper();
        RecyclerView list = activity.findViewById(R.id.voice_list);
        // Three rows are expected for the two added voices.
        assertEquals(3, list.getAdapter().getItemCount());

        // Row 2 is the one for the second voice, as the name assertion below expects.
        list.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();

        // blockingFirst reads the voice that currentVoices holds now.
        assertEquals("en-gb-x-bbb", TtsManager.getInstance().currentVoices.blockingFirst().voice.getName());
        assertTrue(((CheckedTextView) list.getChildAt(2)).isChecked());
    }
}
