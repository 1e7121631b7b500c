/*
 * Lets the user fit a four-corner outline over a target photo and place an aim point on it, then
 * returns the corners, aim offset, target size, distance, units and scope type as the activity
 * result. onCreate reads the starting values and JPEG-style image bytes from the launching intent,
 * seeds default corners when none are given, and wires the touch, layout and text listeners before
 * the first refreshTarget. Touches on the target view follow three paths: quick taps pick the
 * nearest handle, single-finger drags move the selected handle through moveCorner, and two-finger
 * gestures pan and zoom imageMatrix. refreshTarget rebuilds the overlay from a perspective mapping
 * between the corner outline and an upright rectangle. The handlers share the corner fields,
 * imageMatrix, scaleX/scaleY, touchMode and touchDownPoint, so gesture state set on one event is
 * read on the next.
 */
package com.teltezo.manager;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class TargetActivity extends BaseActivity {
    /**
     * Wizard pages; its displayed child index drives the page indicator radios, the previous
     * button and the tap hint.
     */
    ViewFlipper sightFlipper;
    Button previousButton;
    TextView bottomTapText;
    /**
     * Page indicator: updateRadioButtons checks radio n when page n-1 is shown.
     */
    RadioButton continueRadio1;
    RadioButton continueRadio2;
    RadioButton continueRadio3;
    RadioButton continueRadio4;
    // 1024 upper left, 1025 upper right, 1026 lower left, 1027 lower right, 1028 aim point
    int selectedCorner = 1024;
    // 1024 inches, 1025 centimeters
    int targetUnits = 1024;
    // 1024 yards, 1025 meters
    int distanceUnits = 1024;
    /**
     * Set from the "TargetDistance" extra (default 100) and then by targetDistanceWatcher, which
     * holds it within 25..3000.
     */
    int targetDistance;
    /**
     * Loaded from preferences in onCreate (default 1026), replaced by savePreference, and returned
     * as "m_iScopeType"; codes 1024 to 1029 match the six radios checked in onCreate.
     */
    int scopeType = 1026;
    /**
     * From the "GameMode" extra; when true refreshTarget draws hit shapes instead of the center
     * lines and reticle, and onCreate hides the aim point controls.
     */
    boolean gameMode = false;

    /**
     * Plain Euclidean distance, used by the tap hit test in the touch listener; it logs every
     * call.
     */
    private double getDistance(float x1, float y1, float x2, float y2) {
        Log.i("Distance", "getDistance: " + Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1)));
        return Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
    }

    /**
     * From the "GameType" extra; in game mode it picks which GameActivity shape list is drawn, and
     * -1 or any unlisted value draws none.
     */
    int targetType = -1;
    /**
     * Corner positions in targetBitmap pixels; -1 means no corner was supplied, and onCreate tests
     * only upperLeftX for that before seeding all four.
     */
    float upperLeftX = -1;
    float upperLeftY = -1;
    float upperRightX = -1;
    float upperRightY = -1;
    float lowerLeftX = -1;
    float lowerLeftY = -1;
    float lowerRightX = -1;
    float lowerRightY = -1;
    /**
     * Aim point as an offset from the middle of the upright rectangle in refreshTarget, in
     * rectangle pixels, not an image position; refreshTarget clamps it to half the rectangle's
     * width and height.
     */
    float aimX = 0;
    float aimY = 0;
    /**
     * Aim point mapped back onto the photo, in bitmap pixels; recomputed by every successful
     * refreshTarget and used for tap selection, the handle marker and centerOnCorner.
     */
    float reticleX = 0;
    float reticleY = 0;
    /**
     * Photo position of the rectangle's middle, recomputed by refreshTarget; moveCorner refuses
     * any point within 20 pixels of it.
     */
    float centerX = 0;
    float centerY = 0;
    /**
     * Mutable copy of targetBitmap that refreshTarget paints over; created lazily on the first
     * refresh and recycled by releaseBitmaps.
     */
    Bitmap overlayBitmap = null;
    Canvas overlayCanvas = null;
    /**
     * Physical target size in targetUnits, held within 1..120 by the watchers; only the
     * width-to-height ratio affects drawing.
     */
    float targetWidth = 12;
    float targetHeight = 12;
    /**
     * Decoded photo; it is never painted on, so each refresh starts from a clean copy of it.
     */
    Bitmap targetBitmap = null;
    /**
     * From the "isBackClicked" extra; when true the target view starts invisible and each
     * refreshTarget posts a jump to page 3.
     */
    boolean isBackClicked;
    /**
     * Reported as "isDoneClicked"; stays true unless the close button or back on the first page
     * ends the activity.
     */
    private boolean isDoneClicked = true;
    /**
     * From the "isMenuTargetClicked" extra; echoed in the result, and its negation sets
     * BaseActivity.difficultyPending when closing.
     */
    private boolean menuTargetClicked;

    /**
     * Runs hideUiTask every 250 ms from 250 ms after onCreate until onDestroy cancels it.
     */
    Timer uiTimer = new Timer();
    /**
     * TimerTask runs on the timer's thread, so the immersive call is posted to the UI thread;
     * below KitKat it does nothing.
     */
    TimerTask hideUiTask = new TimerTask() {
        @Override
        public void run() {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if(getWindow()!=null) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            MainActivity.setImmersive(getWindow());

                        }
                    });
                }
            }
        }
    };

    /**
     * Stretches the bitmap to exactly screenWidth by screenHeight, so the aspect ratio is not
     * kept; returns null if scaling throws.
     */
    private Bitmap scaleBitmap(Bitmap bitmap){
        Bitmap cb = null;
        try {

            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);
             cb= Bitmap.createScaledBitmap(bitmap, screenWidth, screenHeight, true);

        } catch (Exception e) {
            e.printStackTrace();
        }
    return cb;
    }


    /**
     * Moves one handle to (x, y) in bitmap pixels, keeping the outline usable. Corners are clamped
     * to the bitmap, kept at least 20 pixels from their neighbors on each axis, and then accepted
     * only if they stay on the proper side of the diagonal joining the two adjacent corners.
     * Example for the upper left with LL=(100,300), UR=(300,100): at (100,100) the product test
     * gives 0 > 40000, false, so the move is kept; at (250,250) it gives 22500 > 2500, true, so it
     * is dropped and the old corner stays.
     */
    private void moveCorner(int corner, float x, float y) {
        float dist = MainActivity.distanceBetween(x, y, centerX, centerY);
        // Any requested point within 20 pixels of the projected center returns before clamping or
        // redrawing, for the aim point as well.
        if (dist < 20) return;
        // The aim point is an offset that can be negative, so only real corners are held inside
        // the bitmap.
        if (corner != 1028) {
            if (x < 0) x = 0;
            if (x >= targetBitmap.getWidth()) x = targetBitmap.getWidth() - 1;
            if (y < 0) y = 0;
            if (y >= targetBitmap.getHeight()) y = targetBitmap.getHeight() - 1;
        }
        switch (corner) {
            // Each corner case first pushes x and y clear of its two neighbors by 20 pixels, then
            // applies the side-of-diagonal test; a rejected corner keeps its old value but the
            // redraw still runs.
            case 1024:
                if (x > upperRightX - 20) x = upperRightX - 20;
                if (x > lowerRightX - 20) x = lowerRightX - 20;
                if (y > lowerLeftY - 20) y = lowerLeftY - 20;
                if (y > lowerRightY - 20) y = lowerRightY - 20;
                if (!((lowerLeftX - x) * (upperRightY - y) > (lowerLeftY - y) * (upperRightX - x))) {
                    upperLeftX = x;
                    upperLeftY = y;
                }
                break;
            case 1025:
                if (x < upperLeftX + 20) x = upperLeftX + 20;
                if (x < lowerLeftX + 20) x = lowerLeftX + 20;
                if (y > lowerLeftY - 20) y = lowerLeftY - 20;
                if (y > lowerRightY - 20) y = lowerRightY - 20;
                if ((lowerRightX - x) * (upperLeftY - y) > (lowerRightY - y) * (upperLeftX - x)) {
                    upperRightX = x;
                    upperRightY = y;
                }
                break;
            case 1026:
                if (x > upperRightX - 20) x = upperRightX - 20;
                if (x > lowerRightX - 20) x = lowerRightX - 20;
                if (y < upperLeftY + 20) y = upperLeftY + 20;
                if (y < upperRightY + 20) y = upperRightY + 20;
                if (!((lowerRightX - x) * (upperLeftY - y) > (lowerRightY - y) * (upperLeftX - x))) {
                    lowerLeftX = x;
                    lowerLeftY = y;
                }
                break;
            case 1027:
                if (x < upperLeftX + 20) x = upperLeftX + 20;
                if (x < lowerLeftX + 20) x = lowerLeftX + 20;
                if (y < upperLeftY + 20) y = upperLeftY + 20;
                if (y < upperRightY + 20) y = upperRightY + 20;
                if ((lowerLeftX - x) * (upperRightY - y) > (lowerLeftY - y) * (upperRightX - x)) {
                    lowerRightX = x;
                    lowerRightY = y;
                }
                break;
            case 1028:
                aimX = x;
                aimY = y;
                break;
        }

        // Redraw first so reticleX/reticleY are current when centerOnCorner scrolls the view to
        // the moved point.
        refreshTarget();
        centerOnCorner(corner);
    }

    /**
     * Set in onCreate from the current orientation; fitImage picks its initial zoom from it.
     */
    boolean isPortrait = true;
    /**
     * Ignores which key it is given for scopeType itself: the value always becomes scopeType, is
     * stored under keyName, and the target is redrawn. apply writes asynchronously but updates the
     * in-memory preferences at once, so the log shows the new value.
     */
    private void savePreference(String keyName, int intValue) {
        scopeType=intValue;
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);
        if (sharedPref == null) {return;}
        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null) {return;}
        editor.putInt(keyName, intValue);
        editor.apply();
        refreshTarget();
        Log.i("Sharedpreference", "setInt: " + sharedPref.getInt(getString(R.string.pref_scope_type), 1026));

    }

    /**
     * Press time used to tell taps from drags in handleSingleTouch.
     */
    long lastTouchTime;
    /**
     * Single-pointer path. A press records the point and the selected handle's starting value and
     * enters mode 3 (pressed, not yet moved). Moving past a threshold switches to mode 1 and drags
     * the handle; releasing while still in mode 3 nudges it one pixel according to where the press
     * landed. Always reports the event as handled.
     */
    private boolean handleSingleTouch(MotionEvent event) {
        // Handle touch events here
        int action = event.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                lastTouchTime = System.currentTimeMillis();
                touchDownPoint.set(event.getX(), event.getY());
                savedCornerPoint = getCornerPoint(selectedCorner);
                touchMode=3;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // A release within 100 ms counts as a tap even if the move branch already switched
                // to dragging, so the nudge below still runs.
                if(System.currentTimeMillis() - lastTouchTime < 100){
                    touchMode = 3;
                }
                // A tap on the corner slider nudges the selected corner one pixel toward the tapped side
                if(touchMode==3) {
                    // Example with a 200x200 CornerSlider: the middle is (100,100) and the dead
                    // zone spans 85..115. A press at (160,110) gives horizontalMove 2 and no
                    // vertical move; 60 > 10 so deltaX = 1. A press at (105,40) gives verticalMove
                    // 1; 5 < 60 so deltaY = -1.
                    float touchDownX = touchDownPoint.x;
                    float touchDownY = touchDownPoint.y;
                    ImageView cornerSlider = findViewById(R.id.CornerSlider);
                    float sliderWidth = cornerSlider.getWidth();
                    float sliderHeight = cornerSlider.getHeight();
                    float centerX = sliderWidth / 2;
                    float centerY = sliderHeight / 2;

                    float deltaX = 0;
                    float deltaY = 0;
                    float moveArea = 15;

                    int horizontalMove = 0;
                    int verticalMove = 0;

                    // Horizontal movement
                    if (touchDownX > centerX + moveArea) horizontalMove = 2;
                    if (touchDownX < centerX - moveArea) horizontalMove = 1;

                    // Vertical movement
                    if (touchDownY > centerY + moveArea) verticalMove = 2;
                    if (touchDownY < centerY - moveArea) verticalMove = 1;

                    float horizontalDistance = Math.abs(centerX - touchDownX);
                    float verticalDistance = Math.abs(centerY - touchDownY);

                    // Only the dominant axis moves; a tie falls to the vertical branch, and a
                    // press inside the dead zone on that axis moves nothing.
                    if (horizontalDistance > verticalDistance) {
                        // Horizontal movement is greater
                        if (horizontalMove == 2) deltaX = 1; // Move right
                        else if (horizontalMove == 1) deltaX = -1; // Move left
                    } else {
                        if (verticalMove == 1) deltaY = -1; // Move up
                        else if (verticalMove == 2) deltaY = 1; // Move down
                    }

                    if (deltaX != 0 || deltaY != 0) {
                        // Offsets from the point saved at press time, so the nudge is one bitmap
                        // pixel, or one unit of the aim offset, with no division by zoom.
                        moveCorner(selectedCorner, savedCornerPoint.x + deltaX, savedCornerPoint.y + deltaY);
                    }

                }
                // Every release ends the gesture, so the next press starts clean.
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == 3) // Check if we're in touch mode 3
                {
                    // Within 100 ms of the press the finger must travel over 20 pixels to start a
                    // drag, afterwards over 10.
                    float duration = System.currentTimeMillis() - lastTouchTime; // Touch duration
                    float dist = MainActivity.distanceBetween(event.getX(), event.getY(), touchDownPoint.x, touchDownPoint.y);
                    // A fresh touch has to travel farther before it counts as a drag
                    if (duration < 100 ? !(dist > 20) : !(dist > 10)) {
                        return true;
                    }
                    touchMode = 1;
                }

                if (touchMode == 1) {
                    float deltaX = event.getX() - touchDownPoint.x;
                    float deltaY = event.getY() - touchDownPoint.y;
                    // Screen deltas are divided by zoom to get bitmap pixels: at scaleX 2 a 40
                    // pixel drag moves the handle 20. Measuring from savedCornerPoint avoids drift
                    // when moveCorner rejects or clamps a step.
                    moveCorner(selectedCorner, savedCornerPoint.x + deltaX / scaleX, savedCornerPoint.y + deltaY / scaleY);
                }

                break;

            }

        return true;
    }
    /**
     * Maps bitmap pixels to view pixels; only scale and translation are set on it. savedMatrix is
     * the snapshot each pan or pinch is applied to.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Zoom limits used by the pinch code; fitImage overwrites them from the screen-to-drawable
     * ratio.
     */
    float minScaleX = 1;
    float minScaleY = 1;
    float maxScaleX = 6;
    float maxScaleY = 6;
    /**
     * Gesture state shared by both touch handlers: 0 idle, 1 dragging or panning, 2 pinching, 3
     * pressed but not yet moved.
     */
    int touchMode = 0;
    PointF touchDownPoint = new PointF();
    PointF pinchCenter = new PointF();
    /**
     * Finger spacing the current pinch is measured against; reset whenever the pinch is rebased.
     */
    float pinchDistance = 1.0f;
    /**
     * Zoom copied from imageMatrix, used to turn screen distances into bitmap pixels and to size
     * margins in centerOnCorner.
     */
    float scaleX = 1;
    float scaleY = 1;
    /**
     * Stops fitImage from running again; the layout listener clears it so every layout change
     * refits.
     */
    boolean isFitted = false;
    /**
     * Handle position captured at press time; drags and nudges are applied relative to it.
     */
    PointF savedCornerPoint = new PointF();
    /**
     * Pan and pinch-zoom of the target view. Pan rebuilds the matrix from savedMatrix plus the
     * finger offset; pinch scales savedMatrix about the finger midpoint, then corrects the scale
     * into the min/max range and clamps translation. The result is pushed to the view on every
     * event.
     */
    private boolean handleMultiTouch(View view, MotionEvent event) {
        ImageView mImageView = (ImageView) view;
        float dx = 0;
        float dy = 0;
        float scale = 1;
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                savedMatrix.set(imageMatrix);
                touchDownPoint.set(event.getX(), event.getY());
                touchMode = 3;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 3;
                // A second finger starts a pinch only when the fingers are more than 10 pixels
                // apart; otherwise the gesture stays in mode 3.
                pinchDistance = MainActivity.pinchDistance(event);
                if (pinchDistance > 10f) {
                    savedMatrix.set(imageMatrix);
                    MainActivity.computeMidpoint(pinchCenter, event);
                    touchMode = 2;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;
            case MotionEvent.ACTION_MOVE:
                // Until the finger moves more than 20 pixels the view is only refreshed with the
                // unchanged matrix.
                if (touchMode == 3) {
                    float dist = MainActivity.distanceBetween(event.getX(), event.getY(), touchDownPoint.x, touchDownPoint.y);
                    if (dist > 20) {
                        touchMode = 1;
                    } else {
                        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
                        mImageView.setImageMatrix(imageMatrix);
                        return true;
                    }
                }
                if (touchMode == 1) {
                    imageMatrix.set(savedMatrix);
                    dx = event.getX() - touchDownPoint.x;
                    dy = event.getY() - touchDownPoint.y;
                    imageMatrix.postTranslate(dx, dy);
                    // Live clamping shifts touchDownPoint by any overshoot, so the image does not
                    // jump once the finger moves back.
                    clampMatrix(view, imageMatrix, true);
                } else if (touchMode == 2) {
                    float newDistance = MainActivity.pinchDistance(event);
                    if (newDistance != pinchDistance) {
                        // At a zoom limit, pushing further rebases the pinch on the current
                        // matrix, midpoint and spacing, so reversing direction responds at once.
                        // Only the X scale is checked.
                        if (newDistance > pinchDistance && maxScaleX == scaleX || newDistance < pinchDistance && minScaleX == scaleX) {
                            savedMatrix.set(imageMatrix);
                            MainActivity.computeMidpoint(pinchCenter, event);
                            pinchDistance = newDistance;
                        } else {
                            // Example: fingers move from 200 to 300 pixels apart, giving a factor
                            // of 1.5 about pinchCenter relative to the matrix at pinch start.
                            if (newDistance > 10f) {
                                imageMatrix.set(savedMatrix);
                                scale = newDistance / pinchDistance;
                                imageMatrix.postScale(scale, scale, pinchCenter.x, pinchCenter.y);
                            }
                            // Corrects overshoot: with a max of 6 and a computed scaleX of 7.5, s
                            // = 6 / 7.5 = 0.8 brings it back to 6. The correction scales about the
                            // origin, so clampMatrix then pulls the translation back into range.
                            float[] matrixValues = new float[9];
                            float s = 1;
                            imageMatrix.getValues(matrixValues);
                            scaleX = matrixValues[android.graphics.Matrix.MSCALE_X];
                            if (scaleX > maxScaleX) {
                                s = maxScaleX / scaleX;
                            } else {
                                if (scaleX < minScaleX) {
                                    s = minScaleX / scaleX;
                                }
                            }
                            scaleY = matrixValues[android.graphics.Matrix.MSCALE_Y];
                            float sy = 1;
                            if (scaleY > maxScaleY) {
                                sy = maxScaleY / scaleY;
                            } else {
                                if (scaleY < minScaleY) {
                                    sy = minScaleY / scaleY;
                                }
                            }
                            imageMatrix.postScale(s, sy);
                            imageMatrix.getValues(matrixValues);
                            // Read the corrected scale so later drags and margins use the final
                            // zoom.
                            scaleX = matrixValues[android.graphics.Matrix.MSCALE_X];
                            scaleY = matrixValues[android.graphics.Matrix.MSCALE_Y];
                            clampMatrix(view, imageMatrix, false);
                        }
                    }
                }
                break;
        }
        mImageView.setScaleType(ImageView.ScaleType.MATRIX);
        mImageView.setImageMatrix(imageMatrix);
        return true; // indicate event was handled
    }

    /**
     * Puts the bitmap in the target view and recycles the previously shown bitmap, except when it
     * is the new one or targetBitmap, which are still in use.
     */
    private void showTargetImage(Bitmap bitmap) {
        ImageView images = (ImageView) findViewById(R.id.Target);
        BitmapDrawable oldbmp = (BitmapDrawable) images.getDrawable();
        BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        images.setImageDrawable(drawable);
        if (oldbmp != null) {
            if (oldbmp.getBitmap() != bitmap && oldbmp.getBitmap() != targetBitmap) {
                oldbmp.getBitmap().recycle();
            }
        }
    }

    /**
     * Callers pass the flipper's page index, not a scope code; an index outside 0..3 leaves all
     * four unchecked.
     */
    private void updateRadioButtons(int scopeType) {

            continueRadio1.setChecked(scopeType == 0);
            continueRadio2.setChecked(scopeType == 1);
            continueRadio3.setChecked(scopeType == 2);
            continueRadio4.setChecked(scopeType == 3);
    }

    /**
     * Marks the matching handle button as selected, redraws so the marker moves, then scrolls that
     * point into view.
     */
    private void selectCorner(int corner) {
        selectedCorner = corner;
        findViewById(R.id.UpperLeft).setSelected(corner == 1024);
        findViewById(R.id.UpperRight).setSelected(corner == 1025);
        findViewById(R.id.AimPoint).setSelected(corner == 1028);
        findViewById(R.id.LowerLeft).setSelected(corner == 1026);
        findViewById(R.id.LowerRight).setSelected(corner == 1027);
        refreshTarget();
        centerOnCorner(corner);
    }


    /**
     * Used after moving forward, so the previous button is shown and the tap hint hidden without
     * checking the page.
     */
    private void updateNavigation(){

            previousButton.setVisibility(View.VISIBLE);
            bottomTapText.setVisibility(View.GONE);
            updateRadioButtons(sightFlipper.getDisplayedChild());


    }

    /**
     * Repaints the overlay. It maps the corner outline (src) onto an upright rectangle with the
     * target's aspect ratio centered in the bitmap (dst), then uses the inverse mapping to draw
     * straight reference lines from the rectangle back onto the photo. It needs a non-null
     * targetBitmap, which onCreate ensures before the first call.
     */
    private void refreshTarget() {
        // Created once and reused, so each call paints on the same bitmap and canvas.
        if (overlayBitmap == null) {
            overlayBitmap = targetBitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        if (overlayCanvas == null) {
            overlayCanvas = new Canvas(overlayBitmap);
        }

        int player2Color;
        Paint paint;
        Paint paint2;
        // Redrawing the clean photo erases everything from the previous refresh.
        overlayCanvas.drawBitmap(targetBitmap, 0, 0, null);
        float[] src = new float[8];
        float[] dst = new float[8];
        // Both arrays list upper left, upper right, lower left, lower right; setPolyToPoly pairs
        // points by index, so the orders must match.
        src[0] = upperLeftX;
        src[1] = upperLeftY;
        src[2] = upperRightX;
        src[3] = upperRightY;
        src[4] = lowerLeftX;
        src[5] = lowerLeftY;
        src[6] = lowerRightX;
        src[7] = lowerRightY;

        // The rectangle is as tall as the bitmap unless that makes it too wide. Example: a
        // 1000x600 bitmap with a 12x12 target gives 600x600 at 50 pixels per unit and dataLeft
        // 200; a 24x6 target would be 1200 wide, so it becomes 1000x250 with dataTop 175.
        float imageWidth, imageHeight;
        imageHeight = targetBitmap.getHeight();
        imageWidth = targetWidth / targetHeight * imageHeight;
        if(imageWidth>targetBitmap.getWidth()){
            imageWidth = targetBitmap.getWidth();
            imageHeight = targetHeight / targetWidth * imageWidth;
        }

        float multiplier = imageWidth / targetWidth;

        float dataLeft = (targetBitmap.getWidth() - imageWidth) / 2f;
        float dataTop = (targetBitmap.getHeight() - imageHeight) / 2f;
        float dataRight = dataLeft + imageWidth;
        float dataBottom = dataTop + imageHeight;
        dst[0] = dataLeft;
        dst[1] = dataTop;
        dst[2] = dataRight;
        dst[3] = dataTop;
        dst[4] = dataLeft;
        dst[5] = dataBottom;
        dst[6] = dataRight;
        dst[7] = dataBottom;

        Matrix matrix = new Matrix();
        // setPolyToPoly returns false when no mapping fits the four points; both directions are
        // needed, and when either fails the overlay view is not updated.
        boolean hasWarp = matrix.setPolyToPoly(src, 0, dst, 0, 4);
        if (!hasWarp) matrix = null;
        Matrix invMatrix = new Matrix();
        hasWarp = invMatrix.setPolyToPoly(dst, 0, src, 0, 4);
        if (!hasWarp) invMatrix = null;
        if (invMatrix != null && matrix != null) {
            // Keeps the aim offset inside the rectangle so the reticle cannot leave the target.
            if (aimX > imageWidth / 2f) {
                aimX = imageWidth / 2f;
            } else if (aimX < -imageWidth / 2f) {
                aimX = -imageWidth / 2f;
            }
            if (aimY > imageHeight / 2f) {
                aimY = imageHeight / 2f;
            } else if (aimY < -imageHeight / 2f) {
                aimY = -imageHeight / 2f;
            }

            // Ends of a vertical and a horizontal line through the aim point, lying on the
            // rectangle's edges, mapped back onto the photo. The mapping keeps lines straight, so
            // where they cross is the aim point on the photo; pts2 does the same through the
            // center.
            float[] pts = new float[8];
            pts[0] = dst[0] + (imageWidth / 2) + aimX;
            pts[1] = dst[1];
            pts[2] = dst[0] + (imageWidth / 2) + aimX;
            pts[3] = dst[1] + imageHeight;
            pts[4] = dst[0];
            pts[5] = dst[1] + (imageHeight / 2) + aimY;
            pts[6] = dst[0] + imageWidth;
            pts[7] = dst[1] + (imageHeight / 2) + aimY;
            invMatrix.mapPoints(pts);

            float[] pts2 = new float[8];
            pts2[0] = dst[0] + (imageWidth / 2);
            pts2[1] = dst[1];
            pts2[2] = dst[0] + (imageWidth / 2);
            pts2[3] = dst[1] + imageHeight;
            pts2[4] = dst[0];
            pts2[5] = dst[1] + (imageHeight / 2);
            pts2[6] = dst[0] + imageWidth;
            pts2[7] = dst[1] + (imageHeight / 2);
            invMatrix.mapPoints(pts2);

            // Line intersection by Cramer's rule on A·x + B·y = C. Example: (0,0)-(0,10) gives
            // A1=10, B1=0, C1=0; (-5,5)-(5,5) gives A2=0, B2=-10, C2=-50; delta=-100, so x=0 and
            // y=-500/-100=5. Parallel lines make delta 0 and the division gives an infinite or NaN
            // coordinate.
            float A1 = pts[3] - pts[1];
            float B1 = pts[0] - pts[2];
            float C1 = A1 * pts[0] + B1 * pts[1];
            float A2 = pts[7] - pts[5];
            float B2 = pts[4] - pts[6];
            float C2 = A2 * pts[4] + B2 * pts[5];
            float delta = A1 * B2 - A2 * B1;
            reticleX = (B2 * C1 - B1 * C2) / delta;
            reticleY = (A1 * C2 - A2 * C1) / delta;

            A1 = pts2[3] - pts2[1];
            B1 = pts2[0] - pts2[2];
            C1 = A1 * pts2[0] + B1 * pts2[1];
            A2 = pts2[7] - pts2[5];
            B2 = pts2[4] - pts2[6];
            C2 = A2 * pts2[4] + B2 * pts2[5];
            delta = A1 * B2 - A2 * B1;
            centerX = (B2 * C1 - B1 * C2) / delta;
            centerY = (A1 * C2 - A2 * C1) / delta;

            // Stroke widths scale with half of getDensity(), so lines keep their apparent
            // thickness across screens.
            float density = getDensity()/2;
            float pixels_4 = density*4f;
            float pixels_3 = density*3f;
            float pixels_2 = density*2f;
            float pixels_1 = density*1f;
            float pixels_halfpixel = density*.5f;

            paint = new Paint();
            paint.setStyle(Paint.Style.FILL);
            paint.setFlags(Paint.ANTI_ALIAS_FLAG);
            paint.setARGB(50, 0, 0, 0);
             paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint2.setStyle(Paint.Style.STROKE);

            // Every line is drawn twice, a wider black stroke and then a thinner colored stroke on
            // top, so it shows on both light and dark targets.
            if (!gameMode) {
                paint2.setStrokeWidth(pixels_1);
                paint2.setARGB(255, 0, 0, 0);
                overlayCanvas.drawLine(pts2[0], pts2[1], pts2[2], pts2[3], paint2);
                overlayCanvas.drawLine(pts2[4], pts2[5], pts2[6], pts2[7], paint2);
                paint2.setStrokeWidth(pixels_halfpixel);
                paint2.setARGB(255, 0, 255, 255);
                overlayCanvas.drawLine(pts2[0], pts2[1], pts2[2], pts2[3], paint2);
                overlayCanvas.drawLine(pts2[4], pts2[5], pts2[6], pts2[7], paint2);

                // Crosshair arms are thin inside dotSize2 and thicker from there out to the circle
                // at dotSize.
                float dotSize = 25 * density;
                float dotSize2 = 10 * density;

                paint2.setStrokeWidth(pixels_1);
                paint2.setARGB(255, 0, 0, 0);
                overlayCanvas.drawLine(reticleX, reticleY - dotSize2, reticleX, reticleY + dotSize2, paint2);
                overlayCanvas.drawLine(reticleX - dotSize2, reticleY, reticleX + dotSize2, reticleY, paint2);
                paint2.setStrokeWidth(pixels_3);
                overlayCanvas.drawLine(reticleX, reticleY - dotSize2, reticleX, reticleY - dotSize, paint2);
                overlayCanvas.drawLine(reticleX, reticleY + dotSize2, reticleX, reticleY + dotSize, paint2);
                overlayCanvas.drawLine(reticleX - dotSize2, reticleY, reticleX - dotSize, reticleY, paint2);
                overlayCanvas.drawLine(reticleX + dotSize2, reticleY, reticleX + dotSize, reticleY, paint2);
                overlayCanvas.drawCircle(reticleX, reticleY, dotSize, paint2);
                paint2.setStrokeWidth(pixels_halfpixel);
                paint2.setARGB(255, 0, 255, 0);
                overlayCanvas.drawLine(reticleX, reticleY - dotSize2, reticleX, reticleY + dotSize2, paint2);
                overlayCanvas.drawLine(reticleX - dotSize2, reticleY, reticleX + dotSize2, reticleY, paint2);
                paint2.setStrokeWidth(pixels_2);
                overlayCanvas.drawLine(reticleX, reticleY - dotSize2, reticleX, reticleY - dotSize, paint2);
                overlayCanvas.drawLine(reticleX, reticleY + dotSize2, reticleX, reticleY + dotSize, paint2);
                overlayCanvas.drawLine(reticleX - dotSize2, reticleY, reticleX - dotSize, reticleY, paint2);
                overlayCanvas.drawLine(reticleX + dotSize2, reticleY, reticleX + dotSize, reticleY, paint2);
                overlayCanvas.drawCircle(reticleX, reticleY, dotSize, paint2);
            } else {
            // Game branch: the hit shapes of the chosen list are drawn in rectangle coordinates
            // and warped onto the photo; type 1026 also uses a different second-player color.
            player2Color = Color.GREEN;
            ArrayList<GameActivity.HitShape> hitShapes = null;
            switch (targetType) {
                case 1024:
                case 1025:
                    hitShapes = GameActivity.defaultShapes;
                    break;
                case 1026:
                    hitShapes = GameActivity.circleTargets;
                    player2Color = -14737409;
                    break;
                case 1027:
                case 1028:
                    hitShapes = GameActivity.rectangleTargets;
                    break;
                case 1029:
                case 1030:
                    hitShapes = GameActivity.ovalTargets;
                    break;
                case 1031:
                case 1032:
                    hitShapes = GameActivity.squareTargets;
                    break;
                case 1033:
                case 1034:
                    hitShapes = GameActivity.lineTargets;
                    break;
                case 1035:
                case 1036:
                    hitShapes = GameActivity.pathTargets;
                    break;
                case 1037:
                case 1038:
                    hitShapes = GameActivity.freeTargets;
                    break;
            }
            // No list, as for targetType -1, means no shapes are drawn; the outline and handle
            // below are still drawn.
            if (hitShapes != null) {
                paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint2.setStyle(Paint.Style.STROKE);
                overlayCanvas.save();
                // With invMatrix on the canvas, shapes given in upright rectangle pixels land
                // warped onto the photo; restore removes it before the outline is drawn.
                overlayCanvas.setMatrix(invMatrix);
                Path path;
                Matrix pathMatrix;
                Rect rect;
                RectF rectF;
                for (GameActivity.HitShape hitShape : hitShapes) {
                    // flag 8 marks an active shape, 1 and 2 pick its outline color
                    if (MainActivity.hasFlag(hitShape.fillColor, 8)) {
                        paint2.setColor(Color.BLACK);
                        paint2.setStrokeWidth(1.5f);
                        // Flag 1 alone gives a thick red outline and flag 2 alone a thick outline
                        // in player2Color. Both flags, or neither, keep the thin black one.
                        if (MainActivity.hasFlag(hitShape.fillColor, 1)) {
                            if (!MainActivity.hasFlag(hitShape.fillColor, 2)) {
                                paint2.setColor(Color.RED);
                                paint2.setStrokeWidth(2.5f);
                            }
                        } else if (MainActivity.hasFlag(hitShape.fillColor, 2)) {
                            paint2.setColor(player2Color);
                            paint2.setStrokeWidth(2.5f);
                        }
                        switch (hitShape.shape) {
                            case SHAPE_RECTANGLE:
                            case SHAPE_RECTANGLE_HOLLOW:
                                // The shape's centerX and centerY are passed as the rectangle's
                                // top-left here, and the scaled width and height are cut to whole
                                // pixels.
                                overlayCanvas.drawRect(
                                        dataLeft + hitShape.centerX * multiplier,
                                        dataTop + hitShape.centerY * multiplier,
                                        dataLeft + hitShape.centerX * multiplier + (int) (hitShape.width * multiplier),
                                        dataTop + hitShape.centerY * multiplier + (int) (hitShape.height * multiplier),
                                        paint2
                                );
                                break;
                            case SHAPE_CIRCLE:
                            case SHAPE_CIRCLE_HOLLOW:
                                overlayCanvas.drawCircle(
                                        dataLeft+hitShape.centerX * multiplier,
                                        dataTop + hitShape.centerY * multiplier,
                                        hitShape.width/2f * multiplier,
                                        paint2
                                );
                                break;
                            case SHAPE_LINE:
                                // The line runs from the centerX/centerY point to the point given
                                // by width and height, both scaled into the rectangle.
                                overlayCanvas.drawLine(
                                        dataLeft+hitShape.centerX * multiplier,
                                        dataTop+hitShape.centerY * multiplier,
                                        dataLeft+hitShape.width * multiplier,
                                        dataTop+hitShape.height * multiplier,
                                        paint2
                                );
                                break;
                            case SHAPE_PATH:
                            case SHAPE_PATH_HOLLOW:
                            case SHAPE_OBLONG_HOLLOW:
                            case SHAPE_OBLONG:
                                // Copies the shape's path so the shared GameActivity shape is not
                                // changed, then scales it by multiplier and shifts it into the
                                // rectangle.
                                path = new Path(hitShape.path);
                                pathMatrix = new Matrix();
                                rect = new Rect();
                                rectF = new RectF(rect);
                                path.computeBounds(rectF, true);
                                pathMatrix.setScale(multiplier, multiplier);
                                pathMatrix.postTranslate(dataLeft, dataTop);
                                path.transform(pathMatrix);
                                overlayCanvas.drawPath(path, paint2);
                                break;
                        }
                    }
                }
                overlayCanvas.restore();
            }
            }

                // The corner outline is drawn in both modes; bias pushes each corner out by half
                // the black stroke so the line sits just outside the corners.
                paint2.setStrokeWidth(pixels_4);
                paint2.setARGB(255, 0, 0, 0);

                Path dstPath = new Path();

                float bias = pixels_4/2f;
                dstPath.moveTo(upperLeftX-bias, upperLeftY-bias);
                dstPath.lineTo(upperRightX+bias, upperRightY-bias);
                dstPath.lineTo(lowerRightX+bias, lowerRightY+bias);
                dstPath.lineTo(lowerLeftX-bias, lowerLeftY+bias);
                Log.i("PATH MOVE TO", upperLeftX + "refreshTarget: " + bias);
                dstPath.close();
                // Position of the selected handle for its marker; the aim point uses its photo
                // position reticleX/reticleY, not its offset.
                float x=-1,y=-1;
                switch (selectedCorner) {
                    case 1024:
                        x = upperLeftX;
                        y = upperLeftY;
                        break;
                    case 1025:
                        x = upperRightX;
                        y = upperRightY;
                        break;
                    case 1026:
                        x = lowerLeftX;
                        y = lowerLeftY;
                        break;
                    case 1027:
                        x = lowerRightX;
                        y = lowerRightY;
                        break;
                    case 1028:
                        x = reticleX;
                        y = reticleY;
                        break;
                }

                // A circle around the selected handle is clipped out so the outline does not cover
                // the point being adjusted.
                overlayCanvas.save();
                Path pth = new Path();
                pth.addCircle(x, y, 10 * density, Path.Direction.CW);
                overlayCanvas.clipPath(pth, Region.Op.DIFFERENCE);
                overlayCanvas.drawPath(dstPath, paint2);
                paint2.setStrokeWidth(pixels_2);
                paint2.setARGB(255, 0, 255, 255);
                overlayCanvas.drawPath(dstPath, paint2);
                overlayCanvas.restore();
                // Drawn after restore, so the handle's crosshair and rings are not clipped.
                paint2.setStrokeWidth(pixels_halfpixel);
                paint2.setARGB(255, 0, 255, 255);
                overlayCanvas.drawLine(x, y - 10 * density, x, y + 10 * density, paint2);
                overlayCanvas.drawLine(x - 10 * density, y, x + 10 * density, y, paint2);
                paint2.setStrokeWidth(pixels_4);
                paint2.setARGB(255, 0, 0, 255);
                overlayCanvas.drawCircle(x, y, 10 * density, paint2);
                paint2.setStrokeWidth(pixels_2);
                paint2.setARGB(255, 0, 255, 255);
                overlayCanvas.drawCircle(x, y, 10 * density, paint2);
                paint2.setStrokeWidth(pixels_halfpixel);
                paint2.setARGB(255, 255, 255, 255);
                overlayCanvas.drawCircle(x, y, 10 * density, paint2);
            ImageView images = (ImageView) findViewById(R.id.Target);
            images.setImageBitmap(overlayBitmap);
            // While isBackClicked is set, every refresh marks difficultyPending and posts a switch
            // to page 3; the post runs after the current work on the main thread, once layout is
            // set.
            if (isBackClicked) {
                BaseActivity.difficultyPending = true;
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        sightFlipper.setDisplayedChild(3);
                        updateNavigation();
                        images.setVisibility(View.VISIBLE);
                        // Update UI elements on the main thread
                        // This code will be executed on the main thread
                    }
                });
            }
            else{
                images.setVisibility(View.VISIBLE);
            }


        }
    }

    /**
     * Recycles both bitmaps and drops the canvas that draws on the overlay, then asks the runtime
     * to collect garbage and run finalizers.
     */
    private void releaseBitmaps() {
        if (targetBitmap != null) {
            targetBitmap.recycle();
            targetBitmap = null;
        }
        if (overlayBitmap != null) {
            overlayBitmap.recycle();
            overlayBitmap = null;
        }
        if (overlayCanvas != null) {
            overlayCanvas = null;
        }
        // call the garbage collector to release system resources (memory)
        Runtime.getRuntime().gc();
        System.runFinalization();
    }

    /**
     * Scrolls the zoomed view so the given point stays at least a margin inside the edges, keeping
     * the current zoom. Example: view 1000 wide, transX -200, scaleX 2, margin 30, point x 700:
     * scaled 1400 is past 1200-30, so transX becomes -1400+970 = -430 and the point shows 30
     * pixels from the right edge. A point already in view keeps the old translation.
     */
    public void centerOnCorner(int corner) {
        float marginX = 15, marginY = 15;
        float cornerX, cornerY;

        switch (corner) {
            case 1024:
                cornerX = upperLeftX;
                cornerY = upperLeftY;
                marginX *= scaleX;
                marginY *= scaleY;
                break;
            case 1025:
                cornerX = upperRightX;
                cornerY = upperRightY;
                marginX *= scaleX;
                marginY *= scaleY;
                break;
            case 1026:
                cornerX = lowerLeftX;
                cornerY = lowerLeftY;
                marginX *= scaleX;
                marginY *= scaleY;
                break;
            case 1027:
                cornerX = lowerRightX;
                cornerY = lowerRightY;
                marginX *= scaleX;
                marginY *= scaleY;
                break;
            case 1028:
                cornerX = reticleX;
                cornerY = reticleY;
                marginX = 30 * scaleX;
                marginY = 30 * scaleY;
                break;
            default:
                // Unknown codes leave the view untouched.
                return;
        }

        ImageView mImageView = (ImageView) findViewById(R.id.Target);
        // savedMatrix is replaced with the pre-scroll matrix; the next pan or pinch takes a new
        // snapshot on its own press.
        savedMatrix.set(imageMatrix);
        float[] values = new float[9];
        imageMatrix.getValues(values);
        float limitLeft = values[android.graphics.Matrix.MTRANS_X];
        float limitTop = values[android.graphics.Matrix.MTRANS_Y];
        float limitRight = mImageView.getWidth() - values[android.graphics.Matrix.MTRANS_X];
        float limitBottom = mImageView.getHeight() - values[android.graphics.Matrix.MTRANS_Y];
        // The matrix is rebuilt from the zoom alone and the translation set below, so only the
        // scale entries survive from the old one.
        imageMatrix.reset();
        imageMatrix.postScale(scaleX, scaleY);

        imageMatrix.getValues(values);
       float translateX=cornerX*scaleX;
       float translateY=cornerY*scaleY;
        float scaledX=cornerX*scaleX;
        float scaledY=cornerY*scaleY;
        if (scaledX > limitRight-marginX) {
            float imageWidth = mImageView.getWidth() - marginX;
            values[android.graphics.Matrix.MTRANS_X] = (-translateX+ imageWidth);
        } else {
            if (scaledX<-(limitLeft-marginX)) {
                values[android.graphics.Matrix.MTRANS_X] = -translateX + marginX;

            } else values[android.graphics.Matrix.MTRANS_X] = limitLeft;
        }
        if (scaledY > limitBottom-marginY) {
            float imageHeight = mImageView.getHeight() - marginY;
            values[android.graphics.Matrix.MTRANS_Y] = (-translateY + imageHeight);

        } else {
            if (scaledY<-(limitTop-marginY)) {
                values[android.graphics.Matrix.MTRANS_Y] = -translateY + marginY;
            } else values[android.graphics.Matrix.MTRANS_Y] = limitTop;
        }

        imageMatrix.setValues(values);
        // A translation chosen for a point near an edge may expose empty space, so it is clamped
        // before showing.
        clampMatrix(mImageView, imageMatrix, false);
        mImageView.setImageMatrix(imageMatrix);
    }


    /**
     * Limits a matrix's translation so a drawable larger than the view always covers it, and one
     * smaller is centered. Example: a drawable scaled to 2000 pixels in a 1000 pixel view allows
     * transX from -1000 to 0; one 600 wide is held at 200. The view width and height must already
     * be laid out.
     */
    public void clampMatrix(View view, Matrix matrixToFix, boolean isLive) {

        ImageView imageView = (ImageView) view;
        Drawable mDrawable = imageView.getDrawable();
        if (mDrawable != null) {
            Rect mDrawableBounds = new Rect(0, 0, 0, 0);
            mDrawable.copyBounds(mDrawableBounds);
            RectF tempRect = new RectF(mDrawableBounds);
            tempRect.set(mDrawableBounds);
            matrixToFix.mapRect(tempRect);
            float[] mMatrixValues = new float[9];
            matrixToFix.getValues(mMatrixValues);

            float width = tempRect.width();
            float height = tempRect.height();

            int viewWidth = view.getWidth();
            int viewHeight = view.getHeight();

            // Lowest and highest allowed translation on each axis
            float limitLeft = -(width - viewWidth);
            float limitTop = -(height - viewHeight);
            float limitRight = 0;
            float limitBottom = 0;

            if (width < viewWidth) {
                limitLeft = (viewWidth - width) / 2f;
                limitRight = limitLeft;
            }
            if (height < viewHeight) {
                limitTop = (viewHeight - height) / 2f;
                limitBottom = limitTop;
            }

            // With isLive, the overshoot in screen pixels is added to touchDownPoint. The next move
            // is then measured from the shifted anchor.
            if (mMatrixValues[android.graphics.Matrix.MTRANS_X] < limitLeft) {
                if (isLive) {
                    touchDownPoint.x += mMatrixValues[android.graphics.Matrix.MTRANS_X] - limitLeft;
                }
                mMatrixValues[android.graphics.Matrix.MTRANS_X] = limitLeft;
            }
            // These branches add the whole translation, which equals the overshoot when the limit
            // is 0, as it is for a drawable larger than the view.
            if (mMatrixValues[android.graphics.Matrix.MTRANS_X] > limitRight) {
                if (isLive) {
                    touchDownPoint.x += mMatrixValues[android.graphics.Matrix.MTRANS_X];
                }
                mMatrixValues[android.graphics.Matrix.MTRANS_X] = limitRight;
            }
            if (mMatrixValues[android.graphics.Matrix.MTRANS_Y] < limitTop) {
                if (isLive) {
                    touchDownPoint.y += mMatrixValues[android.graphics.Matrix.MTRANS_Y] - limitTop;
                }
                mMatrixValues[android.graphics.Matrix.MTRANS_Y] = limitTop;
            }
            if (mMatrixValues[android.graphics.Matrix.MTRANS_Y] > limitBottom) {
                if (isLive) {
                    touchDownPoint.y += mMatrixValues[android.graphics.Matrix.MTRANS_Y];
                }
                mMatrixValues[android.graphics.Matrix.MTRANS_Y] = limitBottom;
            }
            matrixToFix.setValues(mMatrixValues);
        }
    }


    /**
     * Sets zoom limits from the screen-to-drawable ratio, six times the smaller ratio at most,
     * then applies the starting zoom for the orientation and clamps. Example: a 1080x1920 screen
     * and a 1080x1920 drawable give min 1 and max 6. It runs once per layout because isFitted
     * blocks repeats.
     */
    public void fitImage(boolean willStretch) {
        if (isFitted) return;
        ImageView mImageView = (ImageView) findViewById(R.id.Target);
        Drawable mDrawable = mImageView.getDrawable();
        if (mDrawable != null) {
            Rect mDrawableBounds = new Rect(0, 0, 0, 0);
            mDrawable.copyBounds(mDrawableBounds);
            float drawableWidth = mDrawableBounds.width();
            float drawableHeight = mDrawableBounds.height();
            int viewWidth = mImageView.getWidth();
            int viewHeight = mImageView.getHeight();
            DisplayMetrics displayMetrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics( displayMetrics );
            float widthRatio = displayMetrics.widthPixels / drawableWidth;
            float heightRatio = displayMetrics.heightPixels / drawableHeight;
            int fittingAxis = widthRatio < heightRatio ? -1 : widthRatio == heightRatio ? 0 : 1;
            float minScale = Math.min(widthRatio, heightRatio) * 1f;
            maxScaleX = minScale * 6f;
            maxScaleY = maxScaleX;
            minScaleY = minScaleX = minScale;
            float[] values = new float[9];
            imageMatrix.getValues(values);
            scaleX = values[android.graphics.Matrix.MSCALE_X];
            float s = 1;
            if (scaleX > maxScaleX) {
                s = maxScaleX / scaleX;
            } else {
                if (scaleX < minScaleX) {
                    s = minScaleX / scaleX;
                }
            }
            scaleY = values[android.graphics.Matrix.MSCALE_Y];
            float sy = 1;
            if (scaleY > maxScaleY) {
                sy = maxScaleY / scaleY;
            } else {
                if (scaleY < minScaleY) {
                    sy = minScaleY / scaleY;
                }
            }
            ImageView targetImage = (ImageView) findViewById(R.id.Target);

            Log.i("TargetActivity", "LimitMatrixScale: " + String.valueOf(targetImage.getTag()).equals("7inchtablet"));
            Log.i("TargetActivity", "LimitMatrixScale12: " + targetImage.getTag());

            // Tablet layouts are told apart by the target view's tag string.
            boolean tabletMode = String.valueOf(targetImage.getTag()).equals("7inchtablet")
                    || String.valueOf(targetImage.getTag()).equals("10inchtablet");

            if(isPortrait){
                if(tabletMode){
                    imageMatrix.postScale(1f, 1f);
                }
                else {
                    // Portrait phones show the target at 0.75, however often the layout changes.
                    imageMatrix.postScale(.75f / scaleX, .75f / scaleY);
                }
            }
            else if(ImportTargetActivity.actionPending&&targetBitmap.getWidth()<=900&&targetBitmap.getHeight()<540){
                imageMatrix.postScale(s, sy);
            }
            else {
                imageMatrix.postScale(1f, 1f);
            }
            // Read the final zoom back so drags and margins use it.
            imageMatrix.getValues(values);
            scaleX = values[android.graphics.Matrix.MSCALE_X];
            scaleY = values[android.graphics.Matrix.MSCALE_Y];
            clampMatrix(mImageView, imageMatrix, false);
            mImageView.setScaleType(ImageView.ScaleType.MATRIX);
            mImageView.setImageMatrix(imageMatrix);
            isFitted = true;
        }
    }

    /**
     * Returns a copy of the handle's value: bitmap pixels for corners, but the aim offset (not
     * reticleX/reticleY) for 1028; unknown codes give (0,0).
     */
    public PointF getCornerPoint(int selectedCorner) {
        PointF result = new PointF();
        switch (selectedCorner) {
            case 1024:
                result.x = upperLeftX;
                result.y = upperLeftY;
                break;
            case 1025:
                result.x = upperRightX;
                result.y = upperRightY;
                break;
            case 1026:
                result.x = lowerLeftX;
                result.y = lowerLeftY;
                break;
            case 1027:
                result.x = lowerRightX;
                result.y = lowerRightY;
                break;
            case 1028:
                result.x = aimX;
                result.y = aimY;
                break;
        }
        return result;
    }

    /**
     * Whenever the system bars reappear, immersive mode is applied again; the hideUiTask timer
     * does the same every 250 ms.
     */
    public void setUiVisibilityListener() {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                            MainActivity.setImmersive(getWindow());
                        }
                    }

                }
            });
    }

    public void onAimPointClick(View view) {
        selectCorner(1028);
    }

    public void onCentimetersClick(View view) {
        targetUnits = 1025;
    }

    /**
     * Ends the activity as back does on the first page: isDoneClicked false and difficultyPending
     * set unless the menu opened this screen.
     */
    public void onCloseButton(View view) {
        isDoneClicked=false;
        BaseActivity.difficultyPending = !menuTargetClicked;
         onDoneClick(view);
    }

    /**
     * Forward navigation; updateNavigation then shows the previous button and updates the page
     * indicator.
     */
    public void onContinueClick(View view) {

        sightFlipper.showNext();
        updateNavigation();
    }

    public void onContinueClick1(View view) {

        sightFlipper.showNext();
updateNavigation();
    }

    /**
     * Stays disabled until onPreviousClick or the back key enables it again.
     */
    public void onContinueClick2(View view) {
        // Stays disabled until onPreviousClick or the back key enables it again.
        findViewById(R.id.continue_btn_2).setEnabled(false);
        sightFlipper.showNext();
        updateNavigation();
    }

    /**
     * Builds the screen, loads state from the intent, and finishes with RESULT_CANCELED when no
     * image can be decoded, before any drawing happens.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.sight_in_scope_target);
        bottomTapText = (TextView) findViewById(R.id.txt_bottom_scope_tap1);
        try {
            bottomTapText.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }

      continueRadio1 =  (RadioButton) findViewById(R.id.radio_continue_1);
       continueRadio2 =  (RadioButton) findViewById(R.id.radio_continue_2);
      continueRadio3 =  (RadioButton) findViewById(R.id.radio_continue_3);
       continueRadio4 =  (RadioButton) findViewById(R.id.radio_continue_4);

        // The stored scope type decides which of the six scope radios starts checked; an unknown
        // value checks none.
        SharedPreferences sharedPref = getSharedPreferences(
                getString(R.string.preferences), Context.MODE_PRIVATE);
        Log.i("Sharedpreference", "setInt: " + sharedPref.getInt(getString(R.string.pref_scope_type), 1026));
        scopeType =sharedPref.getInt(getString(R.string.pref_scope_type), 1026);
        switch (scopeType){
            case 1024:
                ((RadioButton)findViewById(R.id.tenth_mil)).setChecked(true);
                 break;
            case 1025:
                ((RadioButton)findViewById(R.id.eighth_moa)).setChecked(true);
                break;
            case 1026:
                ((RadioButton)findViewById(R.id.quarter_moa)).setChecked(true);
                break;
            case 1027:
                ((RadioButton)findViewById(R.id.third_moa)).setChecked(true);
                break;
            case 1028:
                ((RadioButton)findViewById(R.id.half_moa)).setChecked(true);
                break;
            case 1029:
                ((RadioButton)findViewById(R.id.one_moa)).setChecked(true);
                break;
        }
        sightFlipper = (ViewFlipper) findViewById(R.id.sight_scope_view_flipper);

        sightFlipper.setInAnimation( this, android.R.anim.fade_in);
        sightFlipper.setOutAnimation( this, android.R.anim.fade_out);
        // Flipping stops once the last page is shown.
        sightFlipper.setLayoutAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
              if(sightFlipper.getDisplayedChild() == sightFlipper.getChildCount()-1){
                  sightFlipper.stopFlipping();
              }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        previousButton = (Button)findViewById(R.id.previous_btn);
        previousButton.setVisibility(sightFlipper.getDisplayedChild()==0?View.GONE:View.VISIBLE);
        updateRadioButtons(sightFlipper.getDisplayedChild());


        // Anything other than landscape is treated as portrait.
        isPortrait = getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        setUiVisibilityListener();
        // Starts re-applying immersive mode every 250 ms.
        uiTimer.scheduleAtFixedRate(hideUiTask, 250, 250);


        Intent intent = getIntent();
        byte[] imageData = null;
        // Corner and aim extras are read as ints and stored as floats; missing corners stay -1 and
        // missing aim values 0.
        if (intent != null) {
            try {
                menuTargetClicked = intent.getBooleanExtra("isMenuTargetClicked",false);

            } catch (Exception ex) {
            }
            gameMode = intent.getBooleanExtra("GameMode", false);
            targetType = intent.getIntExtra("GameType", -1);
            upperLeftX = intent.getIntExtra("UpperLeftX", -1);
            upperLeftY = intent.getIntExtra("UpperLeftY", -1);
            upperRightX = intent.getIntExtra("UpperRightX", -1);
            upperRightY = intent.getIntExtra("UpperRightY", -1);
            lowerLeftX = intent.getIntExtra("LowerLeftX", -1);
            lowerLeftY = intent.getIntExtra("LowerLeftY", -1);
            lowerRightX = intent.getIntExtra("LowerRightX", -1);
            lowerRightY = intent.getIntExtra("LowerRightY", -1);
            aimX = intent.getIntExtra("AimX", 0);
            aimY = intent.getIntExtra("AimY", 0);
            targetWidth = intent.getFloatExtra("TargetWidth", 12);
            targetHeight = intent.getFloatExtra("TargetHeight", 12);
            targetUnits = intent.getIntExtra("TargetUnits", 1024);
            targetDistance = intent.getIntExtra("TargetDistance", 100);
            distanceUnits = intent.getIntExtra("TargetDistanceUnits", 1024);
            imageData = intent.getByteArrayExtra("ImageData");
            if(imageData!=null) {
                if (imageData.length > 0) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inMutable = true;

                    // Decode the image data into a Bitmap
                     targetBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
                    // Unless actionPending is set, the decoded image is stretched to the screen
                    // size, so corner coordinates are in screen-sized bitmap pixels.
                    if(!ImportTargetActivity.actionPending) targetBitmap = scaleBitmap(targetBitmap);
                    showTargetImage(targetBitmap);

                }
            }
        }

        if (gameMode) {
            findViewById(R.id.AimPoint).setVisibility(View.INVISIBLE);
            findViewById(R.id.Game).setVisibility(View.INVISIBLE);
            ((TextView) findViewById(R.id.TargetCornerHeader)).setText(R.string.AdjustTargetCorners);
        }
        // A missing, empty or undecodable image ends the activity here, which keeps targetBitmap
        // non-null for every later refreshTarget.
        if (targetBitmap == null) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Default outline when no corners were passed. Example for a 900x800 bitmap with
        // multiplier 3: corners at x 300 and 600, y 200 and 600; with 2.5 the right side moves to
        // 450 and the bottom to 500.
        if(upperLeftX == -1) {
           float multiplier =  ImportTargetActivity.actionPending? 2.5f : 3;
            upperLeftX = targetBitmap.getWidth()/3f;
            upperLeftY = targetBitmap.getHeight() / 4f;

            lowerLeftX = targetBitmap.getWidth()/3f;
            lowerLeftY = targetBitmap.getHeight() / 4f * multiplier;

          float m2 = multiplier - 1;
            upperRightX = targetBitmap.getWidth()/3f * m2;
            upperRightY = targetBitmap.getHeight() / 4f ;

            lowerRightX = targetBitmap.getWidth()/3f * m2;
            lowerRightY = targetBitmap.getHeight() / 4f * multiplier;
        }

        // Text is set before each watcher is attached, so filling the fields does not fire the
        // watchers or redraw.
        EditText et = (EditText) findViewById(R.id.TargetDistance);
        et.setText(String.format(Locale.US, "%d", targetDistance));
        et.addTextChangedListener(targetDistanceWatcher);
        et = (EditText) findViewById(R.id.TargetWidth);
        et.setText(String.format(Locale.US, "%.2f", targetWidth));
        et.addTextChangedListener(targetWidthWatcher);
        et = (EditText) findViewById(R.id.TargetHeight);
        et.setText(String.format(Locale.US, "%.2f", targetHeight));
        et.addTextChangedListener(targetHeightWatcher);
        ((RadioButton) findViewById(targetUnits == 1024 ? R.id.Radio_Inches : R.id.Radio_CM)).setChecked(true);
        ((RadioButton) findViewById(distanceUnits == 1024 ? R.id.Radio_Yards : R.id.Radio_Meters)).setChecked(true);

        ImageView mImageView = (ImageView) findViewById(R.id.Target);
        // Any layout change clears isFitted and refits, since zoom limits depend on the view and
        // drawable sizes.
        mImageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                isFitted = false;
                fitImage(false);
            }
        });
        mImageView.setOnTouchListener(new View.OnTouchListener() {
            boolean multiTouch = false;
            // Tap hit radius, 60 times getDensity(), compared against distances in bitmap pixels.
            int touchTargetDistance = (int) (getDensity() * 60);
            private long downTime;

            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                Log.i("ONTOUCH", "onTouchEvent: " + motionEvent.getX() + ":" + motionEvent.getY());
                if(motionEvent.getPointerCount()>1){
                    multiTouch = true;
                    Log.i("OncornersliderTouch", "Multi touch event" );
                }
                else {
                    multiTouch = false;
                    Log.i("OncornersliderTouch", "Single touch event" );
                }
                float x = 0, y = 0;
                // A release within 200 ms of the press is a tap: the point is turned into bitmap
                // pixels by undoing the translate and scale, and the first handle within range is
                // selected, checked in the order upper left, upper right, lower left, lower right,
                // aim point. The tap is consumed and not passed to the gesture handlers.
                if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                    Calendar cal = Calendar.getInstance();
                    downTime = cal.getTimeInMillis();

                } else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
                    Calendar cal = Calendar.getInstance();
                    long eventTime = cal.getTimeInMillis();
                    if (eventTime - downTime < 200) {

                        float[] values = new float[9];
                        imageMatrix.getValues(values);
                        x = (motionEvent.getX() - values[android.graphics.Matrix.MTRANS_X]) / values[android.graphics.Matrix.MSCALE_X];
                        y = (motionEvent.getY() - values[android.graphics.Matrix.MTRANS_Y]) / values[android.graphics.Matrix.MSCALE_Y];
                        if (getDistance(x, y, upperLeftX, upperLeftY) < touchTargetDistance) {
                            selectedCorner = 1024;
                        } else if (getDistance(x, y, upperRightX, upperRightY) < touchTargetDistance) {
                            selectedCorner = 1025;
                        } else if (getDistance(x, y, lowerLeftX, lowerLeftY) < touchTargetDistance) {
                            selectedCorner = 1026;
                        } else if (getDistance(x, y, lowerRightX, lowerRightY) < touchTargetDistance) {
                            selectedCorner = 1027;
                        } else if (getDistance(x, y, reticleX, reticleY) < touchTargetDistance) {
                            selectedCorner = 1028;
                        }
                        Log.i("ONTOUCH", "onTouch: " + selectedCorner);
                        refreshTarget();
                        return true;
                    }
                }

                // One pointer goes to the handle drag path, more than one to pan and zoom, decided
                // afresh on each event.
                return multiTouch ? handleMultiTouch(view, motionEvent) : handleSingleTouch(motionEvent);
            }
        });


        // A back-navigated launch hides the target until the posted page switch in refreshTarget
        // shows it.
        isBackClicked = intent.getBooleanExtra("isBackClicked", false);
        if (isBackClicked){
            mImageView.setVisibility(View.INVISIBLE);
        }
        refreshTarget();
    }

    /**
     * The timer is cancelled before bitmaps are released so no posted immersive call runs during
     * teardown.
     */
    @Override
    protected void onDestroy() {
        uiTimer.cancel();
        releaseBitmaps();
        super.onDestroy();
    }

    /**
     * Steps the distance field down by 25 within 25..3000; unreadable text counts as 0 and becomes
     * 25. Setting the text fires targetDistanceWatcher, which stores the value. Example: 100
     * becomes 75.
     */
    public void onDistanceDecrement(View view) {
        EditText et = (EditText) findViewById(R.id.TargetDistance);
        Integer d;
        try {
            d = Integer.parseInt(et.getText().toString());
        } catch (Exception ex) {
            d = 0;
        }

        d -= 25;
        if (d < 25) d = 25;
        if (d > 3000) d = 3000;
        et.setText(String.format(Locale.US, "%d", d));
    }

    /**
     * Steps the distance up by 25 within 25..3000; unreadable text becomes 25, and 2990 becomes
     * 3000.
     */
    public void onDistanceIncrement(View view) {
        EditText et = (EditText) findViewById(R.id.TargetDistance);
        Integer d;
        try {
            d = Integer.parseInt(et.getText().toString());
        } catch (Exception ex) {
            d = 0;
        }
        d += 25;
        if (d < 25) d = 25;
        if (d > 3000) d = 3000;
        et.setText(String.format(Locale.US, "%d", d));
    }

    /**
     * Packs the current state into the result and finishes. The target view's drawable is cleared
     * first, so the view no longer shows the overlay bitmap that onDestroy recycles.
     */
    public void onDoneClick(View view) {
        Log.i("Target Activity", "onDoneClick: "+ sightFlipper.getDisplayedChild());
        Intent output = new Intent();
        output.putExtra("isBackClicked", BaseActivity.difficultyPending);
        output.putExtra("isDoneClicked", isDoneClicked);
        output.putExtra("isMenuTargetClicked", menuTargetClicked);

        output.putExtra("showImage", true);
        output.putExtra("UpperLeftX", upperLeftX);
        output.putExtra("UpperLeftY", upperLeftY);
        output.putExtra("UpperRightX", upperRightX);
        output.putExtra("UpperRightY", upperRightY);
        output.putExtra("LowerLeftX", lowerLeftX);
        output.putExtra("LowerLeftY", lowerLeftY);
        output.putExtra("LowerRightX", lowerRightX);
        output.putExtra("LowerRightY", lowerRightY);
        output.putExtra("AimX", aimX);
        output.putExtra("AimY", aimY);
        output.putExtra("TargetWidth", targetWidth);
        output.putExtra("TargetHeight", targetHeight);
        output.putExtra("TargetUnits", targetUnits);
        output.putExtra("TargetDistance", targetDistance);
        output.putExtra("TargetDistanceUnits", distanceUnits);
        output.putExtra("m_iScopeType", scopeType);
        ImageView mImageView = (ImageView) findViewById(R.id.Target);
        mImageView.setImageDrawable(null);
        setResult(RESULT_OK, output);
        finish();
    }

    /**
     * Each scope handler stores its code through savePreference, using the codes that onCreate
     * maps back to the same radio.
     */
    public void onEighthMoaClicked(View view) {

        savePreference(getString(R.string.pref_scope_type), 1025);



    }

    public void onHalfMoaClicked(View view) {


        savePreference(getString(R.string.pref_scope_type), 1028);




    }

    public void onInchesClick(View view) {
        targetUnits = 1024;
    }

    /**
     * Back and menu step to the previous page, or on the first page end the activity like the
     * close button. The controls are then updated for the page now shown, and the key is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                if(sightFlipper.getDisplayedChild()!=0){
                    findViewById(R.id.continue_btn_2).setEnabled(true);
                    sightFlipper.showPrevious();
                }
                else if(sightFlipper.getDisplayedChild()==0){
                    isDoneClicked= false;
                    BaseActivity.difficultyPending = !menuTargetClicked;
                    onDoneClick(null);

                }
                Log.i("Target Activity", "onBackPressed: "+sightFlipper.getDisplayedChild());
                updateRadioButtons(sightFlipper.getDisplayedChild());
                bottomTapText.setVisibility(sightFlipper.getDisplayedChild()==0?View.VISIBLE:View.GONE);
                previousButton.setVisibility(sightFlipper.getDisplayedChild()==0?View.GONE:View.VISIBLE);
                return true;
            }
    }

        // Other keys, and key events that are not presses, go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    public void onLowerLeftClick(View view) {
        selectCorner(1026);
    }

    public void onLowerRightClick(View view) {
        selectCorner(1027);
    }

    public void onMetersClick(View view) {
        distanceUnits = 1025;
    }

    public void onOneMoaClicked(View view) {

        savePreference(getString(R.string.pref_scope_type), 1029);



    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
    }

    /**
     * Re-enables the page-2 continue button, and on the first page hides the previous button and
     * shows the tap hint.
     */
    public void onPreviousClick(View view) {
        findViewById(R.id.continue_btn_2).setEnabled(true);
        sightFlipper.showPrevious();
        if(sightFlipper.getDisplayedChild()== 0){
            previousButton.setVisibility(View.GONE);
            bottomTapText.setVisibility(View.VISIBLE);

        }
        updateRadioButtons(sightFlipper.getDisplayedChild());

    }

    /**
     * Only flips back; the previous button, tap hint and indicator are left as they were.
     */
    public void onPreviousClick1(View view) {

        sightFlipper.showPrevious();
    }
    public void onPreviousClick2(View view) {


        sightFlipper.showPrevious();
    }


    public void onQuarterMoaClicked(View view) {

        savePreference(getString(R.string.pref_scope_type), 1026);



    }

    /**
     * Re-applies immersive mode each time the activity returns to the front.
     */
    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.setImmersive(getWindow());
    }

    public void onTenthMilClicked(View view) {

        savePreference(getString(R.string.pref_scope_type), 1024);




    }

    public void onThirdMoaClicked(View view) {


        savePreference(getString(R.string.pref_scope_type), 1027);




    }

    /**
     * Activity-level touches: a press selects the upper right corner only if it lands exactly on
     * that corner's stored coordinates, compared as floats in activity coordinates; every other
     * action is reported as not handled.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // Get the current position of the touch event
        float x = event.getX();
        float y = event.getY();
        Log.i("ONTOUCH", "onTouchEvent: "+x+":"+y);

            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if(upperRightX ==x && upperRightY ==y){
                        selectedCorner = 1025;
                        refreshTarget();
                    }
                    break;
                default:
                    return false;
            }

        return true;
    }

    public void onUpperLeftClick(View view) {
        selectCorner(1024);
    }
    public void onUpperRightClick(View view) {
        selectCorner(1025);
    }
    /**
     * Re-applies immersive mode on focus and fits the image; fitImage returns at once if it
     * already ran for the current layout.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) MainActivity.setImmersive(getWindow());
        fitImage(!isFitted);
    }

    public void onYardsClick(View view) {
        distanceUnits = 1024;
    }

    /**
     * Stores the typed width in the range 1..120 and redraws; unreadable text counts as 0 and so
     * becomes 1, and 150 becomes 120. The clamped value is not written back into the field.
     */
    TextWatcher targetWidthWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            float c;
            try {
                c = Float.parseFloat(s.toString());
            } catch (Exception ex) {
                c = 0;
            }

            if (c < 1) c = 1;
            if (c > 120) c = 120;
            targetWidth = c;
            refreshTarget();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };


    /**
     * Same parsing and 1..120 range as the width watcher, applied to the height; only the
     * width-to-height ratio changes the drawing.
     */
    TextWatcher targetHeightWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            float c;
            try {
                c = Float.parseFloat(s.toString());
            } catch (Exception ex) {
                c = 0;
            }

            if (c < 1) c = 1;
            if (c > 120) c = 120;
            targetHeight = c;
            refreshTarget();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };

    /**
     * Stores the typed distance in the range 25..3000, with unreadable text becoming 25, then
     * redraws; the clamped value is not written back into the field.
     */
    TextWatcher targetDistanceWatcher = new TextWatcher() {

        @Override
        public void afterTextChanged(Editable s) {
            int c;
            try {
                c = Integer.parseInt(s.toString());
            } catch (Exception ex) {
                c = 0;
            }

            if (c < 25) c = 25;
            if (c > 3000) c = 3000;
            targetDistance = c;
            refreshTarget();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
        }
    };


}
