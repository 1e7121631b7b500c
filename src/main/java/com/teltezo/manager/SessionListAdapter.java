/*
 * Binds saved sessions into list rows showing a thumbnail or a notes line, the name, the notes and
 * a readable timestamp, and wires four row buttons. Delete goes through DeleteClickListener and
 * ConfirmDeleteListener, which read and change the package-visible items list and activity
 * directly. The two share buttons pass the session id and a site code to the activity's
 * loadSessionImages, and load opens MainActivity for that session. Every listener is built anew on
 * each bind and captures the position given then.
 */
package com.teltezo.manager;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SessionListAdapter extends RecyclerView.Adapter<SessionListAdapter.SessionViewHolder> {
    List<MediaItem> items;

    LoadSessionActivity activity;

    public SessionListAdapter(LoadSessionActivity activity, List<MediaItem> items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    /**
     * Does nothing for a null item or an empty id; otherwise sends the id and the site code as
     * strings, for example the id plus "2" for the second share button.
     */
    public void shareSession(View view, int shareSite, MediaItem item){
        if (item != null) {
            final String sessionID = item.sessionId;
            if (sessionID != null && sessionID.length() > 0) {
                String[] param = {sessionID, shareSite + ""};

                activity.loadSessionImages(param);
            }
        }
    }

    @Override
    public void onBindViewHolder(final SessionViewHolder holder, final int position) {
        // With a bitmap the row shows the thumbnail layout; without one it hides that layout and
        // shows the notes as a subtitle instead, so the notes then appear twice.
        if (items.get(position).getBitmap() != null) {
            holder.thumbnailView.setImageBitmap(items.get(position).getBitmap());
            holder.sessionLayout.setVisibility(View.VISIBLE);
            holder.subtitleView.setVisibility(View.GONE);
        } else {
            holder.sessionLayout.setVisibility(View.GONE);
            holder.subtitleView.setText(items.get(position).getNotes());
            holder.subtitleView.setVisibility(View.VISIBLE);
        }
        holder.nameView.setText(items.get(position).getName());
        holder.notesView.setText(items.get(position).getNotes());

        //the date is formatted for display purposes
        String timestamp = "";
        try {
            // The session id doubles as a timestamp in the MM-dd-yyyy_HH-mm-ss pattern. If parsing
            // fails, the timestamp stays empty.
            String raw = items.get(position).getSessionId();
            DateFormat date = new SimpleDateFormat("MM-dd-yyyy_HH-mm-ss", Locale.getDefault());
            Date formattedDate = date.parse(raw);

            // The date gets the locale's long style and the time its short style.
            timestamp = DateFormat.getDateTimeInstance(DateFormat.LONG, DateFormat.SHORT, Locale.getDefault()).format(formattedDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.timestampView.setText(timestamp);

        // A new listener per bind holds this adapter and the current position for the delete
        // dialog.
        holder.deleteButton.setOnClickListener(new DeleteClickListener( this, position));

        holder.fbShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSession(view, 1, items.get(position));
            }
        });

        holder.instaShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shareSession(view, 2, items.get(position));
            }
        });

        holder.loadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MediaItem item = items.get(position);
                if (item != null) {
                    String id = item.getSessionId();
                    if (id != null && id.length() > 0) {
                        // The session id goes in the SessionID extra; the other three extras are
                        // the same fixed values for every load.
                        Intent load = new Intent(activity, MainActivity.class);

                        load.putExtra("SessionID", id);
                        load.putExtra("Result", 1029);
                        load.putExtra("Features", 1029);
                        load.putExtra("IsAOtherFeature", true);

                        activity.startActivity(load);
                        // Returning here skips the error toast, which shows only for a null item
                        // or a null or empty id.
                        return;
                    }
                }
                Toast.makeText(activity, "There was a problem loading this session!",
                        Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public SessionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Rows are inflated from load_session_list_item without attaching to the parent, since
        // RecyclerView attaches them itself.
        View v = activity.getLayoutInflater().inflate(R.layout.load_session_list_item, parent, false);
        SessionViewHolder holder = new SessionViewHolder(v);
        return holder;
    }

    /**
     * Inner class holding the row's views, each found once by id when the row is inflated and
     * reused on every bind.
     */
    protected class SessionViewHolder extends RecyclerView.ViewHolder {
        private TextView nameView;
        private TextView notesView;
        private TextView timestampView;
        private TextView subtitleView;
        private ImageView thumbnailView;
        private ImageButton deleteButton;
        private ImageButton loadButton;
        private ImageButton instaShareButton;
        private ImageButton fbShareButton;
        private RelativeLayout sessionLayout;

        public SessionViewHolder(View v){
            super(v);
            nameView = (TextView) v.findViewById(R.id.Name);
            notesView = (TextView) v.findViewById(R.id.Notes);
            timestampView = (TextView) v.findViewById(R.id.Timestamp);
            thumbnailView = (ImageView) v.findViewById(R.id.Thumbnail);

            ImageView thumbnailBorderView = (ImageView) v.findViewById(R.id.ThumbnailBorder);
            deleteButton = (ImageButton) v.findViewById(R.id.Delete);
            loadButton = (ImageButton) v.findViewById(R.id.Load);
            fbShareButton = (ImageButton) v.findViewById(R.id.FBShare);
            instaShareButton = (ImageButton) v.findViewById(R.id.InsShare);
            sessionLayout = (RelativeLayout) v.findViewById(R.id.LoadSession);
            subtitleView = (TextView) v.findViewById(R.id.textview);
        }
    }
}
