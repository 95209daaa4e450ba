package unnamed;

import android.content.Context;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.BehaviorSubject;
import io.reactivex.rxjava3.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import se.synenia.media.reader.activity.SyneniaReaderApplication;
import se.synenia.media.reader.thread.Dispatch;
import se.synenia.tts.Voice;

/**
 * The app's text-to-speech engine (Android's TextToSpeech), used on the main thread: speaks for
 * the reader with the language, rate and voice set, and tells which voices the language has and
 * which one speaks (and whether that one is still being downloaded by the engine), and when speech
 * is asked for that it can't give.
 */
public final class TtsManager {
    public enum DownloadState {
        DOWNLOADING, DOWNLOADED
    }

    public static final class CurrentVoice {
        /**
         * null while the engine has none
         */
        public final Voice voice;

        CurrentVoice(Voice voice) {
            this.voice = voice;
        }
    }

    private static TtsManager instance;

    private final TextToSpeech tts;
    private final BehaviorSubject<CurrentVoice> currentVoice = BehaviorSubject.create();
    private final BehaviorSubject<List<Voice>> voiceList = BehaviorSubject.create();
    private final PublishSubject<Boolean> unavailable = PublishSubject.create();
    public final Observable<CurrentVoice> currentVoices = currentVoice.hide();
    public final Observable<DownloadState> downloadStates = currentVoices.map(current -> current.voice != null
            && current.voice.voice.getFeatures().contains(TextToSpeech.Engine.KEY_FEATURE_NOT_INSTALLED)
            ? DownloadState.DOWNLOADING : DownloadState.DOWNLOADED);
    public final Observable<List<Voice>> voices = voiceList.hide();
    /**
     * Emits when speech is asked for that the engine can't give: it failed to start, or it lacks the
     * language.
     */
    public final Observable<Boolean> speechUnavailable = unavailable.hide();
    private String utteranceId;
    private Runnable onDone;
    private String pendingText;
    private int utterances = 0;
    private boolean started = false;
    private boolean failed = false;
    private Locale language = null;
    private boolean languageMissing = false;

    public static synchronized TtsManager getInstance() {
        if (instance == null) {
            instance = new TtsManager(SyneniaReaderApplication.getContext());
        }
        return instance;
    }

    private TtsManager(Context context) {
        tts = new TextToSpeech(context, status -> Dispatch.async.main(() -> onInit(status)));
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String id) {
            }

            @Override
            public void onDone(String id) {
                Dispatch.async.main(() -> {
                    if (id.equals(utteranceId)) {
                        utteranceId = null;
                        onDone.run();
                    }
                });
            }

            @Override
            public void onError(String id) {
            }
        });
    }

    private void onInit(int status) {
        started = status == TextToSpeech.SUCCESS;
        failed = !started;
        if (started) {
            // The engine takes the language only once it is bound.
            if (language != null) {
                setLanguage(language);
            }
            publishVoices();
        }
        if (pendingText != null) {
            String text = pendingText;
            pendingText = null;
            speak(text, onDone);
        }
    }

    public void speak(String text, Runnable onDone) {
        this.onDone = onDone;
        utteranceId = "utterance" + ++utterances;
        if (failed || languageMissing) {
            utteranceId = null;
            unavailable.onNext(true);
            return;
        }
        // The engine refuses until it is bound; the text is spoken once it is.
        pendingText = tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, utteranceId) == TextToSpeech.ERROR ? text : null;
    }

    public void stop() {
        utteranceId = null;
        pendingText = null;
        tts.stop();
    }

    public void setSpeechRate(float rate) {
        tts.setSpeechRate(rate);
    }

    public void setLanguage(Locale locale) {
        language = locale;
        if (started) {
            languageMissing = tts.setLanguage(locale) < TextToSpeech.LANG_AVAILABLE;
            publishVoices();
        }
    }

    public void setVoice(Voice voice) {
        tts.setVoice(voice.voice);
        currentVoice.onNext(new CurrentVoice(voice));
    }

    private void publishVoices() {
        android.speech.tts.Voice current = tts.getVoice();
        List<Voice> list = new ArrayList<>();
        for (android.speech.tts.Voice voice : tts.getVoices() == null ? new ArrayList<android.speech.tts.Voice>() : tts.getVoices()) {
            if (current == null || voice.getLocale().getLanguage().equals(current.getLocale().getLanguage())) {
                list.add(new Voice(voice));
            }
        }
        list.sort(Comparator.comparing(Voice::getName));
        voiceList.onNext(list);
        currentVoice.onNext(new CurrentVoice(current == null ? null : new Voice(current)));
    }
}
