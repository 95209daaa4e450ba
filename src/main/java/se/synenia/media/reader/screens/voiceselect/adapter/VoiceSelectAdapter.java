/*
 * RecyclerView adapter for the voice list, with two view types: voice rows inflated from
 * item_voice and text rows from item_voice_text. setItems replaces the whole list and redraws it.
 * A tap on a voice row pushes its id into a subject that callers read through voiceClickedStream.
 */
package se.synenia.media.reader.screens.voiceselect.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;
import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.voiceselect.adapter.model.HeaderDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceDisplayObject;
import se.synenia.media.reader.screens.voiceselect.adapter.model.VoiceSelectDisplayObject;

/**
 * The voice list: texts, and a row per voice with the active one checked.
 */
public class VoiceSelectAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * TEXT covers every row that is not a voice, both headers and the downloading row.
     */
    private static final int TEXT = 0;
    private static final int VOICE = 1;

    private final PublishSubject<String> voiceClicks = PublishSubject.create();
    /**
     * The id of each voice tapped.
     */
    public final Observable<String> voiceClickedStream = voiceClicks.hide();
    private List<VoiceSelectDisplayObject> items = new ArrayList<>();

    /**
     * The list is kept as given, not copied, and every row is bound again.
     */
    public void setItems(List<VoiceSelectDisplayObject> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return items.get(position) instanceof VoiceDisplayObject ? VOICE : TEXT;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(viewType == VOICE ? R.layout.item_voice : R.layout.item_voice_text, parent, false);
        // An anonymous holder is enough, because binding reads the row straight from itemView.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        VoiceSelectDisplayObject item = items.get(position);
        // The cast needs both layouts to have a TextView as their root, and the voice layout a
        // CheckedTextView for the cast below.
        TextView view = (TextView) holder.itemView;
        if (item instanceof VoiceDisplayObject) {
            VoiceDisplayObject voice = (VoiceDisplayObject) item;
            view.setText(voice.getName());
            ((CheckedTextView) view).setChecked(voice.isActive());
            // The listener is set on each bind, replacing any listener left by a voice bound to
            // this view before.
            view.setOnClickListener(v -> voiceClicks.onNext(voice.getId()));
        } else {
            // A text row that is not a header, that is a DownloadDisplayObject, shows the fixed
            // downloading string.
            view.setText(item instanceof HeaderDisplayObject ? ((HeaderDisplayObject) item).getText()
                    : view.getContext().getString(R.string.tts_voice_downloading));
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }
}
