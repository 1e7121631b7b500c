/*
 * Shows a perspective-corrected photo of a target with one group of shots marked, and computes and
 * displays that group's statistics. onCreate reads the markers, the four target corners and the
 * settings from the launching Intent. It warps the photo into a rectangle 720 px tall with the
 * target's aspect ratio and maps every marker into that same pixel space. Every button, the
 * hole-size field and the group selector change a field and then call drawOverlay, which calls
 * updateStats to fill the TextViews and then repaints the overlay on a copy of the corrected
 * image. Touch input pans and pinch-zooms the view through imageMatrix, bounded by the limits that
 * fitImage sets and clampMatrix enforces. Saving opens a notes screen, and its result triggers
 * exportImage, which reads the figures back from the TextViews that updateStats last filled.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * All state is kept in fields shared across the handlers, so any change to one of them must be
 * followed by drawOverlay for the screen to match.
 */
public class GroupMeasureActivity extends Activity {

    /**
     * Mutable overlay surface, created lazily in drawOverlay as an ARGB copy of sourceBitmap;
     * canvas draws into it, and both are reused on every redraw.
     */
    Bitmap bitmap = null;
    /**
     * Comes from the Intent, is replaced by the notes screen's result, is returned to the caller
     * on close and is printed in the exported image.
     */
    String notes = null;
    Canvas canvas = null;

    /**
     * The code compares each marker's right field with currentGroup, so that field acts as the
     * group number here; left and top are rewritten in onCreate to pixel coordinates in the
     * corrected bitmap.
     */
    ArrayList<MainActivity.Marker> markers = null;
    /**
     * Read in target units; when targetUnits is 1025 both are scaled by 0.393701, so afterwards
     * they are in the same unit that inchMultiplier treats as inches.
     */
    float targetWidth = 12.0f;
    float targetHeight = 12.0f;
    /**
     * Both are set in onCreate only after a successful warp; a 12-unit-high target drawn 720 px
     * tall gives 12/720 = 0.0167 units per pixel and 60 pixels per unit.
     */
    float unitsPerPixel = 0.0f;
    float pixelsPerUnit = 0.0f;
    int targetUnits = 1024;
    /**
     * The default 1026 falls to the default case of the switch in updateStats (divisor 0.25), and
     * onCreate sets useMoa to true for any value other than 1024.
     */
    int scopeUnits = 1026;
    int targetDistance;
    int targetDistanceUnits = 1024;
    /**
     * Ranges over 1 to 5 through the colour buttons; only markers whose right field equals it are
     * counted and drawn.
     */
    int currentGroup = 1;

    /**
     * Corners of the target in the original photo, used as the source quad for setPolyToPoly; -1
     * is what onCreate stores when an extra is absent.
     */
    float lowerLeftX = -1.0f;
    float lowerLeftY = -1.0f;
    float upperLeftX = -1.0f;
    float upperLeftY = -1.0f;
    float upperRightX = -1.0f;
    float upperRightY = -1.0f;
    float lowerRightX = -1.0f;
    float lowerRightY = -1.0f;

    /**
     * Aim point as an offset from the centre of the corrected bitmap; aimScreenX and aimScreenY
     * hold centre plus offset, in overlay pixels.
     */
    float aimX = 0.0f;
    float aimY = 0.0f;
    float aimScreenX = 0.0f;
    float aimScreenY = 0.0f;

    /**
     * Centre of the corrected bitmap, which serves as the reference point in place of the aim
     * point when aimPointMode is false.
     */
    float centerX = 0.0f;
    float centerY = 0.0f;

    /**
     * Results of updateStats in overlay pixels, read afterwards by drawOverlay; they hold
     * meaningful values only after updateStats has run.
     */
    int shotCount = 0;
    float minX = 0.0f;
    float maxX = 0.0f;
    float minY = 0.0f;
    float maxY = 0.0f;
    float meanX = 0.0f;
    float meanY = 0.0f;
    float meanRadius = 0.0f;
    float cepRadius = 0.0f;
    float extremeSpread = 0.0f;
    /**
     * Distance converted to yards in onCreate; it is the divisor in every angular conversion in
     * updateStats.
     */
    float targetDistanceYards = 0.0f;

    boolean useInches = true;
    boolean useMoa = true;
    boolean aimPointMode = true;
    /**
     * Hole diameter in inches or centimetres depending on holeInches; the watcher and the +/-
     * buttons keep it between 0.1 and 1.0.
     */
    boolean holeInches = true;
    float holeValue = 0.25f;

    /**
     * The perspective-corrected image with no overlay; drawOverlay paints it first each time so
     * that old marks disappear.
     */
    Bitmap sourceBitmap = null;

    /**
     * Runs after every edit of the hole field, including the setText calls made by the +/-
     * buttons; the initial setText in onCreate happens before the watcher is attached, so it does
     * not fire then.
     */
    TextWatcher holeWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable s) {

            // This local shadows the field, which is why the result is written back through
            // GroupMeasureActivity.this below.
            float holeValue = 0.100f;

            // Text that cannot be parsed, such as "." or an empty field, falls back to 0.1;
            // partial input like "0." parses as 0.0 and is then raised to 0.1 by the clamp.
            try {
                holeValue = Float.parseFloat(s.toString());
            }
            catch (Exception ex) {
                holeValue = 0.100f;
            }

            if (holeValue < 0.100f)
                holeValue = 0.100f;
            if (holeValue > 1.000f)
                holeValue = 1.000f;

            // The value is assigned only after clamping, so the field never leaves 0.1 to 1.0
            // through this path.
            GroupMeasureActivity.this.holeValue = holeValue;
            drawOverlay();
        }
    };

    // 0 = none, 1 = drag, 2 = pinch, 3 = touch down, not yet decided
    int touchMode = 0;
    /**
     * savedMatrix is a snapshot taken when a gesture starts; each move rebuilds imageMatrix from
     * it, so errors do not pile up across events.
     */
    Matrix imageMatrix = new Matrix();
    Matrix savedMatrix = new Matrix();
    /**
     * Finger position at the start of a drag; clampMatrix may shift it so that the finger stays in
     * step with an image held at its edge.
     */
    PointF lastTouch = new PointF();
    PointF pinchMidpoint = new PointF();
    /**
     * Distance between the two fingers at the start of a pinch (or at the last re-base); the zoom
     * factor is the current distance divided by this.
     */
    float pinchSpacing = 1.0f;

    /**
     * Current matrix scale; handleTouch compares scaleX with the limits to detect that a pinch has
     * hit minScale or maxScale.
     */
    float scaleX = 1.0f;
    float scaleY = 1.0f;
    /**
     * fitImage recomputes these limits from the view and image sizes; the values here only hold
     * until the first layout.
     */
    float minScale = 1.0f;
    float minScaleY = 1.0f;
    float maxScale = 6.0f;
    float maxScaleY = 6.0f;
    float fitScale = 6.0f;
    /**
     * Set by fitImage and cleared by the layout listener, so the limits are recomputed once for
     * each layout change.
     */
    boolean imageFitted = false;
    /**
     * Amount that one press of the +/- buttons adds to or subtracts from the hole size.
     */
    float holeStep = 0.005f;

    /**
     * Drives panning and zooming from raw touch events and always consumes the event. A single
     * finger stays undecided (mode 3) until it travels more than 10 px, then drags; a second
     * finger more than 10 px away starts a pinch. Each move is applied to a fresh copy of
     * savedMatrix rather than added to the last result.
     */
    private boolean handleTouch(View view, MotionEvent e) {

        ImageView iv = (ImageView) view;

        // Masking removes the pointer index bits, so ACTION_POINTER_DOWN and ACTION_POINTER_UP
        // match whichever finger caused them.
        switch (e.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:

                savedMatrix.set(imageMatrix);
                lastTouch.set(e.getX(), e.getY());
                touchMode = 3;

                break;

            case MotionEvent.ACTION_POINTER_DOWN:

                touchMode = 3;
                // Fingers closer than 10 px give an unstable ratio, so the pinch starts only above
                // that; otherwise the mode stays undecided.
                pinchSpacing = MainActivity.pinchDistance(e);
                if (pinchSpacing > 10.0f) {

                    savedMatrix.set(imageMatrix);
                    MainActivity.computeMidpoint(pinchMidpoint, e);
                    touchMode = 2;
                }

                break;

            case MotionEvent.ACTION_UP:

                touchMode = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP:

                touchMode = 0;
                break;

            case MotionEvent.ACTION_MOVE:

                // This threshold keeps a tap or a small jitter from moving the image; below 10 px
                // the matrix is reapplied unchanged.
                if (touchMode == 3) {

                    float distance = MainActivity.distanceBetween(e.getX(), e.getY(), lastTouch.x, lastTouch.y);
                    if (distance > 10.0f)
                        touchMode = 1;
                    else {

                        iv.setScaleType(ImageView.ScaleType.MATRIX);
                        iv.setImageMatrix(imageMatrix);
                        return true;
                    }
                }

                if (touchMode == 1) {

                    // The offset is measured from the finger's starting point and applied to the
                    // snapshot, so a drag of 40 px moves the image 40 px in total, not 40 px per
                    // event.
                    imageMatrix.set(savedMatrix);
                    imageMatrix.postTranslate(e.getX() - lastTouch.x, e.getY() - lastTouch.y);
                    clampMatrix(view, imageMatrix, true);
                } else if (touchMode == 2) {

                    float distance = MainActivity.pinchDistance(e);

                    // A distance equal to the spacing would give a scale of exactly 1, so the
                    // matrix is left as it is.
                    if (distance == pinchSpacing) {

                        iv.setScaleType(ImageView.ScaleType.MATRIX);
                        iv.setImageMatrix(imageMatrix);
                        return true;
                    }

                    // When the image is already at a limit and the fingers keep pushing past it,
                    // the snapshot, midpoint and spacing are re-based here, so that reversing the
                    // pinch takes effect at once instead of first winding back the overshoot.
                    if ((distance > pinchSpacing && maxScale == scaleX) || (distance < pinchSpacing && minScale == scaleX)) {

                        savedMatrix.set(imageMatrix);
                        MainActivity.computeMidpoint(pinchMidpoint, e);
                        pinchSpacing = distance;

                        iv.setScaleType(ImageView.ScaleType.MATRIX);
                        iv.setImageMatrix(imageMatrix);
                        return true;
                    }

                    if (distance > 10f) {

                        imageMatrix.set(savedMatrix);

                        // Example: fingers that started 200 px apart and are now 300 px apart give
                        // a scale of 1.5 around the pinch midpoint.
                        float scale = distance / pinchSpacing;
                        imageMatrix.postScale(scale, scale, pinchMidpoint.x, pinchMidpoint.y);
                    }

                    // The scale is clamped after the fact: a scale of 9 with a maximum of 6 gets
                    // an extra step of 6/9, which brings it back to exactly the limit.
                    float[] m = new float[9];
                    imageMatrix.getValues(m);

                    scaleX = m[Matrix.MSCALE_X];
                    float scaleXStep = 1.0f;
                    if (scaleX > maxScale)
                        scaleXStep = maxScale / scaleX;
                    else if (scaleX < minScale)
                        scaleXStep = minScale / scaleX;

                    scaleY = m[Matrix.MSCALE_Y];
                    float scaleYStep = 1.0f;
                    if (scaleY > maxScaleY)
                        scaleYStep = maxScaleY / scaleY;
                    else if (scaleY < minScaleY)
                        scaleYStep = minScaleY / scaleY;

                    // This correction scales around the origin rather than the midpoint;
                    // clampMatrix below then moves the image back within bounds.
                    imageMatrix.postScale(scaleXStep, scaleYStep);

                    imageMatrix.getValues(m);
                    scaleX = m[Matrix.MSCALE_X];
                    scaleY = m[Matrix.MSCALE_Y];

                    // Pinch zoom does not use lastTouch, so the clamp is told not to shift it.
                    clampMatrix(view, imageMatrix, false);
                }

                break;
        }

        // The matrix scale type must be set for the ImageView to honour setImageMatrix.
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageMatrix(imageMatrix);
        return true;
    }

    /**
     * Recomputes the statistics and then repaints the whole overlay in bitmap coordinates: group
     * box, extent box, mean cross, mean-radius and CEP circles, a dashed line from the mean to the
     * reference point, the shot holes and the aim reticle. Each shape is stroked twice, first
     * wider in black and then narrower in colour, so it stays visible on both light and dark
     * paper.
     */
    private void drawOverlay() {


        // updateStats must run first because every coordinate drawn below comes from the fields it
        // sets.
        updateStats();

        Paint paint = null;

        // Get an offscreen pixel map we can draw in
        if (bitmap == null)
            bitmap = sourceBitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Create a canvas drawing into the overlay bitmap
        if (canvas == null)
            canvas = new Canvas(bitmap);

        // Initialize the drawing area
        canvas.drawBitmap(sourceBitmap, 0, 0, null);
        // The clean source image has just been painted over the whole overlay, erasing what the
        // previous call drew, so repeated calls never accumulate marks.
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);

        Paint dashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dashPaint.setStyle(Paint.Style.STROKE);
        // Dash pattern of 7 px on and 2 px off, used for the extent box and the offset line.
        dashPaint.setPathEffect(new DashPathEffect(new float[]{7,2}, 0));

        // A hole size given in centimetres is converted to inches to match pixelsPerUnit, which is
        // built from the target size in inches.
        float holeSize = holeValue;
        if (!holeInches)
          holeSize *= 0.393701f;

        // Hole radius in pixels: a 0.25 hole at 60 pixels per unit gives 0.25 × 60 / 2 = 7.5 px.
        float aimHoleSize = holeSize * pixelsPerUnit / 2.0f;
        // The reference point is the marked aim point or the bitmap centre, chosen the same way as
        // in updateStats so that the drawing and the figures agree.
        float drawAimX = aimPointMode ? aimScreenX : centerX;
        float drawAimY = aimPointMode ? aimScreenY : centerY;

        // With no shots in the group, only the reticle is drawn; the statistics fields are zero in
        // that case.
        if (shotCount > 0) {

            // Box spanning the hole centres, which matches the width and height that updateStats
            // reports.
            RectF rect = new RectF(minX, minY, maxX, maxY);
            paint.setStrokeWidth(2.25f);
            paint.setARGB(255, 0, 0, 0);
            canvas.drawRect(rect, paint);

            paint.setStrokeWidth(1.25f);
            paint.setARGB(255, 0, 255, 255);
            canvas.drawRect(rect, paint);

            // The same box grown by one hole radius on each side, so it reaches the outer edges of
            // the holes rather than their centres.
            rect = new RectF(minX - aimHoleSize, minY - aimHoleSize, maxX + aimHoleSize, maxY + aimHoleSize);
            dashPaint.setStrokeWidth(2.25f);
            dashPaint.setARGB(255, 0, 0, 0);
            canvas.drawRect(rect, dashPaint);

            dashPaint.setStrokeWidth(1.25f);
            dashPaint.setARGB(255, 255, 255, 255);
            canvas.drawRect(rect, dashPaint);

            paint.setStrokeWidth(1.25f);
            paint.setARGB(255, 0, 0, 0);
            // Cross 20 px across, marking the mean point of impact.
            canvas.drawLine(meanX -10, meanY, meanX + 10, meanY, paint);
            canvas.drawLine(meanX, meanY - 10, meanX, meanY + 10, paint);

            paint.setStrokeWidth(0.75f);
            paint.setARGB(255, 0, 255, 255);
            canvas.drawLine(meanX - 10, meanY, meanX + 10, meanY, paint);
            canvas.drawLine(meanX, meanY - 10, meanX, meanY + 10, paint);

            float radius = meanRadius;
            paint.setStrokeWidth(2.25f);
            paint.setARGB(255, 0, 0, 0);
            canvas.drawCircle(meanX, meanY, radius, paint);
            paint.setStrokeWidth(1.25f);
            paint.setARGB(255, 0, 128, 255);
            canvas.drawCircle(meanX, meanY, radius, paint);

            // The CEP circle is drawn in yellow to match the yellow swatch beside the CEP row in
            // exportImage.
            radius = cepRadius;
            paint.setStrokeWidth(2.25f);
            paint.setARGB(255, 0, 0, 0);
            canvas.drawCircle(meanX, meanY, radius, paint);
            paint.setStrokeWidth(1.25f);
            paint.setARGB(255, 255, 255, 0);
            canvas.drawCircle(meanX, meanY, radius, paint);

            dashPaint.setStrokeWidth(2.25f);
            dashPaint.setARGB(255, 0, 0, 0);
            // The dashed line shows the offset that the horizontal and vertical offset figures
            // break down.
            canvas.drawLine(meanX, meanY, drawAimX, drawAimY, dashPaint);
            dashPaint.setStrokeWidth(1.25f);
            dashPaint.setARGB(255, 255, 255, 255);
            canvas.drawLine(meanX, meanY, drawAimX, drawAimY, dashPaint);

            // Holes are drawn at the marker centres with the hole-size radius; markers from other
            // groups are skipped.
            for (int i = 0; i < markers.size(); i++) {

                MainActivity.Marker marker = markers.get(i);
                if (marker.right == currentGroup) {

                    paint.setStrokeWidth(2.25f);
                    paint.setARGB(255, 0, 0, 0);
                    canvas.drawCircle(marker.left, marker.top, holeSize * pixelsPerUnit / 2.0f, paint);
                    paint.setStrokeWidth(1.75f);
                    paint.setARGB(255, 255, 0, 0);
                    canvas.drawCircle(marker.left, marker.top, holeSize * pixelsPerUnit / 2.0f, paint);
                }
            }
        }

        // The reticle is drawn in every case, even with no shots, as a short cross with longer
        // arms and a 14 px circle.
        paint.setStrokeWidth(1.25f);
        paint.setARGB(255, 0, 0, 0);
        canvas.drawLine(drawAimX, drawAimY - 7, drawAimX, drawAimY + 7, paint);
        canvas.drawLine(drawAimX - 7, drawAimY, drawAimX + 7, drawAimY, paint);

        paint.setStrokeWidth(2.25f);
        canvas.drawLine(drawAimX, drawAimY - 7, drawAimX, drawAimY - 14, paint);
        canvas.drawLine(drawAimX, drawAimY + 7, drawAimX, drawAimY + 14, paint);
        canvas.drawLine(drawAimX - 7, drawAimY, drawAimX - 14, drawAimY, paint);
        canvas.drawLine(drawAimX + 7, drawAimY, drawAimX + 14, drawAimY, paint);
        canvas.drawCircle(drawAimX, drawAimY, 14.0f, paint);

        paint.setStrokeWidth(0.75f);
        paint.setARGB(255, 0, 255, 0);
        canvas.drawLine(drawAimX, drawAimY - 7, drawAimX, drawAimY + 7, paint);
        canvas.drawLine(drawAimX - 7, drawAimY, drawAimX + 7, drawAimY, paint);

        paint.setStrokeWidth(1.25f);
        canvas.drawLine(drawAimX, drawAimY - 7, drawAimX, drawAimY - 14, paint);
        canvas.drawLine(drawAimX, drawAimY + 7, drawAimX, drawAimY + 14, paint);
        canvas.drawLine(drawAimX - 7, drawAimY, drawAimX - 14, drawAimY, paint);
        canvas.drawLine(drawAimX + 7, drawAimY, drawAimX + 14, drawAimY, paint);
        canvas.drawCircle(drawAimX, drawAimY, 14.0f, paint);

        // Show the updated overlay
        ImageView view = (ImageView)findViewById(R.id.Target);
        // The same overlay bitmap object is set again after each redraw.
        view.setImageBitmap(bitmap);
    }

    // ************************************************************
    // UpdateStats
    // Called To Update The Statistics Fields Based On The Current Data
    // ************************************************************
    private void updateStats() {

        // Set measurement type
        TextView tv = (TextView)findViewById(R.id.ScopeHeader);
        // The unit headers are read back by exportImage, so they are refreshed here along with the
        // values.
        tv.setText(useMoa ? R.string.moa : R.string.mil);
        tv = (TextView)findViewById(R.id.MeasurementHeader);
        tv.setText(useInches ? R.string.inches_lowercase : R.string.CM);

        // Min/max
        shotCount = 0;
        // 9999 works as a starting minimum above any pixel coordinate, and 0 as a starting maximum
        // below them, so the first counted shot sets both.
        minX = 9999.0f;
        maxX = 0.0f;
        minY = 9999.0f;
        maxY = 0.0f;

        // Mean
        meanX = 0.0f;
        meanY = 0.0f;

        meanRadius = 0.0f;
        cepRadius = 0.0f;
        extremeSpread = 0.0f;

        // Iterate through the markers
        for (int i = 0; i < markers.size(); i++) {

            // Tally min/max and mean center
            MainActivity.Marker marker = markers.get(i);
            // Only markers of the selected group take part in any figure.
            if (marker.right == currentGroup) {

                minX = Math.min(minX, marker.left);
                maxX = Math.max(maxX, marker.left);
                minY = Math.min(minY, marker.top);
                maxY = Math.max(maxY, marker.top);

                meanX += marker.left;
                meanY += marker.top;

                shotCount++;
            }
        }

        // With no shots the minimums are reset to 0 to match the maximums, so width and height
        // come out as 0 instead of a large negative value.
        if (shotCount == 0) {
            minX = minY = 0;
        }
        else {
            meanX /= shotCount;
            meanY /= shotCount;
        }

        // Tally distance from mean
        meanRadius = 0.0f;
        // This second pass needs the final mean from the first pass, so the two loops cannot be
        // merged.
        extremeSpread = 0.0f;
        float varianceX = 0.0f;
        float varianceY = 0.0f;
        for (int i = 0; i < markers.size(); i++) {

            MainActivity.Marker markerA = markers.get(i);
            if (markerA.right == currentGroup) {

                meanRadius += MainActivity.distanceBetween(markerA.left, markerA.top, meanX, meanY);
                varianceX += (markerA.left - meanX) * (markerA.left - meanX);
                varianceY += (markerA.top - meanY) * (markerA.top - meanY);

                // See if this is the maximum group width marker
                for (int j = 0; j < markers.size(); ++j) {

                    // Every pair of shots in the group is compared, including each shot with
                    // itself (distance 0), so the cost grows with the square of the shot count.
                    MainActivity.Marker markerB = markers.get(j);
                    if (markerB.right == currentGroup)
                        extremeSpread = Math.max(extremeSpread,
                                MainActivity.distanceBetween(markerA.left, markerA.top, markerB.left, markerB.top));
                }
            }
        }

        // Standard deviations along each axis
        float stdDevX = 0.0f;
        float stdDevY = 0.0f;
        // Population standard deviation (divided by n, not n-1). Example: shots at (340,360) and
        // (380,360) give mean (360,360), mean radius 20 px, stdDevX 20, stdDevY 0 and CEP 0.59 ×
        // 20 = 11.8 px.
        if (shotCount > 0) {

            meanRadius /= shotCount;
            stdDevX = (float)Math.sqrt(varianceX/shotCount);
            stdDevY = (float)Math.sqrt(varianceY/shotCount);
        }

        // Compute the Circular Error Probable
        cepRadius = 0.59f * (stdDevX + stdDevY);

        // Compute conversion multipliers
        float inchMultiplier = 1.0f;
        // Pixel figures times unitsPerPixel are in inches; multiplying by 2.54 turns them into
        // centimetres.
        if (!useInches)
            inchMultiplier = 2.54f;

        // Sizes become angular values by multiplying by 100 over the distance in yards: 1 inch at
        // 200 yards shows as 0.5. When useMoa is false the result is further multiplied by
        // 0.27783.
        float moaMultiplier = 100.0f / targetDistanceYards;
        if (!useMoa)
            moaMultiplier = 100.0f / targetDistanceYards * 0.27783f;

        // clickDivisor is the angular value of one turret click; only case 1024 also changes the
        // angular multiplier.
        float clickDivisor;
        float clickMultiplier = 1.000f;
        switch (scopeUnits) {

            case 1024: // MIL, 0.1 click
                clickMultiplier = 0.27783f;
                clickDivisor = 0.100f;
                break;

            case 1025: // 1/8 click
                clickDivisor = 0.125f;
                break;

            case 1027: // 1/3 click
                clickDivisor = 0.33333334f;
                break;

            case 1028: // 1/2 click
                clickDivisor = 0.500f;
                break;

            case 1029: // full click
                clickDivisor = 1.000f;
                break;

            default: // 1/4 click
                clickDivisor = 0.250f;
                break;
        }

        // Clicks per inch of offset: at 100 yards with the default quarter-click divisor this
        // gives 100/100 × 1 / 0.25 = 4 clicks per inch.
        float moaClickMultiplier = 100.0f / targetDistanceYards * clickMultiplier / clickDivisor;

        // Target distance
        tv = (TextView)findViewById(R.id.TargetDistance);
        // The distance is shown as entered, in yards when targetDistanceUnits is 1024 and in
        // meters otherwise; only the calculations use the converted yards.
        String distanceText =
                String.format(Locale.US, "%d %s", targetDistance, targetDistanceUnits == 1024 ? "yards" : "meters");
        tv.setText(distanceText);

        // Shot count
        tv = (TextView)findViewById(R.id.ShotCount);
        tv.setText(String.format(Locale.US, "%d", shotCount));

        // Group width
        float groupUnits = (maxX - minX) * unitsPerPixel;
        // Each measurement fills two TextViews, one in length units and one in angular units;
        // exportImage reads both back by id.
        tv = (TextView)findViewById(R.id.GroupWidth);
        tv.setText(String.format(Locale.US, "%.3f", groupUnits * inchMultiplier));
        tv = (TextView)findViewById(R.id.GroupWidthM);
        tv.setText(String.format(Locale.US, "%.3f", groupUnits * moaMultiplier));

        // Group height
        groupUnits = (maxY - minY) * unitsPerPixel;
        tv = (TextView)findViewById(R.id.GroupHeight);
        tv.setText(String.format(Locale.US, "%.3f", groupUnits * inchMultiplier));
        tv = (TextView)findViewById(R.id.GroupHeightM);
        tv.setText(String.format(Locale.US, "%.3f", groupUnits * moaMultiplier));

        // Mean radius
        float groupDistance = meanRadius * unitsPerPixel;
        // Mean radius is the average distance of the shots from the mean point, converted in the
        // same two ways.
        tv = (TextView)findViewById(R.id.MeanRadius);
        tv.setText(String.format(Locale.US, "%.3f", groupDistance * inchMultiplier));
        tv = (TextView)findViewById(R.id.MeanRadiusM);
        tv.setText(String.format(Locale.US, "%.3f", groupDistance * moaMultiplier));

        // CEP
        groupDistance = cepRadius * unitsPerPixel;
        tv = (TextView)findViewById(R.id.CEP);
        tv.setText(String.format(Locale.US, "%.3f", groupDistance * inchMultiplier));
        tv = (TextView)findViewById(R.id.CEPM);
        tv.setText(String.format(Locale.US, "%.3f", groupDistance * moaMultiplier));

        // Extreme spread
        groupDistance = extremeSpread * unitsPerPixel;
        // Extreme spread is measured between hole centres, so it does not include the hole
        // diameter.
        tv = (TextView)findViewById(R.id.ExtremeSpread);
        tv.setText(String.format(Locale.US, "%.3f", groupDistance * inchMultiplier));
        tv = (TextView)findViewById(R.id.ExtremeSpreadM);
        tv.setText(String.format(Locale.US, "%.3f", groupDistance * moaMultiplier));

        // Aim point fields
        float drawAimX = aimPointMode ? aimScreenX : centerX;
        // Offsets are measured from the same reference point that drawOverlay marks with the
        // reticle.
        float drawAimY = aimPointMode ? aimScreenY : centerY;

        // Horizontal offset
        float horizontalOffset = meanX - drawAimX;
        // Zeroed when there are no shots, because the mean would otherwise be 0,0 and show the
        // reference point itself as an offset.
        if (shotCount == 0)
            horizontalOffset = 0.0f;
        tv = (TextView)findViewById(R.id.HorizontalOffset);
        tv.setText(String.format(Locale.US, "%.3f", horizontalOffset * unitsPerPixel * inchMultiplier));
        tv = (TextView)findViewById(R.id.HorizontalOffsetM);
        tv.setText(String.format(Locale.US, "%.3f", horizontalOffset * unitsPerPixel * moaMultiplier));

        // Vertical offset
        float verticalOffset = meanY - drawAimY;
        if (shotCount == 0)
            verticalOffset = 0.0f;
        tv = (TextView)findViewById(R.id.VerticalOffset);
        tv.setText(String.format(Locale.US, "%.3f", verticalOffset * unitsPerPixel * inchMultiplier));
        tv = (TextView)findViewById(R.id.VerticalOffsetM);
        tv.setText(String.format(Locale.US, "%.3f", verticalOffset * unitsPerPixel * moaMultiplier));

        // Offset
        float groupOffset = MainActivity.distanceBetween(meanX, meanY, drawAimX, drawAimY);
        // Straight-line distance from the mean to the reference point, which combines the two axis
        // offsets.
        if (shotCount == 0)
            groupOffset = 0.0f;
        tv = (TextView)findViewById(R.id.Offset);
        tv.setText(String.format(Locale.US, "%.3f", groupOffset * unitsPerPixel * inchMultiplier));
        tv = (TextView)findViewById(R.id.OffsetM);
        tv.setText(String.format(Locale.US, "%.3f", groupOffset * unitsPerPixel * moaMultiplier));

        // Turret recommendations
        tv = (TextView)findViewById(R.id.HorizontalTurret);
        // Turret advice is given only when the group has shots; otherwise it shows "--".
        if (shotCount > 0) {

            // A group to the right of the reference point (larger x) gives LEFT, and a group left
            // of it gives RIGHT.
            String direction = meanX > drawAimX ? "LEFT" : "RIGHT";
            String click = direction;
            // Example: a 30 px offset at 1/60 unit per pixel is 0.5 inch, and at 4 clicks per inch
            // that rounds to 2, shown as "2 clicks LEFT".
            int clicks = Math.round(Math.abs(horizontalOffset * unitsPerPixel) * moaClickMultiplier);
            int roundedClicks = clicks;

            // One click is written in the singular, two or more in the plural, and an offset that
            // rounds to zero shows "--".
            if (roundedClicks == 1)
                click = String.format(Locale.US, "%d click %s", roundedClicks, direction);
            else {

                if (roundedClicks > 0)
                    click = String.format(Locale.US, "%d clicks %s", roundedClicks, direction);
                else
                    click = "--";
            }

            tv.setText(click);
        } else
            tv.setText("--");

        tv = (TextView)findViewById(R.id.VerticalTurret);
        if (shotCount > 0) {

            // Screen y grows downward, so a mean above the reference point (smaller y) gives DOWN
            // and one below it gives UP.
            String direction = meanY < drawAimY ? "DOWN" : "UP";
            String click = direction;
            int clicks = Math.round(Math.abs(verticalOffset * unitsPerPixel) * moaClickMultiplier);
            int roundedClicks = clicks;

            if (roundedClicks == 1)
                click = String.format(Locale.US, "%d click %s", roundedClicks, direction);
            else {

                if (roundedClicks > 0)
                    click = String.format(Locale.US, "%d clicks %s", roundedClicks, direction);
                else
                    click = "--";
            }

            tv.setText(click);
        } else
            tv.setText("--");
    }

    /**
     * Builds a JPEG that holds the current overlay plus a 280 px white side panel with the notes,
     * the figures and a logo, then saves it under DCIM and reports the outcome in a toast. The
     * figures are copied from the on-screen TextViews, so it shows whatever the last updateStats
     * wrote.
     */
    public void exportImage() {

        // Render a canvas that is target image plus the datafields
        int targetImageHeight = bitmap.getHeight();
        int targetImageWidth = bitmap.getWidth();
        int padding = 7;

        // Column boundaries
        int col1Right = targetImageWidth + 125;
        // Panel columns: right-aligned labels end 125 px into the panel, then a 60 px value column
        // and a third column for the angular value, each separated by 7 px of padding.
        int col2Left = col1Right + padding;
        int col2Right = col2Left + 60;
        int col3Left = col2Right + padding;

        // Create bitmap large enough for image & text
        Bitmap image = Bitmap.createBitmap(bitmap.getWidth() + 280, bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        // A separate local canvas is used so the on-screen overlay bitmap is only read, never
        // drawn on.
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(bitmap, 0, 0, null);

        // Brushes used for drawing
        Paint whiteBrush = new Paint(0);
        whiteBrush.setColor(Color.WHITE);
        whiteBrush.setStyle(Paint.Style.FILL);

        Paint outlineBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        outlineBrush.setColor(Color.BLACK);
        outlineBrush.setStyle(Paint.Style.STROKE);

        Paint headerTextBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        headerTextBrush.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        headerTextBrush.setTextSize(16);
        headerTextBrush.setColor(Color.WHITE);
        Paint blackTextBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackTextBrush.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        blackTextBrush.setTextSize(16);
        blackTextBrush.setColor(Color.BLACK);

        Paint notesTextBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        notesTextBrush.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
        notesTextBrush.setTextSize(14);
        notesTextBrush.setColor(Color.BLACK);
        Paint blackBoldTextBrush = new Paint(Paint.ANTI_ALIAS_FLAG);
        blackBoldTextBrush.setTypeface(Typeface.create("Arial", Typeface.BOLD));
        blackBoldTextBrush.setTextSize(14);
        blackBoldTextBrush.setColor(Color.BLACK);

        // Draw panel background
        Rect rect = new Rect(targetImageWidth, 0, targetImageWidth + 280, targetImageHeight);
        // The panel is as tall as the overlay (720 px when drawn from the corrected image), so the
        // rows below must fit in that height.
        canvas.drawRect(rect, whiteBrush);

        // NOTES
        int top = 0;
        // whiteBrush is reused as a fill brush for several colours; from here on it paints the
        // header bars until it is recoloured.
        whiteBrush.setColor(Color.parseColor("#bed62f"));
        rect.set(targetImageWidth, top, targetImageWidth + 280, top + 23);
        canvas.drawRect(rect, whiteBrush);
        drawText(canvas, "Notes", rect, blackTextBrush, Layout.Alignment.ALIGN_CENTER, true);
        top += 23;

        top += 7;
        // The notes box is 253 px tall; drawText wraps the text to the box width and clips
        // whatever does not fit.
        rect.set(targetImageWidth + padding, top, targetImageWidth + 280 - padding, top + 260 - padding);
        drawText(canvas, notes, rect, notesTextBrush, Layout.Alignment.ALIGN_NORMAL, false);
        top = rect.bottom + padding;

        // GROUP MEASUREMENTS
        rect.set(targetImageWidth, top, targetImageWidth + 280, top + 23);
        // This header bar still uses the colour set for the notes header, because whiteBrush has
        // not been changed since.
        canvas.drawRect(rect, whiteBrush);
        drawTextById(canvas, R.id.GroupMeasurementsHeader, rect, blackTextBrush, Layout.Alignment.ALIGN_CENTER, true);
        top += 23;

        // Target distance
        top += padding;
        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.TargetDistanceLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, targetImageWidth + 280, top + 26);
        drawTextById(canvas, R.id.TargetDistance, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top += 26;

        // The red swatch sits beside the shot count and matches the red hole circles of the
        // overlay.
        whiteBrush.setColor(Color.RED);
        RectF colorRect = new RectF(targetImageWidth + 4, top + 5, targetImageWidth + 4 + 16, top + 5 + 16);
        canvas.drawRoundRect(colorRect, 4, 4, whiteBrush);
        canvas.drawRoundRect(colorRect, 4, 4, outlineBrush);

        // Shot count
        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.ShotCountLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, targetImageWidth + 280, top + 26);
        drawTextById(canvas, R.id.ShotCount, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top += 26;

        // MEASUREMENT header
        whiteBrush.setColor(Color.GRAY);
        // The label brush is switched to white for the gray header bar and set back to black right
        // after.
        notesTextBrush.setColor(Color.WHITE);
        top += padding;
        rect.set(targetImageWidth, top, targetImageWidth + 280, top + 22);
        canvas.drawRect(rect, whiteBrush);
        rect.set(col2Left, top, col2Right, top + 22);
        drawTextById(canvas, R.id.MeasurementHeader, rect, notesTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 22);
        drawTextById(canvas, R.id.ScopeHeader, rect, notesTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        notesTextBrush.setColor(Color.BLACK);
        top = rect.bottom + padding;

        // Width
        whiteBrush.setColor(Color.argb(255, 0, 175, 175));
        // The same swatch rectangle is moved down for each row; its left and right edges stay
        // fixed.
        colorRect.top = top + 5;
        colorRect.bottom = top + 5 + 16;
        canvas.drawRoundRect(colorRect, 4, 4, whiteBrush);
        canvas.drawRoundRect(colorRect, 4, 4, outlineBrush);

        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.GroupWidthLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.GroupWidth, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.GroupWidthM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        // Data rows are 26 px tall, and each row starts where the previous row's rectangle ended.
        top = rect.bottom;

        // Height
        colorRect.top = top + 5;
        colorRect.bottom = top + 5 + 16;
        canvas.drawRoundRect(colorRect, 4, 4, whiteBrush);
        canvas.drawRoundRect(colorRect, 4, 4, outlineBrush);

        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.GroupHeightLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.GroupHeight, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.GroupHeightM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top = rect.bottom;

        // Mean radius
        whiteBrush.setColor(Color.argb(255, 0, 128, 255));
        colorRect.top = top + 5;
        colorRect.bottom = top + 5 + 16;
        // The blue and yellow swatches match the mean-radius and CEP circles drawn in drawOverlay.
        canvas.drawRoundRect(colorRect, 4, 4, whiteBrush);
        canvas.drawRoundRect(colorRect, 4, 4, outlineBrush);

        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.MeanRadiusLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.MeanRadius, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.MeanRadiusM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top = rect.bottom;

        // CEP
        whiteBrush.setColor(Color.YELLOW);
        colorRect.top = top + 5;
        colorRect.bottom = top + 5 + 16;
        canvas.drawRoundRect(colorRect, 4, 4, whiteBrush);
        canvas.drawRoundRect(colorRect, 4, 4, outlineBrush);

        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.CEPLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.CEP, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.CEPM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top = rect.bottom;

        // Extreme spread
        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.ExtremeSpreadLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.ExtremeSpread, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.ExtremeSpreadM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top = rect.bottom;

        // Horizontal offset
        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.HorizontalOffsetLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.HorizontalOffset, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.HorizontalOffsetM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top = rect.bottom;

        // Vertical offset
        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.VerticalOffsetLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.VerticalOffset, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.VerticalOffsetM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        top = rect.bottom;

        // True offset
        rect.set(targetImageWidth, top, col1Right, top + 26);
        drawTextById(canvas, R.id.OffsetLabel, rect, notesTextBrush, Layout.Alignment.ALIGN_OPPOSITE, true);
        rect.set(col2Left, top, col2Right, top + 26);
        drawTextById(canvas, R.id.Offset, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);
        rect.set(col3Left, top, col3Left + 60, top + 26);
        drawTextById(canvas, R.id.OffsetM, rect, blackBoldTextBrush, Layout.Alignment.ALIGN_NORMAL, true);

        // Draw logo
        Bitmap logoImage = BitmapFactory.decodeResource(getResources(), R.drawable.bcslogo);
        Rect src = new Rect(0, 0, logoImage.getWidth(), logoImage.getHeight());
        // The logo is scaled to 266 px wide (the panel width minus padding on both sides) and
        // placed at the bottom, keeping its aspect ratio.
        float scale = (float)266 / (float)logoImage.getWidth();
        rect.set(targetImageWidth + padding, image.getHeight() - (int)(src.height() * scale) - padding,
                targetImageWidth + 280 - padding, image.getHeight() - padding);

        Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
        canvas.drawBitmap(logoImage, src, rect, imagePaint);

        // Compute the export file name from the current time
        String timeStamp = null;
        // The quoted literals make names of the form month-day-year hour-minute-second.jpg, so two
        // exports within the same second share a name.
        SimpleDateFormat formatter = new SimpleDateFormat("MM'-'dd'-'yyyy' 'HH'-'mm'-'ss'.jpg'", Locale.US);
        Date date = new Date();
        timeStamp = formatter.format(date);

        // Create the export file
        boolean success = true;
        try {

            // The folder is created on first use; if mkdirs fails, nothing is written and the
            // error message is shown.
            File exportDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/BullseyeCamera");
            if (!exportDir.exists())
                success = exportDir.mkdirs();

            // Create the file
            if (success) {

                File file = new File(exportDir, timeStamp);
                // A file with the same name is deleted first; if deletion fails, the save is
                // abandoned.
                if (file.exists())
                    success = file.delete();

                // Save the bitmap to disk
                if (success) {

                    FileOutputStream stream = new FileOutputStream(file);
                    try {
                        // JPEG at quality 90; compress reports its own success, which decides the
                        // message.
                        success = image.compress(Bitmap.CompressFormat.JPEG, 90, stream);
                        stream.flush();
                    } finally {
                        // The stream is closed in finally so that it is released even when
                        // compress or flush throws.
                        stream.close();
                    }

                    // The media scanner is told about the new file so that it shows up in gallery
                    // apps.
                    MediaScannerConnection.scanFile(this.getApplicationContext(), new String[]{file.toString()}, null, null);
                }
            }
        } catch (Exception e) {
            // Any exception during the save, including opening the stream, ends up as the error
            // message.
            success = false;
        }

        // Notify user of success/failure
        String message = "Image saved to your photo library";
        if (!success)
            message = "Image Save Error!";

        // Report the status
        Toast toast = Toast.makeText(this.getApplicationContext(), message, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Draws the current text of a TextView from the layout, which is how exportImage copies the
     * figures that updateStats produced.
     */
    public void drawTextById(Canvas canvas, int id, Rect rect, Paint brush, Layout.Alignment alignment, boolean centerVertical) {

        TextView tv = (TextView)findViewById(id);
        String text = tv.getText().toString();

        drawText(canvas, text, rect, brush, alignment, centerVertical);
    }

    /**
     * Lays out text inside rect with wrapping and the given horizontal alignment, optionally
     * centred vertically, and clips anything that overflows.
     */
    public void drawText(Canvas canvas, String text, Rect rect, Paint brush, Layout.Alignment alignment, boolean centerVertical) {

        // Prepare a text paint matching the brush
        TextPaint textPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
        textPaint.setColor(brush.getColor());
        textPaint.setTypeface(brush.getTypeface());
        textPaint.setTextSize(brush.getTextSize());
        // StaticLayout wraps to the rectangle's width with normal line spacing; only the colour,
        // typeface and size are copied from the brush.
        StaticLayout layout = new StaticLayout(text, textPaint, rect.width(), alignment, 1.0f, 0.0f, false);

        int yOffset = rect.top;
        if (centerVertical) {

            int textHeight = layout.getHeight();
            // Example: a 26 px row holding a 19 px line starts (26 - 19) / 2 = 3 px below the top,
            // using integer division.
            yOffset = rect.top + (rect.height() - textHeight) / 2;
        }

        // save and restore undo the clip and translation, so later drawing on the shared canvas is
        // not affected.
        canvas.save();
        canvas.clipRect(rect);
        canvas.translate(rect.left, yOffset);
        layout.draw(canvas);
        canvas.restore();
    }

    /**
     * clampMatrix keeps the image centred on any axis where it is smaller than the view. Otherwise
     * it keeps the view fully covered. With moveFingers it also shifts lastTouch by the clamped
     * amount, in screen pixels like the drag itself.
     */
    public void clampMatrix(View view, Matrix matrix, boolean moveFingers) {

        // Bounds are taken from the drawable and mapped through the matrix, which gives the
        // image's on-screen rectangle at the current scale.
        ImageView imageView = (ImageView) view;
        Drawable drawable = imageView.getDrawable();
        // With no drawable there is nothing to bound, and the matrix is left unchanged.
        if (drawable != null) {

            Rect bounds = new Rect(0, 0, 0, 0);
            drawable.copyBounds(bounds);

            RectF dst = new RectF(bounds);
            dst.set(bounds);
            matrix.mapRect(dst);

            float[] m = new float[9];
            matrix.getValues(m);

            // Compute the image bounds limits
            float width = dst.width();
            float height = dst.height();
            float left = 0;
            float right = 0;
            float top = 0;
            float bottom = 0;
            float actualWidth = view.getWidth();
            float actualHeight = view.getHeight();

            // Center the image when it is smaller than the view, else keep the view covered
            if (width < actualWidth) {

                // Example: a 720 px wide image in a 1080 px view gets left = right = 180, so its x
                // translation is pinned to 180 and it stays centred.
                left = (actualWidth - width) / 2;
                right = left;
            } else {

                // Example: a 1500 px wide image in a 1080 px view may translate between -420 and
                // 0, so its edges never come inside the view.
                left = -(width - actualWidth);
                right = 0;
            }

            if (height < actualHeight) {

                top = (actualHeight - height) / 2;
                bottom = top;
            } else {

                top = -(height - actualHeight);
            }

            // With moveFingers, lastTouch is moved by the overshoot, so the finger's current
            // position now maps to the clamped edge and a drag back moves the image at once.
            if (m[Matrix.MTRANS_X] < left) {

                if (moveFingers)
                    lastTouch.x += m[Matrix.MTRANS_X] - left;
                m[Matrix.MTRANS_X] = left;
            }

            if (m[Matrix.MTRANS_X] > right) {

                // Here the whole translation is added to lastTouch; that equals the overshoot when
                // right is 0, as in the view-covering case.
                if (moveFingers)
                    lastTouch.x += m[Matrix.MTRANS_X];
                m[Matrix.MTRANS_X] = right;
            }

            if (m[Matrix.MTRANS_Y] < top) {

                if (moveFingers)
                    lastTouch.y += m[Matrix.MTRANS_Y] - top;
                m[Matrix.MTRANS_Y] = top;
            }

            if (m[Matrix.MTRANS_Y] > bottom) {

                if (moveFingers)
                    lastTouch.y += m[Matrix.MTRANS_Y];
                m[Matrix.MTRANS_Y] = bottom;
            }

            // Only the translation entries are changed; the scale entries are written back as they
            // were read.
            matrix.setValues(m);
        }
    }

    // Fit the image to the view
    public void fitImage(boolean force) {

        // The layout listener clears imageFitted, so limits are recomputed once for each layout
        // change and skipped on repeated calls.
        if (imageFitted)
            return;

        ImageView iv = (ImageView) findViewById(R.id.Target);
        Drawable drawable = iv.getDrawable();
        if (drawable == null)
            return; // If no image to fit, then don't try to do anything

        Rect bounds = new Rect(0, 0, 0, 0);
        // Limits come from the drawable size against the current view size, so they follow
        // rotation or resizing.
        drawable.copyBounds(bounds);

        float bitmapWidth = bounds.width();
        float bitmapHeight = bounds.height();
        float viewWidth = iv.getWidth();
        float viewHeight = iv.getHeight();

        // Compute the image scaling to fit the view/device
        float widthScale = viewWidth / bitmapWidth;
        float heightScale = viewHeight / bitmapHeight;
        // fitScale is the larger ratio, which fills the view and crops one axis; only the force
        // path uses it.
        if (widthScale < heightScale)
            fitScale = heightScale;
        else
            fitScale = widthScale;

        // The smaller ratio shows the whole image. Example: a 720 × 720 image in a 1080 × 1200
        // view gives ratios 1.5 and 1.667, so the minimum is 1.5, the maximum 9 and fitScale
        // 1.667.
        if (widthScale > heightScale)
            widthScale = heightScale;

        // Save min/max scales
        minScale = widthScale * 1.0f;
        minScaleY = widthScale * 1.0f;
        maxScale = widthScale * 6.0f;
        maxScaleY = widthScale * 6.0f;

        // With force the matrix is rebuilt to fill and centre the view; the layout listener passes
        // false, so the existing pan and zoom are kept and only brought back within the new
        // limits.
        if (force) {

            imageMatrix.reset();
            scaleX = scaleY = fitScale;
            imageMatrix.postScale(scaleX, scaleY);
            float translateX = (iv.getWidth() - scaleX * sourceBitmap.getWidth()) / 2.0f;
            float translateY = (iv.getHeight() - scaleY * sourceBitmap.getHeight()) / 2.0f;
            imageMatrix.postTranslate(translateX, translateY);
            savedMatrix.set(imageMatrix);
        }

        // Verify scale within limits
        float[] m = new float[9];
        imageMatrix.getValues(m);

        // An identity matrix (scale 1) with a minimum of 1.5 gets a step of 1.5 here, so the first
        // layout shows the whole image.
        float scaleXStep = 1.0f;
        scaleX = m[Matrix.MSCALE_X];
        if (scaleX > maxScale)
            scaleXStep = maxScale / scaleX;
        else if (scaleX < minScale)
            scaleXStep = minScale / scaleX;

        float scaleYStep = 1.0f;
        scaleY = m[Matrix.MSCALE_Y];
        if (scaleY > maxScaleY)
            scaleYStep = maxScaleY / scaleY;
        else if (scaleY < minScaleY)
            scaleYStep = minScaleY / scaleY;

        imageMatrix.postScale(scaleXStep, scaleYStep);
        imageMatrix.getValues(m);

        scaleX = m[Matrix.MSCALE_X];
        scaleY = m[Matrix.MSCALE_Y];

        // Clamp position
        clampMatrix(iv, imageMatrix, false);

        // Clamping has already centred any axis smaller than the view, so the matrix can be
        // applied as it is.
        iv.setScaleType(ImageView.ScaleType.MATRIX);
        iv.setImageMatrix(imageMatrix);

        imageFitted = true;
    }

    /**
     * Any OK result, which the notes screen launched by onSaveButtonClicked is expected to return,
     * updates the notes and exports the image; a cancelled result does neither.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {

            if (data != null) {

                // A missing extra becomes an empty string; when data itself is null, the previous
                // notes are kept.
                notes = data.getStringExtra("Notes");
                if (notes == null)
                    notes ="";
            }

            exportImage();
        }
    }

    public void onAimPointClick(View view) {

        // The radio buttons only set the mode; drawOverlay then moves the reticle and recomputes
        // the offsets and turret advice.
        aimPointMode = true;
        drawOverlay();
    }

    /**
     * Back leaves through the same path as the close button, so the notes are always returned to
     * the caller.
     */
    @Override
    public void onBackPressed() {
        onCloseButtonClicked(null);
    }

    public void onBlueButtonClicked(View view) {

        // Colour buttons select a group number from 1 to 5 in the same order as the switch in
        // onCreate.
        currentGroup = 3;
        drawOverlay();
    }

    public void onCentimetersClick(View view) {

        useInches = false;
        drawOverlay();
    }

    public void onCloseButtonClicked(View view) {

        ImageView iv = (ImageView) findViewById(R.id.Target);
        // The image is detached before the bitmaps are recycled, so the view does not draw a
        // recycled bitmap; nothing may call drawOverlay after this.
        iv.setImageDrawable(null);

        // Release the bitmaps
        sourceBitmap.recycle();
        bitmap.recycle();

        Intent intent = new Intent();
        // The caller gets the possibly edited notes back with RESULT_OK whether or not an export
        // happened.
        intent.putExtra("Notes", notes);

        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Reads everything from the Intent, builds the corrected image, sets the radio buttons to
     * match the settings and performs the first draw. It finishes with RESULT_CANCELED if the
     * Intent, the markers or the corrected image is missing.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A no-title window must be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_group_measure);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        MainActivity.setImmersiveListener(getWindow());

        Intent intent = getIntent();
        if (intent == null) {

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Grab the marker data
        ArrayList<MainActivity.Marker> allMarkers = (ArrayList<MainActivity.Marker>)intent.getSerializableExtra("Markers");
        // Without a marker list nothing else is read, and the check after this block ends the
        // activity.
        if (allMarkers != null) {

            markers = allMarkers;
            // Defaults used when an extra is absent: group 1, scope units 1026 and a distance of
            // 100.
            currentGroup = intent.getIntExtra("CurrentGroup", 1);
            scopeUnits = intent.getIntExtra("ScopeUnits", 1026);
            notes = intent.getStringExtra("Notes");

            // Corners arrive as ints in the coordinates of the original photo and become floats
            // for setPolyToPoly.
            upperLeftX = (float)intent.getIntExtra("UpperLeftX", -1);
            upperLeftY = (float)intent.getIntExtra("UpperLeftY", -1);
            upperRightX = (float)intent.getIntExtra("UpperRightX", -1);
            upperRightY = (float)intent.getIntExtra("UpperRightY", -1);

            lowerLeftX = (float)intent.getIntExtra("LowerLeftX",-1);
            lowerLeftY = (float)intent.getIntExtra("LowerLeftY",-1);
            lowerRightX = (float)intent.getIntExtra("LowerRightX",-1);
            lowerRightY = (float)intent.getIntExtra("LowerRightY",-1);

            aimX = (float)intent.getIntExtra("AimX", 0);
            aimY = (float)intent.getIntExtra("AimY", 0);

            targetWidth = intent.getFloatExtra("TargetWidth", 12.0f);
            targetHeight = intent.getFloatExtra("TargetHeight", 12.0f);
            targetUnits = intent.getIntExtra("TargetUnits", 1024);

            targetDistance = intent.getIntExtra("TargetDistance", 100);
            targetDistanceUnits = intent.getIntExtra("TargetDistanceUnits", 1024);
            // Only the target size is converted here; the hole size keeps its own unit, chosen by
            // holeInches.
            if (targetUnits == 1025) {

                targetWidth *= 0.393701f;
                targetHeight *= 0.393701f;
            }

            // Get the distance in yards
            targetDistanceYards = (float)targetDistance;
            // Meters are converted to yards with 1.0936, so 100 meters counts as about 109.4 yards
            // in the angular figures.
            if (targetDistanceUnits == 1025)
                targetDistanceYards = (float)(targetDistanceYards * 1.0936);

            byte[] imageBytes = intent.getByteArrayExtra("ImageData");
            if (imageBytes != null) {

                if (imageBytes.length > 0) {

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Mutable decoding of the photo; it is recycled once it has been drawn into
                    // sourceBitmap.
                    options.inMutable = true;

                    Bitmap newBitmap = BitmapFactory.decodeByteArray(imageBytes,0,imageBytes.length,options);
                    if (newBitmap != null)
                    {
                        // Corner order is upper-left, upper-right, lower-left, lower-right, and
                        // dst below must use the same order for the quad to map correctly.
                        float[] src = { upperLeftX, upperLeftY, upperRightX, upperRightY, lowerLeftX, lowerLeftY, lowerRightX, lowerRightY };
                        float aspect = targetWidth / targetHeight;
                        // The corrected image is always 720 px tall, and its width follows the
                        // target's aspect ratio: a 12 × 18 target gives 480 × 720.
                        float bitmapHeight = 720.0f;
                        float bitmapWidth = aspect * bitmapHeight;

                        unitsPerPixel = targetHeight / bitmapHeight;
                        pixelsPerUnit = bitmapHeight / targetHeight;

                        centerX = bitmapWidth / 2.0f;
                        centerY = bitmapHeight / 2.0f;

                        // The aim point is stored relative to the centre, so it lands at the same
                        // spot whatever the corrected width turns out to be.
                        aimScreenX = centerX + aimX;
                        aimScreenY = centerY + aimY;

                        float [] dst = {	0, 0, bitmapWidth, 0, 0, bitmapHeight, bitmapWidth, bitmapHeight	};

                        Matrix mat = new Matrix();
                        // setPolyToPoly builds the perspective transform from the photo's quad to
                        // the rectangle; if it fails, sourceBitmap stays null and the activity
                        // closes cancelled.
                        if( mat.setPolyToPoly( src, 0, dst, 0, 4))	{

                            float [] points = new float[2];
                            for (int i = 0; i < markers.size(); i++) {

                                MainActivity.Marker mark = markers.get(i);

                                points[0] = mark.left;
                                points[1] = mark.top;

                                mat.mapPoints(points);

                                // Markers are rewritten in place and truncated to whole pixels, so
                                // all later statistics work in corrected-bitmap pixels.
                                mark.left = (int)points[0];
                                mark.top = (int)points[1];
                            }

                            sourceBitmap = Bitmap.createBitmap((int)bitmapWidth, (int)bitmapHeight, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(sourceBitmap);
                            Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
                            // The whole photo is drawn through the same matrix used for the
                            // markers, so holes and image line up.
                            canvas.drawBitmap(newBitmap, mat, paint);
                        }

                        newBitmap.recycle();
                    }
                }
            }
        }

        if (sourceBitmap == null || markers == null){

            setResult(RESULT_CANCELED);
            finish();
            return;
        }

        // Show the hole size in user units
        EditText holeText = (EditText)findViewById(R.id.Hole);
        // The text is set before the watcher is attached, so this initial value does not trigger a
        // redraw.
        holeText.setText(String.format(Locale.US, "%.3f", holeValue));
        holeText.addTextChangedListener(holeWatcher);

        // holeInches starts true, so the inch button for the hole size is checked unconditionally.
        RadioButton radioButton = (RadioButton)findViewById(R.id.Radio_HoleInch);
        if (targetUnits == 1024) {

            RadioButton rb = (RadioButton)findViewById(R.id.Radio_Inches);
            rb.setChecked(true);
            useInches = true;
        }
        else {

            RadioButton rb = (RadioButton)findViewById(R.id.Radio_CM);
            rb.setChecked(true);
            useInches = false;
        }

        radioButton.setChecked(true);
        radioButton = (RadioButton)findViewById(R.id.Radio_MIL);
        // Only scope units 1024 select MIL; every other value selects MOA.
        useMoa = scopeUnits != 1024;
        if (useMoa)
            radioButton = (RadioButton)findViewById(R.id.Radio_MOA);
        radioButton.setChecked(true);

        radioButton = (RadioButton)findViewById(aimPointMode ? R.id.Radio_AimPoint : R.id.Radio_Center);
        radioButton.setChecked(true);

        // For a group outside 1 to 5 no case matches, and the aim-point or centre button from the
        // previous step is simply checked again.
        switch (currentGroup) {

            case 1:
                radioButton = (RadioButton) findViewById(R.id.Red);
                break;

            case 2:
                radioButton = (RadioButton) findViewById(R.id.Yellow);
                break;

            case 3:
                radioButton = (RadioButton) findViewById(R.id.Blue);
                break;

            case 4:
                radioButton = (RadioButton) findViewById(R.id.Green);
                break;

            case 5:
                radioButton = (RadioButton) findViewById(R.id.Orange);
                break;
        }

        radioButton.setChecked(true);

        // Setup image handling
        final ImageView imageView = (ImageView)findViewById(R.id.Target);
        imageView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View view, MotionEvent event) {

                return handleTouch(view, event);
            }
        });

        // Each layout change clears imageFitted and refits, so the zoom limits follow the view's
        // size.
        imageView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {

                imageFitted = false;
                fitImage(false);
            }
        });

        // First draw: fills all TextViews and shows the overlay before any user input.
        drawOverlay();
    }

    public void onGreenButtonClicked(View view) {

        currentGroup = 4;
        drawOverlay();
    }

    public void onHoleCMClick(View view) {

        holeInches = false;
        drawOverlay();
    }

    /**
     * Starts from the field's text rather than holeValue, so a value typed but not yet accepted is
     * the base; unreadable text counts as 0 and ends up as 0.1.
     */
    public void onHoleDecrement(View view) {

        EditText holeText = (EditText)findViewById(R.id.Hole);
        try {

            holeValue = Float.parseFloat(holeText.getText().toString());
        }
        catch (Exception ex) {

            holeValue = 0.0f;
        }

        // Example: 0.250 becomes 0.245, then it is clamped to 0.1 to 1.0.
        holeValue -= holeStep;
        if (holeValue > 1.000f)
            holeValue = 1.000f;
        if (holeValue < 0.100f)
            holeValue = 0.100f;

        // Setting the text also fires holeWatcher, which applies the same clamp and redraws once
        // more.
        holeText.setText(String.format(Locale.US, "%.3f", holeValue));
        drawOverlay();
    }

    public void onHoleInchClick(View view) {

        holeInches = true;
        drawOverlay();
    }

    public void onHoleIncrement(View view) {

        EditText holeText = (EditText)findViewById(R.id.Hole);
        try {

            holeValue = Float.parseFloat(holeText.getText().toString());
        }
        catch (Exception ex) {

            holeValue = 0.0f;
        }

        holeValue += holeStep;
        if (holeValue > 1.000f)
            holeValue = 1.000f;
        if (holeValue < 0.100f)
            holeValue = 0.100f;

        holeText.setText(String.format(Locale.US, "%.3f", holeValue));
        drawOverlay();
    }

    public void onInchesClick(View view) {

        useInches = true;
        drawOverlay();
    }

    /**
     * Back and menu both close the screen on key down; any other key goes to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean handled = false;

        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {

            int action = event.getAction();

            if (action == KeyEvent.ACTION_DOWN) {

                onCloseButtonClicked(null);
                handled = true;
            }
        }

        if (!handled)
            return super.onKeyDown(keyCode, event);

        return true;
    }

    public void onMILClick(View view) {
        useMoa = false;
        drawOverlay();
    }

    public void onMOAClick(View view) {

        useMoa = true;
        drawOverlay();
    }

    public void onOrangeButtonClicked(View view) {

        currentGroup = 5;
        drawOverlay();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    public void onRedButtonClicked(View view) {

        currentGroup = 1;
        drawOverlay();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Immersive mode is applied again on each resume, and again in onWindowFocusChanged when
        // focus returns.
        MainActivity.setImmersive(getWindow());
    }

    public void onSaveButtonClicked(View view) {

        // Get notes from user
        Intent intent = new Intent(this, GroupMeasureNotesActivity.class);
        intent.putExtra("Notes", notes);
        // The request code is not checked in onActivityResult, so the result of this request leads
        // straight to the export.
        startActivityForResult(intent,0);
    }

    public void onTargetCenterClick(View view) {

        aimPointMode = false;
        drawOverlay();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Requesting focus on the parent layout moves focus away from any child view, such as the
        // hole-size field.
        if (hasFocus) {

            MainActivity.setImmersive(getWindow());

            // Move focus to the parent layout
            View parentLayout = findViewById(R.id.Parent);
            parentLayout.requestFocus();
        }
    }

    public void onYellowButtonClicked(View view) {

        currentGroup = 2;
        drawOverlay();
    }
}
