/*
 * Robolectric tests for the shooting session screen, MainActivity, and the screens it starts for a
 * result: target setup, scope setup, group measurement, saved-session loading and picture import.
 * Most tests build a session from a fake camera serving two JPEG frames, wait for the first frame,
 * tap the image at frame-pixel positions mapped through the ImageView's matrix, and read back
 * pixels of the displayed bitmap. squareTarget writes known corners straight into
 * MainActivity.target so offsets and group sizes come out as round numbers. Child results are fed
 * back with receiveResult on the very intent MainActivity started, so each child is built from
 * that intent.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ImageView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;

/** The shooting session screen and the screens it opens. */
public class SessionTest extends AppTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A camera session from the aiming screen, with its first frame shown. */
    <T extends MainActivity> T session(Class<T> screen, Intent intent) throws Exception {
        // A camera is only started when the camera field is null; the capture test stops its
        // camera and sets the field back to null so a later call here starts another.
        if (camera == null) startCamera(folder.newFolder(), jpeg(640, 360, Color.WHITE), jpeg(640, 360, Color.LTGRAY));
        T main = start(screen, intent);
        // frame stays null until a picture has arrived, so the session is not returned before
        // then, waiting at most ten seconds.
        idleUntil(() -> main.frame != null, 10000);
        return main;
    }

    MainActivity session() throws Exception {
        // Tests that check the session name and notes expect these "Evening" and "calm" values.
        return session(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("Features", 1024)
                .putExtra("Name", "Evening").putExtra("Notes", "calm"));
    }

    /** Taps the session image where it shows the frame pixel (x, y). */
    static void tap(MainActivity main, float x, float y) {
        ImageView image = main.findViewById(R.id.MyImage);
        float[] point = {x, y};
        // mapPoints turns the frame coordinate into a view coordinate, so the tap lands on the
        // intended frame pixel whatever the scaling; with a matrix scaling by 0.75 and no
        // translation, frame pixel (200, 120) becomes view point (150, 90).
        image.getImageMatrix().mapPoints(point);
        long now = SystemClock.uptimeMillis();
        // A down and an up 50 ms apart at the same spot make a tap; idle then lets the activity
        // redraw before callers inspect markers or pixels.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, point[0], point[1], 0));
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, point[0], point[1], 0));
        idle();
    }

    /** A target setup as TargetActivity returns it: a 12" square, 25 px to the inch. */
    static void squareTarget(MainActivity main) {
        // Pairs of x, y in the order upper-left, upper-right, lower-left, lower-right; the square
        // spans x 100 to 400 and y 50 to 350, centred on (250, 200).
        float[] corners = {100, 50, 400, 50, 100, 350, 400, 350};
        // Only the first eight entries are overwritten, so the other target values in the array
        // are left as they were.
        System.arraycopy(corners, 0, main.target, 0, 8);
    }

    static int shown(MainActivity main, int x, int y) {
        // Reads the displayed bitmap, which is in frame pixels, unlike the view coordinates tap
        // has to produce.
        return ((BitmapDrawable) ((ImageView) main.findViewById(R.id.MyImage)).getDrawable()).getBitmap().getPixel(x, y);
    }

    @Test
    public void cameraSessionShowsFramesAndMarksShotsInTheChosenColour() throws Exception {
        // Marker colour setting 3, which the test expects to draw markers in blue.
        prefs().edit().putInt(context().getString(R.string.pref_marker_color), 3).commit();
        // Set beforehand so the check below shows that starting a camera session clears it.
        ImportTargetActivity.actionPending = true;
        MainActivity main = session();
        // The frame is expected to be scaled to exactly the screen's size.
        assertEquals(main.screenWidth, main.frame.getWidth());
        assertEquals(main.screenHeight, main.frame.getHeight());
        assertFalse(ImportTargetActivity.actionPending);

        tap(main, 200, 120);
        assertEquals(1, main.markers.size());
        MainActivity.Marker marker = main.markers.get(0);
        // A tolerance of 2 px allows for rounding through the image matrix and back; the marker's
        // right field is expected to equal the colour setting of 3.
        assertEquals(200, marker.left, 2);
        assertEquals(120, marker.top, 2);
        assertEquals(3, marker.right);
        assertEquals(Color.BLUE, shown(main, marker.left, marker.top));
        press(main, "Undo");
        assertTrue(main.markers.isEmpty());
        // OR-ing in full alpha and the low two bits of each channel lets JPEG noise near white
        // still equal Color.WHITE once the marker is undone.
        assertEquals(Color.WHITE, shown(main, 200, 120) | 0xFF000000 | 0x030303);

        press(main, "Capture");
        // Capture appends a second frame, fetched asynchronously, hence the wait.
        idleUntil(() -> main.frames.size() == 2, 10000);
        camera.stop();
        press(main, "Capture");
        // With the camera stopped, a capture must fail with a toast and leave the frame count at
        // two.
        idleUntil(() -> "Could not get a frame from the camera!".equals(toast()), 10000);
        assertEquals(2, main.frames.size());
        // Cleared so the next call to session starts a new camera rather than reuse the stopped
        // one.
        camera = null;
    }

    @Test
    public void markerGridAndAimPointFollowTheirSettings() throws Exception {
        // Markers hidden, grid opaque and grid lines every 4 units.
        prefs().edit().putBoolean(context().getString(R.string.pref_marker_display), false)
                .putBoolean(context().getString(R.string.pref_grid_transparency), false)
                .putFloat(context().getString(R.string.pref_grid_spacing), 4f).commit();
        MainActivity main = session();
        squareTarget(main);
        tap(main, 330, 330);
        assertEquals(1, main.markers.size());
        // With markers hidden the tapped spot stays white, though the tap still records a marker.
        assertEquals(Color.WHITE, shown(main, 330, 330) | 0x030303);
        // grid lines every 4" over the target: x = 100, 200, 300, 400 px; green by default
        assertEquals(Color.GREEN, shown(main, 200, 75));
        assertEquals(Color.GREEN, shown(main, 250, 150));
        // the aim point at the centre, green by default
        assertEquals(Color.GREEN, shown(main, 252, 200));
        // Grid off and aim point colour 1; MainActivity rereads these only when told the settings
        // screen returned, hence the direct onActivityResult call.
        prefs().edit().putBoolean(context().getString(R.string.pref_grid_display), false)
                .putInt(context().getString(R.string.pref_scope_aimpoint_color), 1).commit();
        main.onActivityResult(MainActivity.REQUEST_SETTINGS, Activity.RESULT_OK, null);
        assertEquals(Color.WHITE, shown(main, 200, 75) | 0x030303);
        assertEquals(Color.RED, shown(main, 252, 200));
    }

    @Test
    public void sightInScopeOpensTargetSetupWhoseResultIsKept() throws Exception {
        // A sight-in-scope session opens target setup as soon as it starts; with no target set,
        // UpperLeftX is -1 and ImageData carries the first frame's bytes.
        MainActivity main = session(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("isSightInScope", true));
        ShadowActivity.IntentForResult setup = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(TargetActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(-1, setup.intent.getIntExtra("UpperLeftX", 0));
        assertFalse(setup.intent.getBooleanExtra("GameMode", false));
        assertArrayEquals(main.frames.get(0), setup.intent.getByteArrayExtra("ImageData"));

        TargetActivity target = start(TargetActivity.class, setup.intent);
        ((EditText) target.findViewById(R.id.TargetWidth)).setText("18");
        // Width 18 is entered before Done so the returned target can be checked for it.
        target.onDoneClick(null);
        // Hands TargetActivity's own result code and intent to the session, as the system would on
        // return.
        shadowOf(main).receiveResult(setup.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        // The returned upper-left x is expected at a third of the frame width and the width at
        // index 10.
        assertEquals(main.frame.getWidth() / 3f, main.target[0], 1e-3);
        assertEquals(18f, main.target[10], 1e-6);
        // Once a target is set up, the info bar prompts for a shot.
        assertEquals("Tap the image to mark a shot", text(main, R.id.InfoBar));

        press(main, "Target Setup");
        Intent again = shadowOf(main).getNextStartedActivityForResult().intent;
        // Reopening sends the stored corner back truncated to int, along with the stored width.
        assertEquals((int) (main.frame.getWidth() / 3f), again.getIntExtra("UpperLeftX", 0));
        assertEquals(18f, again.getFloatExtra("TargetWidth", 0), 1e-6);
    }

    @Test
    public void targetSetupHoldsCornersApartAndClampsItsFields() throws Exception {
        MainActivity main = session();
        main.onTargetSetupClick(null);
        TargetActivity target = start(TargetActivity.class, shadowOf(main).getNextStartedActivityForResult().intent);
        ImageView image = target.findViewById(R.id.Target);
        // Selects the upper-left corner so the drag below moves it.
        target.onUpperLeftClick(null);
        long now = SystemClock.uptimeMillis();
        image.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // Dragging far past the right edge must stop the corner 20 px left of the upper-right
        // corner, with its y expected at a quarter of the bitmap height.
        image.dispatchTouchEvent(MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_MOVE, 5000, 10, 0));
        assertEquals(target.upperRightX - 20, target.upperLeftX, 1e-3);
        assertEquals(target.targetBitmap.getHeight() / 4f, target.upperLeftY, 1e-3);

        EditText width = target.findViewById(R.id.TargetWidth);
        width.setText("500");
        // Widths are clamped to the range 1 to 120: 500 becomes 120 and 0 becomes 1.
        assertEquals(120f, target.targetWidth, 1e-6);
        width.setText("0");
        assertEquals(1f, target.targetWidth, 1e-6);
        EditText distance = target.findViewById(R.id.TargetDistance);
        distance.setText("10");
        // A distance of 10 is raised to the minimum of 25.
        assertEquals(25, target.targetDistance);
        distance.setText("2990");
        // Incrementing from 2990 stops at 3000, in both the field text and the stored value.
        target.onDistanceIncrement(null);
        assertEquals("3000", distance.getText().toString());
        assertEquals(3000, target.targetDistance);
    }

    /**
     * java.util.Timer names its thread "Timer-" plus a number; comparing the set before and after
     * creating the activity isolates the timer it starts.
     */
    static Set<Thread> timerThreads() {
        Set<Thread> timers = new HashSet<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) if (thread.getName().startsWith("Timer-")) timers.add(thread);
        return timers;
    }

    @Test
    public void targetSetupKeepsItsScaleAndPagesAndStopsItsTimerWhenClosed() throws Exception {
        MainActivity main = session();
        main.onTargetSetupClick(null);
        Set<Thread> before = timerThreads();
        // The controller is kept so the test can later drive pause, stop and destroy itself.
        ActivityController<TargetActivity> controller = Robolectric.buildActivity(TargetActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        TargetActivity target = controller.get();
        Set<Thread> timers = timerThreads();
        timers.removeAll(before);
        assertEquals(1, timers.size());

        ImageView image = target.findViewById(R.id.Target);
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        assertEquals(0.75f, values[Matrix.MSCALE_X], 1e-6);
        // Shrinking the view by 40 px must not change the 0.75 scale set when the picture was
        // first shown.
        image.layout(image.getLeft(), image.getTop(), image.getRight(), image.getBottom() - 40);
        image.getImageMatrix().getValues(values);
        assertEquals(0.75f, values[Matrix.MSCALE_X], 1e-6);

        // Stepping through all three Continue pages and then pressing Back must leave the second
        // page's continue button enabled.
        target.onContinueClick(null);
        target.onContinueClick1(null);
        target.onContinueClick2(null);
        target.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(target.findViewById(R.id.continue_btn_2).isEnabled());

        // Destroying the activity must end its timer thread within five seconds.
        controller.pause().stop().destroy();
        Thread timer = timers.iterator().next();
        idleUntil(() -> !timer.isAlive(), 5000);
    }

    @Test
    public void scopeSetupGetsTheLastShotsOffsetFromTheAimPoint() throws Exception {
        MainActivity main = session();
        main.onScopeSetupClick(null);
        // With no markers yet, the last shot offset is sent as -9999.
        assertEquals(-9999f, shadowOf(main).getNextStartedActivityForResult().intent.getFloatExtra("XLastMarkerMOA", 0), 1e-6);
        squareTarget(main);
        tap(main, 275, 175);
        // The tapped marker is replaced by one exactly at (275, 175) so rounding in tap cannot
        // shift the offset.
        main.markers.set(0, new MainActivity.Marker(275, 175, 1));
        main.onScopeSetupClick(null);
        Intent scope = shadowOf(main).getNextStartedActivityForResult().intent;
        // The shot is 25 px, which is 1", right of and above the centre (250, 200), so the offsets
        // are 1 and -1; the readout turns each unit into 4 clicks in the opposite direction, LEFT
        // and DOWN.
        assertEquals(1f, scope.getFloatExtra("XLastMarkerMOA", 0), 1e-3);
        assertEquals(-1f, scope.getFloatExtra("YLastMarkerMOA", 0), 1e-3);
        assertEquals("4 clicks LEFT, 4 clicks DOWN", text(start(ScopeActivity.class, scope), R.id.LastShotText));
        assertEquals("Shot 1: 4 clicks LEFT, 4 clicks DOWN", text(main, R.id.InfoBar));

        // An aim point 1" right of the centre (TargetActivity's rectified pixels), at 200 yards.
        main.target[8] = main.rectifiedPixelsPerUnit();
        main.targetInts[1] = 200;
        main.onScopeSetupClick(null);
        scope = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(0f, scope.getFloatExtra("XLastMarkerMOA", 9), 1e-3);
        assertEquals(-0.5f, scope.getFloatExtra("YLastMarkerMOA", 0), 1e-3);

        main.onTargetGridClick(null);
        // The grid screen receives the session's Features value, 1024, unchanged as TargetUnits.
        assertEquals(1024, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("TargetUnits", 0));
        main.onMarkersClick(null);
        assertEquals(MarkersActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void lastShotIsSpokenWhenAskedAndAFailingSpeechEngineIsNoted() throws Exception {
        // Turns speaking the last shot on.
        prefs().edit().putBoolean(context().getString(R.string.pref_scope_say), true).commit();
        MainActivity main = session();
        squareTarget(main);
        tap(main, 275, 175);
        ShadowTextToSpeech speech = shadowOf(main.speech);
        // The tap must speak exactly the text lastShotReadout builds.
        assertEquals(main.lastShotReadout(), speech.getLastSpokenText());
        // A speech engine reporting an init error must leave the ttscrash preference set.
        speech.getOnInitListener().onInit(TextToSpeech.ERROR);
        assertTrue(prefs().getBoolean(context().getString(R.string.ttscrash), false));
    }

    @Test
    public void groupMeasureWarnsThenMeasuresTheShotsAndKeepsTheNotes() throws Exception {
        MainActivity main = session();
        press(main, "Group Measure");
        // With no markers the screen warns instead of opening group measurement.
        assertEquals("There are no markers to measure!", toast());
        tap(main, 250, 200);
        tap(main, 275, 200);
        press(main, "Group Measure");
        // With markers but no target, a different warning appears.
        assertEquals("You must do target setup first!", toast());
        squareTarget(main);
        press(main, "Group Measure");
        ShadowActivity.IntentForResult measure = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(GroupMeasureActivity.class.getName(), measure.intent.getComponent().getClassName());
        assertEquals(2, ((ArrayList<?>) measure.intent.getSerializableExtra("Markers")).size());
        assertEquals(1, measure.intent.getIntExtra("CurrentGroup", 0));
        // ScopeUnits here differs from the Features value the session was given.
        assertEquals(1026, measure.intent.getIntExtra("ScopeUnits", 0));
        assertEquals("calm", measure.intent.getStringExtra("Notes"));
        assertEquals(400, measure.intent.getIntExtra("LowerRightX", 0));

        GroupMeasureActivity group = start(GroupMeasureActivity.class, measure.intent);
        assertEquals("2", text(group, R.id.ShotCount));
        // The two shots are 25 px apart on a 25 px-per-inch target, so the group is 1" wide.
        assertEquals("1.000", text(group, R.id.GroupWidth));
        shadowOf(main).receiveResult(measure.intent, Activity.RESULT_OK, new Intent().putExtra("Notes", "gusty"));
        // The notes returned from group measurement replace the session's notes.
        assertEquals("gusty", main.notes);
    }

    @Test
    public void groupMeasureComputesTheFiguresOfAKnownGroupAndExportsThem() throws Exception {
        ArrayList<MainActivity.Marker> shots = new ArrayList<>();
        // On a 720 px, 12" target (60 px per inch) these four group-2 shots form a 60 px square,
        // 1" on a side, centred at (330, 330); the group-1 shot far away is left out of the group.
        int[][] points = {{300, 300}, {360, 300}, {300, 360}, {360, 360}};
        for (int[] p : points) shots.add(new MainActivity.Marker(p[0], p[1], 2));
        shots.add(new MainActivity.Marker(700, 700, 1));
        Intent intent = new Intent(context(), GroupMeasureActivity.class).putExtra("Markers", shots)
                .putExtra("CurrentGroup", 2).putExtra("ScopeUnits", 1026).putExtra("Notes", "")
                .putExtra("UpperLeftX", 0).putExtra("UpperLeftY", 0).putExtra("UpperRightX", 720).putExtra("UpperRightY", 0)
                .putExtra("LowerLeftX", 0).putExtra("LowerLeftY", 720).putExtra("LowerRightX", 720).putExtra("LowerRightY", 720)
                .putExtra("TargetWidth", 12f).putExtra("TargetHeight", 12f).putExtra("ImageData", jpeg(720, 720, Color.WHITE));
        GroupMeasureActivity group = start(GroupMeasureActivity.class, intent);
        assertEquals("4", text(group, R.id.ShotCount));
        assertEquals("1.000", text(group, R.id.GroupWidth));
        assertEquals("1.000", text(group, R.id.GroupHeightM));
        // Each shot is 30√2 px, 0.707", from the group centre, and the diagonals give the 1.414"
        // extreme spread.
        assertEquals("0.707", text(group, R.id.MeanRadius));
        assertEquals("0.590", text(group, R.id.CEP));
        assertEquals("1.414", text(group, R.id.ExtremeSpread));
        // The group centre is 30 px, 0.5", left of and above the target centre (360, 360), so the
        // turrets read 2 clicks RIGHT and 2 clicks DOWN, 4 clicks per unit.
        assertEquals("-0.500", text(group, R.id.HorizontalOffset));
        assertEquals("2 clicks RIGHT", text(group, R.id.HorizontalTurret));
        assertEquals("2 clicks DOWN", text(group, R.id.VerticalTurret));
        click(group, R.id.Radio_MIL);
        click(group, R.id.Radio_CM);
        // In centimetres the 1" width is 2.540.
        assertEquals("2.540", text(group, R.id.GroupWidth));
        // Unlike 1026, a ScopeUnits value of 1024 gives a MIL header.
        GroupMeasureActivity mil = start(GroupMeasureActivity.class, new Intent(intent).putExtra("ScopeUnits", 1024));
        assertEquals("MIL", text(mil, R.id.ScopeHeader));

        press(group, "Save");
        ShadowActivity.IntentForResult notes = shadowOf(group).getNextStartedActivityForResult();
        assertEquals(GroupMeasureNotesActivity.class.getName(), notes.intent.getComponent().getClassName());
        // Save asks for notes first; the image is only exported after they come back.
        shadowOf(group).receiveResult(notes.intent, Activity.RESULT_OK, new Intent().putExtra("Notes", "tight"));
        File[] exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BullseyeCamera").listFiles();
        assertEquals(1, exported.length);
        Bitmap picture = BitmapFactory.decodeFile(exported[0].getPath());
        // The exported picture keeps the target's 720 px height and is 280 px wider than it.
        assertEquals(720 + 280, picture.getWidth());
        assertEquals(720, picture.getHeight());
        assertEquals("Image saved to your photo library", toast());
    }

    @Test
    public void savedSessionIsListedAndLoadsBack() throws Exception {
        MainActivity main = session();
        press(main, "Capture");
        idleUntil(() -> main.frames.size() == 2, 10000);
        // A second frame, a target and a marker are set up so loading can be checked for all
        // three.
        squareTarget(main);
        tap(main, 250, 200);
        press(main, "Save Session");
        assertEquals("Session saved", toast());
        String id = main.sessionId;
        assertTrue(prefs().getString(context().getString(R.string.pref_sessions), "").contains(id));
        press(main, "Save Session");
        // Saving again must not add a second entry to the comma-separated session list.
        assertEquals(1, prefs().getString(context().getString(R.string.pref_sessions), "").split(",").length);

        LoadSessionActivity list = start(LoadSessionActivity.class);
        androidx.recyclerview.widget.RecyclerView sessions = list.findViewById(R.id.list);
        // The list fills asynchronously, so the test waits for its first row.
        idleUntil(() -> sessions.getAdapter() != null && sessions.getChildCount() > 0, 10000);
        android.view.View row = sessions.getChildAt(0);
        assertEquals("Evening", ((android.widget.TextView) row.findViewById(R.id.Name)).getText().toString());
        assertEquals("calm", ((android.widget.TextView) row.findViewById(R.id.Notes)).getText().toString());
        assertNotNull(((ImageView) row.findViewById(R.id.Thumbnail)).getDrawable());
        row.findViewById(R.id.Load).performClick();
        Intent load = shadowOf(list).getNextStartedActivity();
        assertEquals(id, load.getStringExtra("SessionID"));
        // Load sends the session id and Features 1029, not the value the session was created with.
        assertEquals(1029, load.getIntExtra("Features", 0));

        ImportTargetActivity.actionPending = true;
        MainActivity loaded = start(MainActivity.class, load);
        // Loading a saved session also clears the pending import flag.
        assertFalse(ImportTargetActivity.actionPending);
        assertEquals(2, loaded.frames.size());
        // The second frame's bytes must come back unchanged.
        assertArrayEquals(main.frames.get(1), loaded.frames.get(1));
        assertEquals(1, loaded.markers.size());
        assertEquals(main.markers.get(0).left, loaded.markers.get(0).left);
        assertArrayEquals(main.target, loaded.target, 1e-6f);
        assertEquals("Evening", loaded.sessionName);
        assertNotNull(((ImageView) loaded.findViewById(R.id.MyImage)).getDrawable());
    }

    @Test
    public void anAfternoonSessionIsListedWithItsAfternoonTime() throws Exception {
        // A time zone where the clock reads between 3 and 4 in the afternoon.
        int utcHour = java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC).getHour();
        // Hours to add to UTC for a clock at 15:xx; at 20:00 UTC, (15 - 20 + 24) % 24 = 19, which
        // is over 12 and so becomes -5, giving GMT-05:00.
        int offset = (15 - utcHour + 24) % 24;
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone(String.format(Locale.US, "GMT%+03d:00", offset > 12 ? offset - 24 : offset)));
        try {
            MainActivity main = session();
            press(main, "Save Session");
            LoadSessionActivity list = start(LoadSessionActivity.class);
            androidx.recyclerview.widget.RecyclerView sessions = list.findViewById(R.id.list);
            idleUntil(() -> sessions.getAdapter() != null && sessions.getChildCount() > 0, 10000);
            String shown = ((android.widget.TextView) sessions.getChildAt(0).findViewById(R.id.Timestamp)).getText().toString();
            // The hour may be 3 or 4 in case it rolls over during the test, and \W accepts any
            // non-word character before PM, not only a plain space.
            assertTrue(shown, shown.matches(".* [34]:\\d\\d\\WPM"));
        } finally {
            // Restored in finally so later tests run in the original time zone even if this one
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void importedPictureIsSetUpAtItsOwnSize() throws Exception {
        // With Features 1078 the session starts by importing a picture instead of using the
        // camera.
        MainActivity main = start(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("Features", 1078));
        ShadowActivity.IntentForResult importing = shadowOf(main).getNextStartedActivityForResult();
        ImportTargetActivity picker = start(ImportTargetActivity.class, importing.intent);
        ShadowActivity.IntentForResult pick = shadowOf(picker).getNextStartedActivityForResult();
        // The picker asks for any image through ACTION_GET_CONTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        File picture = folder.newFile("target.jpg");
        Files.write(picture.toPath(), jpeg(500, 400, Color.YELLOW));
        shadowOf(picker).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // Picking a picture sets the pending flag and returns OK.
        assertTrue(ImportTargetActivity.actionPending);
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        shadowOf(main).receiveResult(importing.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        // The imported frame keeps the picture's own 500 px width rather than being scaled to the
        // screen.
        assertEquals(500, main.frame.getWidth());
        assertEquals(TargetActivity.class.getName(), shadowOf(main).getNextStartedActivityForResult().intent.getComponent().getClassName());
        // Saved, then loaded after a restart (no flag set): target setup keeps the picture's size.
        press(main, "Save Session");
        // Cleared to behave like a fresh start of the app, where no import is pending.
        ImportTargetActivity.actionPending = false;
        MainActivity loaded = start(MainActivity.class, new Intent(context(), MainActivity.class)
                .putExtra("Features", 1029).putExtra("SessionID", main.sessionId));
        loaded.onTargetSetupClick(null);
        TargetActivity setup = start(TargetActivity.class, shadowOf(loaded).getNextStartedActivityForResult().intent);
        // The reloaded session's target setup still receives the 500 px picture.
        assertEquals(500, setup.targetBitmap.getWidth());

        MainActivity cancelled = start(MainActivity.class, new Intent(context(), MainActivity.class).putExtra("Features", 1078));
        Intent again = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        ImportTargetActivity nothing = start(ImportTargetActivity.class, again);
        // Cancelling the picker returns a cancelled result with no data.
        shadowOf(nothing).receiveResult(shadowOf(nothing).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        shadowOf(cancelled).receiveResult(again, shadowOf(nothing).getResultCode(), shadowOf(nothing).getResultIntent());
        // A cancelled import must finish the session and go back to the menu.
        assertTrue(cancelled.isFinishing());
        next(cancelled, MenuActivity.class);
    }
}
