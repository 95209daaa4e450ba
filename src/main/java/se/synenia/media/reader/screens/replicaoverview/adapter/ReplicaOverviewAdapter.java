/*
 * Two view types in one list: 0 for a FirstPageItem, 1 for any other item, which binding casts to
 * SpreadItem. setItems replaces the list whole and redraws everything with notifyDataSetChanged.
 * Clicks go to the view model. A front page either collapses its issue or expands it, fetching if
 * needed, depending on its expanded flag. A page in a spread goes to pageClicked.
 */
package se.synenia.media.reader.screens.replicaoverview.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.synenia.media.reader.R;
import se.synenia.media.reader.replica.ReplicaOverviewSpread;
import se.synenia.media.reader.replica.ThumbnailImageLoader;
import se.synenia.media.reader.screens.replicaoverview.ReplicaOverviewViewModel;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.FirstPageItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.OverviewItem;
import se.synenia.media.reader.screens.replicaoverview.adapter.items.SpreadItem;

/**
 * The overview's cells: an issue's front page (tap: show or hide its spreads) and its spreads
 * (tap a page: open it).
 */
public class ReplicaOverviewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final ReplicaOverviewViewModel viewModel;
    private List<OverviewItem> items = new ArrayList<>();

    public ReplicaOverviewAdapter(ReplicaOverviewViewModel viewModel) {
        this.viewModel = viewModel;
    }

    public void setItems(List<OverviewItem> items) {
        // The list is kept by reference and not diffed, so every cell rebinds on each update.
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // Any item that is not a FirstPageItem gets type 1 and is later cast to SpreadItem.
        return items.get(position) instanceof FirstPageItem ? 0 : 1;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(
                viewType == 0 ? R.layout.item_replica_overview_first_page : R.layout.item_replica_overview_spread, parent, false);
        // RecyclerView.ViewHolder is abstract, hence the empty subclass. The views are looked up
        // at bind time instead of being cached.
        return new RecyclerView.ViewHolder(view) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (items.get(position) instanceof FirstPageItem) {
            FirstPageItem item = (FirstPageItem) items.get(position);
            ThumbnailImageLoader.loadThumbnail(item.getIssueIdentifier(), item.getThumbnail(),
                    holder.itemView.findViewById(R.id.first_page_image));
            ((TextView) holder.itemView.findViewById(R.id.first_page_title)).setText(item.getTitle());
            // The listener captures the item bound here, so the toggle follows the expanded state
            // of the last bind.
            holder.itemView.setOnClickListener(v -> {
                if (item.isExpanded()) {
                    viewModel.collapseIssue(item.getIssueIdentifier());
                } else {
                    viewModel.expandIssueAndFetchIfNeeded(item.getIssueIdentifier());
                }
            });
        } else {
            SpreadItem item = (SpreadItem) items.get(position);
            // The spread layout's root view must be a ReplicaOverviewSpread for this cast to hold.
            ReplicaOverviewSpread spread = (ReplicaOverviewSpread) holder.itemView;
            spread.set(item.getSpreadId(), item.getLeftPageNumber(), item.getRightPageNumber(), item.getLeftMedia(),
                    item.getRightMedia(), item.getIssueIdentifier(), item.isSelected());
            spread.setIsLoading(item.isLoading());
            // The listener is set again on each bind because the view may have been recycled from
            // another position.
            spread.setPageClickListener(viewModel::pageClicked);
        }
    }

    @Override
    public void onViewRecycled(@NonNull RecyclerView.ViewHolder holder) {
        // Only spread cells need to be released when recycled; front page cells have no such step.
        if (holder.itemView instanceof ReplicaOverviewSpread) {
            ((ReplicaOverviewSpread) holder.itemView).recycle();
        }
    }
}
