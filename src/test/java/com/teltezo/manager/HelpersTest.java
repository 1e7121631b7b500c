package com.teltezo.manager;

import static com.teltezo.manager.MainActivity.formatMoveHint;
import static com.teltezo.manager.MainActivity.formatVerticalReadout;
import static com.teltezo.manager.MainActivity.hasFlag;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.net.Uri;
import android.view.MotionEvent;

import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class HelpersTest extends AppTest {
    static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void distancePinchAndMidpointMeasureBetweenTheFingers() {
        assertEquals(5f, MainActivity.distanceBetween(1, 1, 4, 5), 1e-5);
        MotionEvent pinch = twoFingers(MotionEvent.ACTION_MOVE, 10, 20, 40, 60);
        assertEquals(50f, MainActivity.pinchDistance(pinch), 1e-4);
        PointF middle = new PointF();
        MainActivity.computeMidpoint(middle, pinch);
        assertEquals(25f, middle.x, 1e-5);
        assertEquals(40f, middle.y, 1e-5);
    }

    @Test
    public void hasFlagNeedsEveryBitOfTheFlag() {
        assertTrue(hasFlag(8 | 1, 8));
        assertFalse(hasFlag(8, 1));
        assertTrue(hasFlag(11, 3));
        assertFalse(hasFlag(9, 3));
    }

    @Test
    public void readoutsCountTheClicksOfEachScopeInBothDirections() {
        assertEquals("4 clicks LEFT", formatMoveHint(1026, 1.0f));
        assertEquals("8 clicks RIGHT", formatMoveHint(1025, -1.0f));
        assertEquals("3 clicks LEFT", formatMoveHint(1024, 1.0f));
        assertEquals("1 click RIGHT", formatMoveHint(1029, -1.2f));
        assertEquals("2 clicks UP", formatVerticalReadout(1026, 0.5f));
        assertEquals("2 clicks DOWN", formatVerticalReadout(1026, -0.5f));
        assertEquals("3 clicks UP", formatVerticalReadout(1027, 1.0f));
        assertEquals("--", formatMoveHint(1028, 0.2f));
        assertEquals("--", formatVerticalReadout(1027, 0f));
    }

    @Test
    public void savedFramesLoadBackAndDeleteSessionRemovesEveryTrace() throws Exception {
        Context context = context();
        String dataDir = MainActivity.getDataDir(context);
        ArrayList<byte[]> frames = new ArrayList<>(Arrays.asList(jpeg(40, 30, Color.RED), jpeg(40, 30, Color.BLUE)));
        ArrayList<Uri> saved = MediaStorage.saveOrLoadSession(dataDir, "s1", context, frames);
        ArrayList<Uri> loaded = MediaStorage.saveOrLoadSession(dataDir, "s1", context, null);
        assertEquals(2, loaded.size());
        assertEquals(saved, loaded);
        assertEquals("content", loaded.get(0).getScheme());
        assertArrayEquals(frames.get(1), read(context.getContentResolver().openInputStream(loaded.get(1))));

        context.getSharedPreferences("s1", Context.MODE_PRIVATE).edit().putString(context.getString(R.string.pref_name), "One").commit();
        prefs().edit().putString(context.getString(R.string.pref_sessions), "[\"s0\",\"s1\"]").commit();
        MainActivity.deleteSession("s1", context);
        assertFalse(new File(dataDir, "s1").exists());
        assertFalse(context.getSharedPreferences("s1", Context.MODE_PRIVATE).contains(context.getString(R.string.pref_name)));
        assertEquals("[\"s0\"]", prefs().getString(context.getString(R.string.pref_sessions), ""));
    }
}
