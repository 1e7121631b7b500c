/*
 * Renders media items as grid cards from the same gallery_item_grid layout: a picture on a flat,
 * transparent card when the item has a bitmap, otherwise a plain card with the item's name.
 * Tapping the picture asks the host LoadSessionActivity to open the video player for that item.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GridAdapter extends RecyclerView.Adapter<GridAdapter.GridViewHolder> {

    private List<MediaItem> items;

    private Activity activity;

    public GridAdapter(Activity context, List<MediaItem> items) {
        activity = context;
        this.items = items;
    }

    /**
     * Visibility and card style are set in both branches, so a reused holder never keeps the look
     * of the item it showed before.
     */
    @Override
    public void onBindViewHolder(final GridViewHolder holder, final int position) {
        if (items.get(position).getBitmap() != null) {
            holder.imageView.setImageBitmap(items.get(position).getBitmap());
            holder.layout.setVisibility(View.VISIBLE);
            holder.cardView.setCardBackgroundColor(android.graphics.Color.TRANSPARENT);
            holder.cardView.setCardElevation(0);
            holder.titleView.setVisibility(View.GONE);
        } else {
            // A recycled holder may come from a picture card, so its card style is reset.
            holder.cardView.setCardBackgroundColor(activity.getResources().getColor(androidx.cardview.R.color.cardview_light_background));
            holder.cardView.setCardElevation(activity.getResources().getDimension(androidx.cardview.R.dimen.cardview_default_elevation));
            holder.titleView.setText(items.get(position).getName());
            holder.titleView.setVisibility(View.VISIBLE);
            holder.layout.setVisibility(View.GONE);
        }
        // The listener captures the position passed at bind time; the cast requires the adapter to
        // have been built with a LoadSessionActivity, or the tap throws ClassCastException.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((LoadSessionActivity)activity).openVideoPlayer(position);
            }
        });
    }

    @Override
    public GridViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = activity.getLayoutInflater().inflate(R.layout.gallery_item_grid, parent, false);
        GridViewHolder holder = new GridViewHolder(v);
        return holder;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * View holder for the grid recycler view.
     */
    protected class GridViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView imageView;
        private RelativeLayout layout;
        private CardView cardView;

        /**
         * The holder class is an inner class, so each holder keeps a reference to its adapter; its
         * views are looked up once here and reused on every bind.
         */
        public GridViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.textview);
            this.imageView = (ImageView) itemView.findViewById(R.id.image);
            this.layout = (RelativeLayout) itemView.findViewById(R.id.gallery_grid_relative);
            this.cardView  = (CardView) itemView.findViewById(R.id.gallery_card);
        }
    }
}
