/*
 * Drives LegacyCamDoneActivity and GameSelectActivity under Robolectric against a CameraStandIn
 * that serves coloured JPEG frames. The aiming tests build their intent with aim, check the shown
 * frames through centre and near, then check the intents that Done and Close start. The
 * lost-camera test stops the camera before the screen starts and follows the hand-off to the
 * picker and its difficulty result; the picker test checks a tile and the extras passed on.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

import standins.CameraStandIn;

/** The aiming screen against the camera stand-in, and the game picker around it. */
public class CameraTest extends AppTest {
    /**
     * A new folder per test holds the frames the camera serves; JUnit deletes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Sets every extra the aiming screen forwards, each with a distinct value so it can be found
     * on the started intent; twoPlayer chooses which path Done takes.
     */
    Intent aim(boolean twoPlayer) {
        return new Intent(context(), LegacyCamDoneActivity.class).putExtra("Result", 1024).putExtra("SessionID", "id1")
                .putExtra("Name", "Morning").putExtra("Notes", "calm").putExtra("isSightInScope", true)
                .putExtra("isTwoPlayerMode", twoPlayer).putExtra("Game", 1033).putExtra("EasyMode", true);
    }

    /**
     * Reads the pixel in the middle of the shown bitmap, which jpeg leaves in the frame's main
     * colour, away from the dark corner square.
     */
    static int centre(LegacyCamDoneActivity aiming) {
        Bitmap shown = ((BitmapDrawable) ((ImageView) aiming.findViewById(R.id.MyImage)).getDrawable()).getBitmap();
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2);
    }

    /**
     * Each channel may differ by up to 39 to allow for JPEG compression and scaling; e.g. pure
     * blue decoded as (10, 5, 230) still counts.
     */
    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 40 && Math.abs(Color.green(color) - Color.green(expected)) < 40
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 40;
    }

    @Test
    public void aimingScreenShowsTheCamerasFramesScaledToTheScreen() throws Exception {
        startCamera(folder.newFolder(), jpeg(640, 360, Color.RED), jpeg(640, 360, Color.BLUE));
        LegacyCamDoneActivity aiming = start(LegacyCamDoneActivity.class, aim(false));
        ImageView image = aiming.findViewById(R.id.MyImage);
        // The frame shows as decoded until its copy scaled to the screen is ready.
        idleUntil(() -> image.getDrawable() != null
                && ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == aiming.screenWidth, 10000);
        // Width is checked inside the wait and height after it, so the shown bitmap must match
        // both screen dimensions, not the 640x360 frame as decoded.
        assertEquals(aiming.screenHeight, ((BitmapDrawable) image.getDrawable()).getBitmap().getHeight());
        assertFalse(aiming.progressDialog.isShowing());
        // It keeps polling: the camera's next frames follow.
        idleUntil(() -> near(centre(aiming), Color.BLUE), 10000);
        idleUntil(() -> near(centre(aiming), Color.RED), 10000);

        press(aiming, "Done");
        // Consumes the started intent; its extras are compared with those aim put in.
        Intent main = shadowOf(aiming).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1024, main.getIntExtra("Features", 0));
        assertEquals("id1", main.getStringExtra("SessionID"));
        assertEquals("Morning", main.getStringExtra("Name"));
        assertEquals("calm", main.getStringExtra("Notes"));
        assertTrue(main.getBooleanExtra("isSightInScope", false));
        // Polling must have stopped once Done is pressed, so no frame requests run after leaving.
        assertFalse(aiming.polling);
    }

    @Test
    public void twoPlayerDoneStartsTheGame() throws Exception {
        startCamera(folder.newFolder(), jpeg(320, 180, Color.GREEN));
        LegacyCamDoneActivity aiming = start(LegacyCamDoneActivity.class, aim(true));
        // Done is pressed without waiting for a frame, so the two-player hand-off must not depend
        // on one having arrived.
        press(aiming, "Done");
        Intent game = shadowOf(aiming).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), game.getComponent().getClassName());
        assertEquals(1031, game.getIntExtra("Result", 0));
        assertEquals(1033, game.getIntExtra("Game", 0));
        assertTrue(game.getBooleanExtra("EasyMode", false));
    }

    @Test
    public void closeReturnsToTheMenu() throws Exception {
        startCamera(folder.newFolder(), jpeg(320, 180, Color.GREEN));
        LegacyCamDoneActivity aiming = start(LegacyCamDoneActivity.class, aim(false));
        // Close must lead to the menu and stop polling, just as Done does.
        press(aiming, "Close");
        next(aiming, MenuActivity.class);
        assertFalse(aiming.polling);
    }

    @Test
    public void lostCameraSaysSoAndReturnsToThePickerWithTheGamePending() throws Exception {
        // Started with no frames only to get a port stored as the camera host; stopping it at once
        // leaves that host with nothing listening.
        startCamera(folder.newFolder());
        camera.stop();
        LegacyCamDoneActivity aiming = start(LegacyCamDoneActivity.class, aim(true));
        ShadowActivity shadow = shadowOf(aiming);
        // Waits up to 30 s of real time for the screen to give up and start another activity.
        idleUntil(() -> shadow.peekNextStartedActivity() != null, 30000);
        // The progress dialog still holds the error message after the hand-off, so it can be read
        // now.
        assertTrue(shadowOf(aiming.progressDialog).getMessage().toString().startsWith("Download Error"));
        GameSelectActivity picker = next(aiming, GameSelectActivity.class);
        ShadowActivity.IntentForResult difficulty = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(GameDifficultyActivity.class.getName(), difficulty.intent.getComponent().getClassName());
        // Answers the difficulty request; the game value 1033 set by aim must come out of the
        // picker unchanged.
        shadowOf(picker).receiveResult(difficulty.intent, Activity.RESULT_OK, new Intent().putExtra("EasyMode", false));
        assertEquals(1033, shadowOf(picker).getNextStartedActivity().getIntExtra("Game", 0));
    }

    @Test
    public void pickerListsTheGamesAndStartsTheChosenOne() {
        GameSelectActivity picker = start(GameSelectActivity.class);
        GridView list = picker.findViewById(R.id.GameList);
        // The picker offers 14 tiles; position 5 is checked for its name, note and thumbnail.
        assertEquals(14, list.getAdapter().getCount());
        android.view.View tile = list.getAdapter().getView(5, null, list);
        assertEquals("12\" Diamond Target (10 Shot Game)", ((TextView) tile.findViewById(R.id.Name)).getText().toString());
        assertEquals("by SME", ((TextView) tile.findViewById(R.id.Note)).getText().toString());
        assertNotNull(((ImageView) tile.findViewById(R.id.Thumbnail)).getDrawable());
        // A tile click first asks for a difficulty through a result request; the aiming screen
        // starts only after the answer comes back.
        tile.performClick();
        ShadowActivity.IntentForResult difficulty = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(GameDifficultyActivity.class.getName(), difficulty.intent.getComponent().getClassName());
        shadowOf(picker).receiveResult(difficulty.intent, Activity.RESULT_OK, new Intent().putExtra("EasyMode", true));
        Intent aiming = shadowOf(picker).getNextStartedActivity();
        assertEquals(LegacyCamDoneActivity.class.getName(), aiming.getComponent().getClassName());
        // The picker sets the Result and Game values of tile 5 and two-player mode itself, and
        // passes the chosen EasyMode on.
        assertEquals(1031, aiming.getIntExtra("Result", 0));
        assertEquals(1036, aiming.getIntExtra("Game", 0));
        assertTrue(aiming.getBooleanExtra("EasyMode", false));
        assertTrue(aiming.getBooleanExtra("isTwoPlayerMode", false));

        // Close is checked on a fresh picker and must lead back to the menu.
        GameSelectActivity closing = start(GameSelectActivity.class);
        press(closing, "Close");
        next(closing, MenuActivity.class);
    }
}
