/*
 * Shows a row of filter chips from FilterItem values, each built through FilterItem.Builder.
 * Binding sets the label, colour and value text, and the enabled state. A tap on an enabled chip
 * emits its id on itemClickStream, and a disabled chip gets no listener.
 */
package se.synenia.media.reader.screens.archive.filteradapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

import se.synenia.media.reader.R;
import se.synenia.media.reader.utils.ColorUtils;

/**
 * The archive's row of filter chips: a label and a value (the placeholder while empty). A tap on
 * an enabled chip emits its id.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.ViewHolder> {
    /**
     * A PublishSubject delivers a tap only to subscribers present at that moment.
     */
    private final PublishSubject<Integer> clicks = PublishSubject.create();
    public final Observable<Integer> itemClickStream = clicks.hide();
    private List<FilterItem> items = new ArrayList<>();

    public void setItems(List<FilterItem> items) {
        // Only swaps the list. The caller has to notify the adapter for the rows to redraw.
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_archive_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        FilterItem item = items.get(position);
        holder.label.setText(item.label);
        holder.label.setTextColor(item.textColor);
        // An empty value shows the placeholder. For example, a value "" with placeholder "Any"
        // shows "Any".
        holder.value.setText(item.value.isEmpty() ? item.placeholder : item.value);
        // The value view is hidden only when both the value and the placeholder are empty.
        holder.value.setVisibility(item.value.isEmpty() && item.placeholder.isEmpty() ? View.GONE : View.VISIBLE);
        holder.itemView.setEnabled(item.enabled);
        // A disabled chip gets a null listener, so a recycled holder can't keep an earlier chip's
        // tap.
        holder.itemView.setOnClickListener(item.enabled ? v -> clicks.onNext(item.id) : null);
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;

        ViewHolder(View view) {
            super(view);
            label = view.findViewById(R.id.filter_label);
            value = view.findViewById(R.id.filter_value);
        }
    }

    public static class FilterItem {
        /**
         * The id emitted on a tap, which tells the screen which filter was tapped.
         */
        final int id;
        final String label;
        final String value;
        final String placeholder;
        final int textColor;
        final boolean enabled;

        private FilterItem(Builder builder) {
            id = builder.id;
            label = builder.label;
            value = builder.value;
            placeholder = builder.placeholder;
            textColor = builder.textColor;
            enabled = builder.enabled;
        }

        public static class Builder {
            private final int id;
            /**
             * The strings start empty rather than null, because onBindViewHolder calls isEmpty on
             * value and placeholder.
             */
            private String label = "";
            private String value = "";
            private String placeholder = "";
            private int textColor;
            /**
             * A chip is enabled unless setEnabled(false) is called.
             */
            private boolean enabled = true;

            /**
             * The text colour is the theme's colour on primary (filters stand on the top bar) until set.
             */
            public Builder(Context context, int id) {
                this.id = id;
                // Reads colorOnPrimary from the context's theme at construction, so the context
                // must carry the app theme.
                textColor = ColorUtils.getThemeColor(context, com.google.android.material.R.attr.colorOnPrimary);
            }

            public Builder setLabel(String label) {
                this.label = label;
                return this;
            }

            public Builder setValue(String value) {
                this.value = value;
                return this;
            }

            public Builder setPlaceholder(String placeholder) {
                this.placeholder = placeholder;
                return this;
            }

            public Builder setTextColor(int textColor) {
                this.textColor = textColor;
                return this;
            }

            public Builder setEnabled(boolean enabled) {
                this.enabled = enabled;
                return this;
            }

            /**
             * Copies the builder's current values, so later setter calls don't change an item
             * already built.
             */
            public FilterItem build() {
                return new FilterItem(this);
            }
        }
    }
}
