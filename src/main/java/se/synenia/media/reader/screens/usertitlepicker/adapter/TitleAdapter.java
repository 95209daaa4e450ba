/*
 * Shows DisplayTitle rows in a RecyclerView and republishes row clicks as an observable stream. A
 * single listener, created once in the constructor, is handed to every view holder and forwards
 * the clicked title into a PublishSubject, and titleClickFlow exposes that subject read-only.
 * Items are replaced wholesale through setItems, which does not notify the adapter itself.
 */
package se.synenia.media.reader.screens.usertitlepicker.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.screens.usertitlepicker.UserTitlePickerViewModel;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class TitleAdapter extends RecyclerView.Adapter<TitleAdapter.TitleViewHolder> {

    private TitleClickListener clickListener;
    private List<UserTitlePickerViewModel.DisplayTitle> items = new ArrayList<>();
    private PublishSubject<UserTitlePickerViewModel.DisplayTitle> titleClickSubject = PublishSubject.create();
    public Observable<UserTitlePickerViewModel.DisplayTitle> titleClickFlow = titleClickSubject.hide();

    public TitleAdapter() {
        // Every holder shares this listener, so all clicks end up on the same subject.
        clickListener = titleClickSubject::onNext;
    }

    @Override public int getItemCount() {
        return items.size();
    }

    @Override public void onBindViewHolder(@NonNull TitleViewHolder holder, int position) {
        holder.bind(items.get(position));
    }

    @NonNull @Override public TitleViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.listitem_titlepicker, parent, false);
        return new TitleViewHolder(view, clickListener);
    }

    public void setItems(List<UserTitlePickerViewModel.DisplayTitle> items) {
        // Keeps the caller's list by reference; the caller must call a notify method afterwards
        // for the rows to redraw.
        this.items = items;
    }

    public static class TitleViewHolder extends RecyclerView.ViewHolder {

        private UserTitlePickerViewModel.DisplayTitle title;
        private TextView titleTextView;
        private View checkImageView;

        public TitleViewHolder(View itemView, TitleClickListener clickListener) {
            super(itemView);

            titleTextView = itemView.findViewById(R.id.item_text);
            checkImageView = itemView.findViewById(R.id.check_image);

            // Only the text view listens for clicks, not the check image.
            titleTextView.setOnClickListener(v -> clickListener.onTitleClick(title));
        }

        public void bind(UserTitlePickerViewModel.DisplayTitle title) {
            titleTextView.setText(title.name);
            this.title = title;
            // GONE rather than INVISIBLE, so unselected rows leave no space for the check mark.
            checkImageView.setVisibility(title.isSelected ? View.VISIBLE : View.GONE);
        }
    }

    public interface TitleClickListener {

        void onTitleClick(UserTitlePickerViewModel.DisplayTitle title);
    }
}
