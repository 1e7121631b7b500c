/*
 * Responds to a row's delete button by asking for confirmation in a dialog; the confirm button
 * hands this listener to ConfirmDeleteListener, which reads its adapter and position to carry out
 * the deletion.
 */
package com.teltezo.manager;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

class DeleteClickListener implements View.OnClickListener {
    final int position;
    final SessionListAdapter adapter;

    DeleteClickListener(final SessionListAdapter adapter, final int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        // Stays false when the item has a null or empty session id, which leads to the error
        // toast; a null item shows nothing at all.
        boolean deleting = false;
        MediaItem item = adapter.items.get(position);

        if (item != null) {
            String id = item.getSessionId();
            if (id != null && id.length() > 0) {
                deleting = true;

                AlertDialog.Builder b = new AlertDialog.Builder(adapter.activity);
                b.setTitle("Are you sure you want to delete this session?");
                b.setPositiveButton("Delete Session", new ConfirmDeleteListener(this));
                b.setNegativeButton("Cancel",
                        new DialogInterface.OnClickListener() {
                            // Cancel does nothing beyond the dialog closing on its own after a
                            // button click.
                            @Override public void onClick(DialogInterface dialog, int which) { }});

                b.show();
            }
            if (deleting == false) {
                Toast.makeText(adapter.activity, "There was a problem deleting this session!",
                        Toast.LENGTH_LONG).show();
            }
        }
    }
}
