/*
 * Adapter feeding a RecyclerView of issue covers from a SortedList ordered by each item's position
 * in the last list passed to updateList. The SortedListAdapterCallback turns replaceAll into
 * insert, remove, move and change notifications. It matches items by issue id and compares their
 * content by issue and label. Labels need setContext and setIssueFilters before updateList. Each
 * view holder is sized from the carousel's size parameter and handed to the listener as it is
 * made.
 */
package se.synenia.media.reader.widget.startpage;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SortedList;
import androidx.recyclerview.widget.SortedListAdapterCallback;

import org.joda.time.LocalDate;
import org.joda.time.Years;

import java.util.ArrayList;
import java.util.List;

import se.synenia.domain.model.IssueInfo;
import se.synenia.domain.model.startpage.CarouselStartPageComponentParams;
import se.synenia.domain.model.startpage.IssueFilter;
import se.synenia.media.reader.R;

/**
 * The covers of a carousel, in the order of the last list given; with issue filters each cover is
 * labelled with how many years ago it was published.
 */
public class CarouselAdapter extends RecyclerView.Adapter<IssueViewHolder> {

    public interface OnHolderCreatedListener {
        void onHolderCreated(IssueViewHolder holder);
    }

    private final CarouselStartPageComponentParams params;
    private final OnHolderCreatedListener onHolderCreatedListener;
    /**
     * Sorted by order alone, so the sort keeps the input list's order; an item whose issue id
     * matches one in the previous list is updated in place rather than removed and re-added.
     */
    private final SortedList<IssueViewData> issueList = new SortedList<>(IssueViewData.class,
            new SortedListAdapterCallback<IssueViewData>(this) {
                @Override
                public int compare(IssueViewData a, IssueViewData b) {
                    return Integer.compare(a.order, b.order);
                }

                @Override
                public boolean areContentsTheSame(IssueViewData oldItem, IssueViewData newItem) {
                    return oldItem.hasSameContent(newItem);
                }

                @Override
                public boolean areItemsTheSame(IssueViewData a, IssueViewData b) {
                    return a.getIssueId().equals(b.getIssueId());
                }
            });
    /**
     * Only checked for null: any list, even an empty one, turns the year labels on.
     */
    private List<IssueFilter> issueFilters;
    /**
     * Must be set before updateList whenever filters are set, since label reads its resources.
     */
    private Context context;

    public CarouselAdapter(CarouselStartPageComponentParams params, OnHolderCreatedListener onHolderCreatedListener) {
        this.params = params;
        this.onHolderCreatedListener = onHolderCreatedListener;
    }

    public void setIssueFilters(List<IssueFilter> issueFilters) {
        this.issueFilters = issueFilters;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public SortedList<IssueViewData> getIssueList() {
        return issueList;
    }

    /**
     * @param animated false redraws the whole list at once
     */
    public void updateList(List<IssueInfo> issues, boolean animated) {
        List<IssueViewData> items = new ArrayList<>();
        for (IssueInfo issue : issues) {
            // items.size() before the add is this issue's index, so order runs 0, 1, 2, ... in
            // input order.
            items.add(new IssueViewData(issue, label(issue), items.size()));
        }
        // replaceAll works out the per-item changes through the callback above and notifies the
        // adapter of each one.
        issueList.replaceAll(items);
        // A full refresh on top of the per-item notifications redraws every row at once.
        if (!animated) notifyDataSetChanged();
    }

    private String label(IssueInfo issue) {
        // No label without filters or without a publication date; IssueViewHolder then hides the
        // label view.
        if (issueFilters == null || issue.getPublicationDate() == null) return null;
        // Counts whole years: an issue from 2 years and 11 months ago gives 2, one from within the
        // last year gives 0, and the plural string is chosen for that count.
        int years = Years.yearsBetween(issue.getPublicationDate(), LocalDate.now()).getYears();
        return context.getResources().getQuantityString(R.plurals.start_page_years_ago, years, years);
    }

    @NonNull
    @Override
    public IssueViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_carousel_issue, parent, false);
        int height;
        // Any size other than small or large falls to the medium height.
        switch (params.getSize()) {
            case small: height = R.dimen.carousel_cover_height_small; break;
            case large: height = R.dimen.carousel_cover_height_large; break;
            default: height = R.dimen.carousel_cover_height_medium;
        }
        ViewGroup.LayoutParams cover = view.findViewById(R.id.cover_image).getLayoutParams();
        cover.height = parent.getResources().getDimensionPixelSize(height);
        // The cover is three quarters as wide as it is high, so 400 px high gives 300 px wide; the
        // item takes the same width.
        cover.width = cover.height * 3 / 4;
        view.getLayoutParams().width = cover.width;
        IssueViewHolder holder = new IssueViewHolder(view);
        // Called for each new holder before it is ever bound.
        onHolderCreatedListener.onHolderCreated(holder);
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull IssueViewHolder holder, int position) {
        holder.bind(issueList.get(position));
    }

    @Override
    public int getItemCount() {
        return issueList.size();
    }
}
