/*
 * Whenever global layout runs, compares the window's visible height with the root view's height
 * and caps the first child of the content frame to the visible height while the gap looks like a
 * keyboard. assistActivity creates one instance per call, held only by the listener it registers.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * In a full-screen window the soft keyboard does not resize the content: this keeps the content
 * above the keyboard by giving it the visible height while the keyboard is up.
 */
public class ResizeWorkaround {
    private final View content;
    /**
     * Last visible height applied; it starts at 0, so the first layout pass always sets a size.
     */
    private int usedHeight;

    public static void assistActivity(Activity activity) {
        new ResizeWorkaround(activity);
    }

    private ResizeWorkaround(Activity activity) {
        FrameLayout frame = (FrameLayout) activity.findViewById(android.R.id.content);
        content = frame.getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resize();
            }
        });
    }

    private void resize() {
        Rect visible = new Rect();
        content.getWindowVisibleDisplayFrame(visible);
        int visibleHeight = visible.bottom - visible.top;
        // Passes that leave the visible height unchanged return early, so the requestLayout below
        // does not set off endless layout passes.
        if (visibleHeight == usedHeight) return;
        // E.g. a root height of 1920: a visible height of 1000 leaves a gap of 920 > 480, so the
        // child gets 1000; a visible height of 1850 leaves 70, restoring MATCH_PARENT.
        int fullHeight = content.getRootView().getHeight();
        // A keyboard takes more than a quarter of the screen; smaller changes are bars.
        content.getLayoutParams().height = fullHeight - visibleHeight > fullHeight / 4 ? visibleHeight : ViewGroup.LayoutParams.MATCH_PARENT;
        content.requestLayout();
        usedHeight = visibleHeight;
    }
}
