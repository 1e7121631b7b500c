/*
 * Runs when the delete dialog is confirmed: it deletes the session at the stored position, removes
 * its row and asks the activity to rebuild its lists.
 */
package com.teltezo.manager;

import android.content.DialogInterface;

class ConfirmDeleteListener implements DialogInterface.OnClickListener {
    final DeleteClickListener deleteListener;

    ConfirmDeleteListener(final DeleteClickListener listener) {
        this.deleteListener = listener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {

        // The id is read before removal, since afterwards that index holds the next item.
        MainActivity.deleteSession(deleteListener.adapter.items.get(deleteListener.position).getSessionId(),
                deleteListener.adapter.activity);
        deleteListener.adapter.items.remove(deleteListener.position);
        deleteListener.adapter.notifyItemRemoved(deleteListener.position);
        deleteListener.adapter.notifyItemRangeChanged(deleteListener.position,
                deleteListener.adapter.items.size());

        deleteListener.adapter.activity.setupLists();
    }
}
