/*
 * Shows media items as cards in a grid: an item with a bitmap becomes a flat, transparent card
 * holding the picture, and one without becomes a plain card showing its name. The list is kept as
 * given, so a caller that changes its contents calls refresh to redraw. Tapping a picture asks the
 * hosting LoadSessionActivity to open the picture viewer at the item's current position.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<GalleryAdapter.GalleryViewHolder> {
    private List<MediaItem> items;
    private Activity activity;

    public GalleryAdapter(Activity context, List<MediaItem> items) {
        activity = context;
        this.items = items;
    }

    /**
     * Both branches set the visibility of the image area and the title and the card's colour and
     * elevation, because holders are reused across positions.
     */
    @Override
    public void onBindViewHolder(final GalleryViewHolder holder, final int position) {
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
        // The cast throws ClassCastException if the adapter was built with another Activity type.
        // The log line records the layout position, the adapter position and the bind-time position.
        holder.imageView.setOnClickListener(new View.OnClickListener() {
            // getAdapterPosition gives the position at tap time rather than the one captured when
            // binding, so it stays right after items above move; RecyclerView returns NO_POSITION
            // (-1) if the item is gone.
            @Override
            public void onClick(View v) {
                ((LoadSessionActivity)activity).openPictureViewer(holder.getAdapterPosition());
                Log.i("ImageGridView", "onClick: "+holder.getLayoutPosition()+":"+holder.getAdapterPosition()+":"+position );
            }
        });
    }

    @Override
    public GalleryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = activity.getLayoutInflater().inflate(R.layout.gallery_item_grid, parent, false);
        GalleryViewHolder holder = new GalleryViewHolder(v);
        return holder;
    }

    /**
     * Shows the (re)loaded items.
     */
    public void refresh() {
        // Rebinds every row, since it carries no information about which items changed.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * View holder for the grid recycler view.
     */
    protected static class GalleryViewHolder extends RecyclerView.ViewHolder {
        private TextView titleView;
        private ImageView imageView;
        private RelativeLayout layout;
        private CardView cardView;

        /**
         * The holder class is static, so holders keep no reference to the adapter; the outer class
         * reads these private view fields directly.
         */
        public GalleryViewHolder(View itemView) {
            super(itemView);
            this.titleView = (TextView) itemView.findViewById(R.id.textview);
            this.imageView = (ImageView) itemView.findViewById(R.id.image);
            this.layout = (RelativeLayout) itemView.findViewById(R.id.gallery_grid_relative);
            this.cardView  = (CardView) itemView.findViewById(R.id.gallery_card);
        }
    }
}
