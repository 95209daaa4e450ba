/*
 * Combines the TTS manager's download state, current voice and voice list into one list of display
 * rows, and activates a voice chosen by name. Each combined emission rebuilds both the rows and a
 * name-to-Voice map that selectVoice later reads, so a selection works only for names in the most
 * recent emission.
 */
package se.synenia.media.reader.screens.voiceselect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import se.synenia.media.reader.screens.voiceselect.adapter.model.DownloadDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;
import se.synenia.tts.Voice;

import androidx.lifecycle.ViewModel;

import io.reactivex.rxjava3.android.schedulers.AndroidSchedulers;
import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.core.ObservableSource;

import unnamed.TtsManager;

public class VoiceSelectViewModel extends ViewModel {
    private TtsManager ttsManager = TtsManager.getInstance();

    public Observable<List<VoiceSelectDisplayObject>> voiceStream;

    private Observable<TtsManager.CurrentVoice> currentVoiceStream = ttsManager.currentVoices;
    private Map<String, Voice> voiceIdMap = new HashMap<>();

    public VoiceSelectViewModel() {
        // defer builds the combined stream at subscription time, so each subscriber gets its own
        // combineLatest.
        voiceStream = Observable.defer(() -> combineVoiceStreams()).observeOn(AndroidSchedulers.mainThread());
    }

    private List<VoiceSelectDisplayObject> convertToDisplayObject(
            TtsManager.DownloadState downloadState, TtsManager.CurrentVoice currentVoice, List<Voice> allVoices) {
        List<VoiceSelectDisplayObject> list = new ArrayList<>();

        // Indicate when a voice is being downloaded
        if (downloadState == TtsManager.DownloadState.DOWNLOADING) {
            list.add(new DownloadDisplayObject());
        }

        String currentVoiceId = currentVoice.voice != null ? currentVoice.voice.getName() : "";

        // Show all voices
        voiceIdMap.clear();
        for (Voice voice : allVoices) {
            voiceIdMap.put(voice.getName(), voice);

            boolean isActive = voice.getName().equals(currentVoiceId);
            list.add(new VoiceDisplayObject(voice.getName(), voice.getName(), isActive, voice));
        }
        return list;
    }

    private ObservableSource<List<VoiceSelectDisplayObject>> combineVoiceStreams() {
        // combineLatest emits nothing until all three sources have emitted at least once, then
        // emits again whenever any of them emits.
        return Observable.combineLatest(ttsManager.downloadStates, currentVoiceStream, ttsManager.voices,
                this::convertToDisplayObject);
    }

    public void selectVoice(String voiceName) {
        Voice voice = voiceIdMap.get(voiceName);
        // Unknown names, and any name given before the first emission, are ignored without
        // feedback.
        if (voice == null) return; // Shh, pretend nothing happened

        voice.setActive(true);
    }
}
