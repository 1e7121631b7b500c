/*
 * Covers three screens: HelpActivity, the tutorial IntroductionScreenActivity and HelpDemoScreen.
 * HelpActivity shows camera help pages chosen by the Prefix extra and pans and zooms its image by
 * touch; the tutorial leads to HelpDemoScreen. A page is recognised by comparing the centre pixel
 * of the shown bitmap with the decoded resource. The touch checks build raw MotionEvents and read
 * the scale and translation HelpActivity keeps in its matrices field. The tutorial checks also use
 * BaseActivity.difficultyPending, a static flag the tutorial clears when it reads it.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The camera help, the tutorial and the demo screen. */
public class HelpScreensTest extends AppTest {
    /** True when the view shows the drawable resource (the placeholders differ in colour). */
    boolean shows(ImageView view, int drawable) {
        // Expects a BitmapDrawable; any other drawable throws ClassCastException and fails the
        // test.
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        Bitmap expected = BitmapFactory.decodeResource(context().getResources(), drawable);
        // Only the centre pixel is compared, so two resources with the same colour there would
        // match.
        return shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)
                == expected.getPixel(expected.getWidth() / 2, expected.getHeight() / 2);
    }

    HelpActivity help(String prefix) {
        return start(HelpActivity.class, new Intent(context(), HelpActivity.class).putExtra("Prefix", prefix));
    }

    @Test
    public void eachCameraPrefixShowsItsLabelAndPages() {
        // Each row is prefix, expected label, first page and second page. A null prefix, as with
        // no extra at all, gives the plain label.
        Object[][] cameras = {{null, "SME-BULLSEYE", R.drawable.si1, R.drawable.si2},
                {"BULLSEYE-LR", "SME-BULLSEYE-LR", R.drawable.lr1, R.drawable.lr2},
                {"TGTCAM-LR", "SME-TGTCAM-LR", R.drawable.tgtlr, R.drawable.tgtlr1}};
        for (Object[] camera : cameras) {
            HelpActivity help = help((String) camera[0]);
            ImageView image = help.findViewById(R.id.MyImage);
            assertEquals(camera[1], text(help, R.id.camerasettinghelp));
            assertTrue(shows(image, (Integer) camera[2]));
            press(help, "Next");
            assertTrue(shows(image, (Integer) camera[3]));
            // On a two-page camera, Next is disabled on the last page and Last goes back to the
            // first page.
            assertFalse(help.findViewById(R.id.Button_Next).isEnabled());
            press(help, "Last");
            assertTrue(shows(image, (Integer) camera[2]));
        }
        // A single-page camera hides Next altogether, and Done finishes the screen.
        HelpActivity single = help("TGTCAM-SI");
        assertEquals("SME-TGTCAM", text(single, R.id.camerasettinghelp));
        assertTrue(shows(single.findViewById(R.id.MyImage), R.drawable.tgtsr));
        assertEquals(View.INVISIBLE, single.findViewById(R.id.Button_Next).getVisibility());
        press(single, "Done");
        assertTrue(single.isFinishing());
    }

    @Test
    public void turningTheDeviceKeepsTheHelpPage() {
        ActivityController<HelpActivity> controller = Robolectric.buildActivity(HelpActivity.class,
                new Intent(context(), HelpActivity.class).putExtra("Prefix", "BULLSEYE-LR")).setup();
        started.add(controller);
        press(controller.get(), "Next");
        // Builds a landscape configuration by swapping width and height in dp. The new height is
        // read from the original configuration because turned's width has already been
        // overwritten.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.screenWidthDp = turned.screenHeightDp;
        turned.screenHeightDp = controller.get().getResources().getConfiguration().screenWidthDp;
        // The activity is recreated, so the second image shows again only if the page number
        // survives the restart.
        controller.configurationChange(turned);
        assertTrue(shows(controller.get().findViewById(R.id.MyImage), R.drawable.lr2));
    }

    static void touch(View view, MotionEvent event) {
        view.dispatchTouchEvent(event);
        // The events come from MotionEvent's pool, so each one is returned after dispatch.
        event.recycle();
    }

    static MotionEvent one(int action, float x, float y) {
        // Down time and event time are the same; the last argument is the meta state.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    static MotionEvent twoFingers(int action, float x0, float y0, float x1, float y1) {
        MotionEvent.PointerProperties[] properties = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        properties[1].id = 1;
        MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
        coords[0].x = x0;
        coords[0].y = y0;
        coords[1].x = x1;
        coords[1].y = y1;
        // Pointer 0 keeps the default id 0 and pointer 1 gets id 1. The remaining arguments set
        // meta and button state to 0, both precisions to 1, and device, edge flags, source and
        // flags to 0.
        return MotionEvent.obtain(0, 0, action, 2, properties, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void dragAndPinchMoveAndZoomWithinTheLimits() {
        HelpActivity help = help(null);
        ImageView image = help.findViewById(R.id.MyImage);
        // A second finger going down reports ACTION_POINTER_DOWN with pointer index 1 packed into
        // the action's index bits.
        int second = MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
        touch(image, one(MotionEvent.ACTION_DOWN, 100, 100));
        touch(image, twoFingers(second, 100, 100, 120, 100));
        // Fingers 20 px apart spread to 300 px, a factor of 15, yet the scale reads 6, so zoom
        // stops at 6.
        touch(image, twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 400, 100));
        assertEquals(6f, help.matrices.scaleX, 1e-4);
        touch(image, twoFingers(MotionEvent.ACTION_POINTER_UP, 100, 100, 400, 100));
        touch(image, one(MotionEvent.ACTION_UP, 100, 100));

        float[] before = new float[9];
        help.matrices.baseMatrix.getValues(before);
        touch(image, one(MotionEvent.ACTION_DOWN, 100, 100));
        // A drag of (30, 10) moves the x translation by 30.
        touch(image, one(MotionEvent.ACTION_MOVE, 130, 110));
        float[] after = new float[9];
        help.matrices.baseMatrix.getValues(after);
        assertEquals(before[Matrix.MTRANS_X] + 30, after[Matrix.MTRANS_X], 1e-3);
        // A huge drag is held at a translation of (0, 0) rather than following the finger.
        touch(image, one(MotionEvent.ACTION_MOVE, 100000, 100000));
        help.matrices.baseMatrix.getValues(after);
        assertEquals(0f, after[Matrix.MTRANS_X], 1e-3);
        assertEquals(0f, after[Matrix.MTRANS_Y], 1e-3);
        touch(image, one(MotionEvent.ACTION_UP, 100000, 100000));

        touch(image, one(MotionEvent.ACTION_DOWN, 100, 100));
        touch(image, twoFingers(second, 100, 100, 400, 100));
        // Pinching from 300 px to 20 px would shrink the image; the scale stops at 1.
        touch(image, twoFingers(MotionEvent.ACTION_MOVE, 100, 100, 120, 100));
        assertEquals(1f, help.matrices.scaleX, 1e-4);
    }

    @Test
    public void tutorialWalksItsSevenPagesThenShowsTheDemo() {
        IntroductionScreenActivity intro = start(IntroductionScreenActivity.class);
        ImageView image = intro.findViewById(R.id.images);
        assertEquals(View.INVISIBLE, intro.findViewById(R.id.left_button).getVisibility());
        // Six Next presses from the first of seven pages reach the last page, the record page.
        for (int page = 1; page < 7; page++) press(intro, "Next");
        assertTrue(shows(image, R.drawable.tutorial_record));
        press(intro, "Previous");
        assertTrue(shows(image, R.drawable.tutorial_undo));
        press(intro, "Next");
        // Next on the last page leaves the tutorial and starts the demo, carrying the Features
        // extra.
        press(intro, "Next");
        Intent demo = org.robolectric.Shadows.shadowOf(intro).getNextStartedActivity();
        assertEquals(HelpDemoScreen.class.getName(), demo.getComponent().getClassName());
        assertEquals(1028, demo.getIntExtra("Features", 0));

        IntroductionScreenActivity skipped = start(IntroductionScreenActivity.class);
        // Skip goes straight to the demo, and Close goes to the settings screen.
        press(skipped, "Skip");
        next(skipped, HelpDemoScreen.class);
        IntroductionScreenActivity closed = start(IntroductionScreenActivity.class);
        press(closed, "Close");
        next(closed, MySettings.class);
    }

    @Test
    public void tutorialOpensOnItsLastPageAfterTheDemo() {
        // With this static flag set, the tutorial opens on its last page with Previous shown, and
        // it clears the flag.
        BaseActivity.difficultyPending = true;
        IntroductionScreenActivity intro = start(IntroductionScreenActivity.class);
        assertTrue(shows(intro.findViewById(R.id.images), R.drawable.tutorial_record));
        assertEquals(View.VISIBLE, intro.findViewById(R.id.left_button).getVisibility());
        assertFalse(BaseActivity.difficultyPending);
    }

    @Test
    public void demoShowsItsEightFramesAndAnswersItsButtons() {
        HelpDemoScreen demo = start(HelpDemoScreen.class);
        LinearLayout history = demo.findViewById(R.id.MyImageHistory);
        // The thumbnails arrive asynchronously, so the test waits up to 5 s for all eight.
        idleUntil(() -> history.getChildCount() == 8, 5000);
        // The thumbnails' index field counts from 1 while selectedIndex counts from 0. The last
        // thumbnail is therefore index 8 and selection 7.
        for (int i = 0; i < 8; i++) assertEquals(i + 1, ((HelpDemoScreen.HistoryThumb) history.getChildAt(i)).index);
        assertEquals(7, demo.selectedIndex);
        // The selected thumbnail has 2 px of left padding and the others have 0.
        assertEquals(2, history.getChildAt(7).getPaddingLeft());

        history.getChildAt(2).performClick();
        idle();
        assertEquals(2, demo.selectedIndex);
        assertEquals(2, history.getChildAt(2).getPaddingLeft());
        assertEquals(0, history.getChildAt(7).getPaddingLeft());
        // Picking the third thumbnail shows a two-frame AnimationDrawable in the main image.
        assertEquals(2, ((AnimationDrawable) ((ImageView) demo.findViewById(R.id.MyImage)).getDrawable()).getNumberOfFrames());

        press(demo, "Record");
        assertEquals("You are in Demo mode", toast());
        // The handlers are called directly with a null view, which they accept.
        demo.onGroupMeasureClick(null);
        assertEquals("There are no markers to measure!", toast());
        demo.onCloseButton(null);
        next(demo, IntroductionScreenActivity.class);
    }
}
