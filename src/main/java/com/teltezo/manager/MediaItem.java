/*
 * Immutable holder of one list or grid entry: the constructor sets thumbnail, name, notes and
 * session id once, and the getters only hand them back, so an item never changes after it is
 * built.
 */
package com.teltezo.manager;

import android.graphics.Bitmap;

/**
 * One entry of the saved-sessions list or the picture and video grids: a thumbnail (null for a
 * placeholder), a name, notes, and the session id (empty for pictures and videos).
 */
public class MediaItem {
    private final Bitmap bitmap;
    private final String name;
    private final String notes;
    /**
     * Package-visible as well as exposed through getSessionId, so code in the same package can
     * read it directly.
     */
    final String sessionId;

    public MediaItem(Bitmap bitmap, String name, String notes, String sessionId) {
        this.bitmap = bitmap;
        this.name = name;
        this.notes = notes;
        this.sessionId = sessionId;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public String getNotes() {
        return notes;
    }

    public String getSessionId() {
        return sessionId;
    }
}
