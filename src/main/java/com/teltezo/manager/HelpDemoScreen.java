/*
 * Runs a help screen that replays a fixed set of eight target images in a demo. On start, onCreate
 * loads the images one by one through storeThumbnail, which keeps a JPEG copy of each in the
 * static frameJpegs list and adds a numbered thumbnail to the history strip. Tapping a thumbnail
 * selects a frame, and refreshPreview shows it alternating with the frame before it. Decoded
 * frames and thumbnails are drawn through cachedFrames, bitmap/canvas pairs keyed by size and a
 * mode code. showFrame recycles the bitmaps of the drawable it replaces unless isDisposable says
 * they are still held. The image matrix is fitted once by fitImageToView and kept in bounds by
 * clampMatrix, while most sidebar buttons only hide the sidebar and show a demo-mode toast.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.StrictMode;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.core.content.ContextCompat;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

public class HelpDemoScreen extends Activity {
    float fillScale;
    /**
     * addThumbnail posts through this so that scrolling and refitting run after the current UI
     * work finishes.
     */
    Handler handler = new Handler();
    /**
     * Holds 100 until onWindowFocusChanged computes the display height left after the button row,
     * info bar and thumbnail bar.
     */
    int availableHeight = 100;
    int offsetX;
    int offsetY;
    Matrix savedMatrix;
    Matrix targetMatrix;
    static final Object lock = new Object();
    // JPEG-compressed copies of every demo frame, indexed by history position
    private static ArrayList<byte[]> frameJpegs = new ArrayList<>();
    /**
     * Number of frames stored by this instance; right after each store it is also the 1-based
     * label of the newest thumbnail.
     */
    int frameCount = 0;
    /**
     * Mode codes used across the class: showFrame treats 1024 as a single BitmapDrawable, 1025 as
     * an AnimationDrawable and 1026 as a TransitionDrawable. The same values key cachedFrames:
     * 1024 for the selected frame, 1025 for the preceding frame and 1026 for thumbnails. Reads and
     * writes go through getMode and setMode under lock.
     */
    int mode = 1025;
    Bitmap previousImage = null;
    int crossX;
    int crossY;
    int buttonX;
    int buttonY;
    int ringX;
    int ringY;
    int shotX;
    int shotY;
    boolean needsRefit;
    /**
     * When set, the next posted refit in addThumbnail clears matrixApplied so that fitImageToView
     * does its work again.
     */
    boolean useFilter = false;
    /**
     * Once decodeFrame sets this, decoding never passes inBitmap again, and each decoded bitmap is
     * recycled after it has been drawn into the cache.
     */
    boolean bitmapReuseDisabled;
    boolean showCrosshair = false;
    /**
     * Guards fitImageToView: once the fitted matrix has been applied, later calls do nothing until
     * this is cleared.
     */
    boolean matrixApplied = false;
    boolean sidebarVisible = true;
    int centerX;
    int centerY;
    /**
     * The last decoded frame, offered to the decoder as inBitmap for the next decode; decodeFrame
     * recycles it when it is replaced.
     */
    Bitmap reusableBitmap = null;
    /**
     * Mode of the drawable currently in MyImage. It starts at 0, so the first showFrame recycles
     * nothing.
     */
    int previousMode = 0;
    Bitmap firstBitmap = null;
    Bitmap secondBitmap = null;
    Bitmap thirdBitmap = null;
    Bitmap fourthBitmap = null;
    int decodeCount = 0;
    /**
     * Zero-based index into frameJpegs and into the history strip's children; it equals the
     * thumbnail label minus one.
     */
    int selectedIndex = 0;
    /**
     * Zoom limits: fitImageToView sets the minimum to the fit scale and the maximum to six times
     * that scale.
     */
    float baseMinScale = 1.0f;
    float baseMaxScale = 6.0f;
    float minScale = 1.0f;
    float maxScale = 6.0f;
    /**
     * Receives clamp corrections, in image units, only when clampMatrix runs with deltaMode.
     */
    PointF translation = new PointF();
    MainActivity.MatrixState fitState = new MainActivity.MatrixState();
    MainActivity.MatrixState savedState = new MainActivity.MatrixState();
    MainActivity.MatrixState currentState = new MainActivity.MatrixState();
    ArrayList<Object> markers = null;
    /**
     * Thumbnail height in pixels. addThumbnail scales each frame to it, and onWindowFocusChanged
     * subtracts it from the available height.
     */
    int barHeight = 110;
    private ScrollView sidebarScroll;
    /**
     * Searched in insertion order by findOrCreateFrame, where the first entry that matches wins.
     */
    ArrayList<CachedFrame> cachedFrames = new ArrayList<>();

    /**
     * Stores a JPEG copy at quality 75 for later playback and returns the ratio of the stored size
     * to the original. For example, 640x480 first scales to 1280x960. That is taller than 720, so
     * it becomes 960x720 and the scale is 1.5. A bitmap wider than 1280 keeps its width, unless it
     * is taller than 720. The history thumbnail is built from the original
     * bitmap, not from the JPEG.
     */
    private float storeThumbnail(BitmapDrawable drawable) {
        Bitmap bitmap = drawable.getBitmap();
        int maxWidth = 1280;
        int maxHeight = 720;
        if (bitmap.getWidth() > maxWidth) {
            maxWidth = bitmap.getWidth();
        }
        int scaledHeight = (int)((maxWidth / (float)bitmap.getWidth()) * bitmap.getHeight());
        int scaledWidth = maxWidth;
        if (scaledHeight > maxHeight) {
            scaledWidth = (int)((maxHeight / (float)bitmap.getHeight()) * bitmap.getWidth());
            scaledHeight = maxHeight;
        }
        float scale = scaledWidth / (float)bitmap.getWidth();
        Bitmap scaled = Bitmap.createScaledBitmap(bitmap, scaledWidth, scaledHeight, true);
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        scaled.compress(Bitmap.CompressFormat.JPEG, 75, output);
        byte[] data = output.toByteArray();
        // The JPEG bytes are already in memory, so the scaled bitmap is freed at once; the
        // drawable's own bitmap is not recycled here.
        scaled.recycle();
        // The JPEG's list position matches the new frameCount minus one, which addThumbnail then
        // uses as the selected index.
        HelpDemoScreen.frameJpegs.add(data);
        ++this.frameCount;
        bitmap = drawable.getBitmap();
        LinearLayout imageHistory = this.findViewById(R.id.MyImageHistory);
        // frameCount must already be incremented at this point, because addThumbnail reads it for
        // both the label and the selection.
        this.addThumbnail(bitmap, imageHistory);
        return scale;
    }

    /**
     * Shows the selected frame and the one before it as a looping two-frame animation, 500 ms per
     * frame. For example, selectedIndex 7 decodes list entries 7 and 6, the thumbnails labelled 8
     * and 7. With selectedIndex 0 only one frame exists, and an index outside frameJpegs gives an
     * empty animation.
     */
    private void playPreviewAnimation() {
        Bitmap selected = null;
        Bitmap preceding = null;
        int frameIndex = this.selectedIndex;
        if (frameIndex >= 0 && frameIndex < frameJpegs.size()) {
            // decodeFrame draws into the cache entry for mode 1024, and getCachedBitmap with a
            // null source returns the first entry of that mode.
            this.decodeFrame(frameIndex, 1024);
            selected = this.getCachedBitmap(null, 1024);
            // Steps back only after a valid selection, so an out-of-range selectedIndex shows
            // neither frame.
            --frameIndex;
        }
        if (frameIndex >= 0 && frameIndex < frameJpegs.size()) {
            this.decodeFrame(frameIndex, 1025);
            preceding = this.getCachedBitmap(null, 1025);
        }
        AnimationDrawable animation = new AnimationDrawable();
        if (selected != null || preceding != null) {
            if (selected != null) {
                // Each frame gets its own mutable copy. The animation then shares no bitmap with
                // the cache, so showFrame may recycle these bitmaps when the animation is
                // replaced.
                animation.addFrame(new BitmapDrawable(this.getResources(), selected.copy(Bitmap.Config.ARGB_8888, true)), 500);
            }
            if (preceding != null) {
                animation.addFrame(new BitmapDrawable(this.getResources(), preceding.copy(Bitmap.Config.ARGB_8888, true)), 500);
            }
            animation.setOneShot(false);
        }
        // Passed as mode 1025 so that the next showFrame casts this drawable back to
        // AnimationDrawable when it replaces it.
        this.showFrame(animation, 1025, true);
        animation.start();
    }

    /**
     * Blocks the calling thread; onCreate calls it from its worker thread. An interrupt ends the
     * wait early and prints a stack trace.
     */
    public void sleepMillis(int durationMs) {
        try {
            Thread.sleep(durationMs);
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Decodes one stored JPEG and draws it, through drawOverlay, into the cache entry for its size
     * and frameMode. Only the upper bound of index is checked here; callers check that it is not
     * negative.
     */
    void decodeFrame(int index, int frameMode) {
        byte[] frameBytes = null;
        if (index < frameJpegs.size()) {
            frameBytes = frameJpegs.get(index);
        }
        if (frameBytes != null) {
            Bitmap decoded = null;
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // inBitmap lets the decoder write into the previous frame's bitmap instead of
            // allocating a new one. A null result with inBitmap set, for example from a size
            // mismatch, turns reuse off for the rest of this activity; frames are then decoded
            // without it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && this.reusableBitmap != null) {
                opts.inBitmap = this.reusableBitmap;
            }
            opts.inMutable = true;
            // With reuse disabled, this first attempt is skipped and the plain decode below is the
            // only one.
            if (!this.bitmapReuseDisabled) {
                try {
                    ++this.decodeCount;
                    decoded = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.length, opts);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            // Retries without inBitmap only when reuse was requested or is already off. A failed
            // decode with no inBitmap while reuse is on is not retried, and nothing is drawn.
            if (decoded == null && (opts.inBitmap != null || this.bitmapReuseDisabled)) {
                this.bitmapReuseDisabled = true;
                opts.inBitmap = null;
                try {
                    ++this.decodeCount;
                    decoded = BitmapFactory.decodeByteArray(frameBytes, 0, frameBytes.length, opts);
                }
                catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (decoded != null) {
                this.drawOverlay(decoded, frameMode);
            }
            if (!this.bitmapReuseDisabled) {
                if (this.reusableBitmap != null) {
                    // When the decoder wrote into reusableBitmap it returns that same object, so
                    // there is nothing to swap or recycle.
                    if (decoded == this.reusableBitmap) {
                        return;
                    }
                    if (this.reusableBitmap != null && !this.reusableBitmap.isRecycled()) {
                        this.reusableBitmap.recycle();
                    }
                }
                // A failed decode leaves null here, so the next decode runs without inBitmap.
                this.reusableBitmap = decoded;
            } else {
                // drawOverlay has already copied the pixels into the cache canvas, so the decoded
                // bitmap is not needed afterwards.
                if (decoded != null && !decoded.isRecycled()) {
                    decoded.recycle();
                }
                if (this.reusableBitmap != null) {
                    if (!this.reusableBitmap.isRecycled()) {
                        this.reusableBitmap.recycle();
                    }
                    this.reusableBitmap = null;
                }
            }
        }
    }

    /**
     * Copies canvasBitmap onto the cached bitmap of the same size and frameMode. A newly created
     * cache entry already starts as a copy of it, so the draw matters mainly when an existing
     * entry still holds an earlier frame.
     */
    public void drawOverlay(Bitmap canvasBitmap, int frameMode) {
        if (canvasBitmap == null) {
            return;
        }
        Canvas canvas = this.getCanvas(canvasBitmap, frameMode);
        // Filtered drawing through targetMatrix runs only when useFilter is set and a target
        // matrix exists; otherwise the bitmap is drawn unchanged at the origin.
        if (this.useFilter && this.targetMatrix != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setFilterBitmap(true);
            canvas.drawBitmap(canvasBitmap, this.targetMatrix, paint);
        } else {
            canvas.drawBitmap(canvasBitmap, 0.0f, 0.0f, null);
        }
        // The marker is four short diagonals aimed at (centerX, centerY). Each runs from 20 px to
        // 5 px off the centre along both axes and is drawn once at width 4 and again at width 2 in
        // the same colour.
        if (this.showCrosshair && this.targetMatrix != null) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(4.0f);
            paint.setColor(Color.DKGRAY);
            int cx = this.centerX;
            int cy = this.centerY;
            float outerLeft = cx - 20.0f;
            float outerTop = cy - 20.0f;
            float innerLeft = cx - 5.0f;
            float innerTop = cy - 5.0f;
            canvas.drawLine(outerLeft, outerTop, innerLeft, innerTop, paint);
            float outerRight = cx + 20.0f;
            float innerRight = cx + 5.0f;
            canvas.drawLine(outerRight, outerTop, innerRight, innerTop, paint);
            float outerBottom = cy + 20.0f;
            float innerBottom = cy + 5.0f;
            canvas.drawLine(outerLeft, outerBottom, innerLeft, innerBottom, paint);
            canvas.drawLine(outerRight, outerBottom, innerRight, innerBottom, paint);
            paint.setStrokeWidth(2.0f);
            canvas.drawLine(outerLeft, outerTop, innerLeft, innerTop, paint);
            canvas.drawLine(outerRight, outerTop, innerRight, innerTop, paint);
            canvas.drawLine(outerLeft, outerBottom, innerLeft, innerBottom, paint);
            canvas.drawLine(outerRight, outerBottom, innerRight, innerBottom, paint);
        }
    }

    /**
     * Builds a labelled thumbnail barHeight pixels tall, appends it to the history strip and
     * selects it. For a 640x480 frame, 110/480 gives a scale near 0.229 and a width of 146. A
     * width that rounds to 0, or a zero barHeight, adds nothing.
     */
    void addThumbnail(Bitmap sourceBitmap, LinearLayout imageHistory) {
        float scale = this.barHeight / (float)sourceBitmap.getHeight();
        int thumbWidth = (int)(sourceBitmap.getWidth() * scale);
        if (this.barHeight != 0 && thumbWidth != 0) {
            HistoryThumb thumb = new HistoryThumb(this);
            // storeThumbnail has already incremented frameCount, so the label is 1-based and
            // selectedIndex points at the new frame's list position.
            this.selectedIndex = (thumb.index = this.frameCount) - 1;
            thumb.thumbWidth = thumbWidth;
            thumb.thumbHeight = this.barHeight;
            Bitmap scaledBitmap = Bitmap.createScaledBitmap(sourceBitmap, thumbWidth, this.barHeight, false);
            // Thumbnails of the same size share one mode-1026 cache entry, so the scaled frame is
            // drawn onto it first, before the label.
            Canvas canvas = this.getCanvas(scaledBitmap, 1026);
            canvas.drawBitmap(scaledBitmap, 0.0f, 0.0f, null);
            String label = Integer.toString(thumb.index);
            // Text metrics scale relative to an 84 px bar. At the default 110 px the factor is
            // about 1.31, which gives a text size near 21 and padding near 5.2.
            float density = this.barHeight / 84.0f;
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setTypeface(Typeface.create("Arial", Typeface.NORMAL));
            paint.setColor(Color.rgb(255, 255, 255));
            paint.setTextSize(density * 16.0f);
            float padding = density * 4.0f;
            Rect labelRect = new Rect();
            float textWidth = paint.measureText(label, 0, label.length());
            labelRect.left = 0;
            labelRect.top = -1;
            // The green box starts at the top-left corner. It spans the measured text width plus
            // padding on both sides, and the text height plus padding.
            labelRect.right = (int)(textWidth + 2.0f * padding);
            labelRect.bottom = (int)(paint.descent() - paint.ascent() + (padding - 1.0f));
            Paint fillPaint = new Paint();
            fillPaint.setStyle(Paint.Style.FILL);
            fillPaint.setFlags(Paint.ANTI_ALIAS_FLAG);
            fillPaint.setColor(this.getResources().getColor(R.color.app_green));
            Path labelPath = new Path();
            labelPath.addRect(labelRect.left, labelRect.top, labelRect.right, labelRect.bottom, Path.Direction.CW);
            canvas.drawPath(labelPath, fillPaint);
            // The baseline sits padding plus one pixel above the bottom of the box.
            canvas.drawText(label, padding, labelRect.bottom - padding - 1.0f, paint);
            // A separate copy is needed because the next thumbnail of this size reuses the cache
            // bitmap; the copy also lets scaledBitmap be recycled right after.
            Bitmap thumbCopy = this.getCachedCopy(scaledBitmap, 1026);
            thumb.setImageBitmap(thumbCopy);
            scaledBitmap.recycle();
            thumb.setOnClickListener(this.thumbnailClickListener);
            imageHistory.addView(thumb);
            // Runs after the current UI work. When onCreate adds several thumbnails in one pass,
            // each of these runs only after refreshPreview has set the image. The refit acts only
            // if an image is shown, and fitImageToView does nothing while matrixApplied is still
            // set.
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    HelpDemoScreen.this.scrollHistoryToSelected();
                    ImageView image = HelpDemoScreen.this.findViewById(R.id.MyImage);
                    if (image.getDrawable() != null) {
                        if (HelpDemoScreen.this.needsRefit) {
                            HelpDemoScreen.this.matrixApplied = false;
                            HelpDemoScreen.this.needsRefit = false;
                        }
                        HelpDemoScreen.this.fitImageToView(true, true);
                        HelpDemoScreen.this.clampMatrix(image, HelpDemoScreen.this.currentState.baseMatrix, false);
                    }
                }
            });
        }
    }

    /**
     * Replaces the image in MyImage and recycles the bitmaps of the drawable it replaces.
     * previousMode says how to cast that old drawable, so mode must match the type of frame: 1024
     * for a BitmapDrawable, 1025 for an AnimationDrawable and 1026 for a TransitionDrawable.
     */
    void showFrame(Drawable frame, int mode, boolean forceRefresh) {
        ImageView image = this.findViewById(R.id.MyImage);
        image.setVisibility(View.VISIBLE);
        Drawable previousDrawable = image.getDrawable();
        // The new drawable is installed before recycling, so the view never draws from a recycled
        // bitmap.
        image.setImageDrawable(frame);
        // A previousMode of 0, or any other code not listed, recycles nothing.
        switch (this.previousMode) {
            default: {
                break;
            }
            case 1026: {
                TransitionDrawable transition = (TransitionDrawable)previousDrawable;
                for (int i = 0; i < transition.getNumberOfLayers(); ++i) {
                    BitmapDrawable layer = (BitmapDrawable)transition.getDrawable(i);
                    boolean disposable = this.isDisposable(layer.getBitmap());
                    if (disposable && !layer.getBitmap().isRecycled()) {
                        layer.getBitmap().recycle();
                    }
                }
                break;
            }
            case 1025: {
                AnimationDrawable animationDrawable = (AnimationDrawable)previousDrawable;
                for (int i = 0; i < animationDrawable.getNumberOfFrames(); ++i) {
                    BitmapDrawable frameDrawable = (BitmapDrawable)animationDrawable.getFrame(i);
                    boolean disposable = this.isDisposable(frameDrawable.getBitmap());
                    if (disposable && !frameDrawable.getBitmap().isRecycled()) {
                        frameDrawable.getBitmap().recycle();
                    }
                }
                break;
            }
            case 1024: {
                BitmapDrawable bitmapDrawable = (BitmapDrawable)previousDrawable;
                boolean disposable = this.isDisposable(bitmapDrawable.getBitmap());
                // When the same bitmap is shown again in mode 1024 it is kept; otherwise the new
                // frame would be recycled as it appears.
                if (disposable && mode == 1024 && frame != null) {
                    Bitmap newBitmap = ((BitmapDrawable)frame).getBitmap();
                    if (newBitmap == bitmapDrawable.getBitmap()) {
                        disposable = false;
                    }
                }
                if (disposable && !bitmapDrawable.getBitmap().isRecycled()) {
                    bitmapDrawable.getBitmap().recycle();
                }
                break;
            }
        }
        this.previousMode = mode;
    }

    /**
     * Keeps the mapped drawable inside the view. A side smaller than the view is centred, and a
     * larger side may only move so far that no gap opens at either edge. For a 1000 px view and
     * 1500 px wide content, x translation is held between -500 and 0, so 100 becomes 0 and -700
     * becomes -500. Content 600 px wide is always placed at 200.
     */
    public void clampMatrix(View view, Matrix matrix, boolean deltaMode) {
        ImageView image = (ImageView)view;
        Drawable drawable = image.getDrawable();
        if (drawable != null) {
            Rect bounds = new Rect(0, 0, 0, 0);
            drawable.copyBounds(bounds);
            RectF transformedBounds = new RectF(bounds);
            transformedBounds.set(bounds);
            matrix.mapRect(transformedBounds);
            // Indexes 0 and 4 of the matrix values hold the x and y scales, and indexes 2 and 5
            // hold the x and y translations.
            float[] values = new float[9];
            matrix.getValues(values);
            float width = transformedBounds.width();
            float height = transformedBounds.height();
            float viewWidth = view.getWidth();
            float viewHeight = view.getHeight();
            float minX = 0.0f;
            float maxX = 0.0f;
            if (width < viewWidth) {
                maxX = minX = (viewWidth - width) / 2.0f;
            } else {
                minX = -(width - viewWidth);
            }
            float minY = 0.0f;
            float maxY = 0.0f;
            if (height < viewHeight) {
                maxY = minY = (viewHeight - height) / 2.0f;
            } else {
                minY = -(height - viewHeight);
            }
            // With deltaMode set, each correction is also added to translation after dividing by
            // the scale; every call in this class passes false.
            if (values[2] < minX) {
                if (deltaMode) {
                    this.translation.x += (values[2] - minX) / values[0];
                }
                values[2] = minX;
            }
            if (values[2] > maxX) {
                if (deltaMode) {
                    this.translation.x += values[2] / values[0];
                }
                values[2] = maxX;
            }
            if (values[5] < minY) {
                if (deltaMode) {
                    this.translation.y += (values[5] - minY) / values[4];
                }
                values[5] = minY;
            }
            if (values[5] > maxY) {
                if (deltaMode) {
                    this.translation.y += values[5] / values[4];
                }
                values[5] = maxY;
            }
            matrix.setValues(values);
        }
    }

    /**
     * Writes mode under the static lock, which getMode shares.
     */
    public void setMode(Integer mode) {
        synchronized (lock) {
            this.mode = mode;
        }
    }

    /**
     * Does nothing while matrixApplied is set. fillScale is the larger of the two view/image
     * ratios, so the image covers the view; the smaller ratio sets the zoom limits at 1x and 6x of
     * it. For example, 800x600 in a 1000x500 view gives ratios of 1.25 and about 0.833, so the
     * limits are about 0.833 and 5.
     */
    public void fitImageToView(boolean resetFit, boolean fitToWidth) {
        if (!this.matrixApplied) {
            ImageView image = this.findViewById(R.id.MyImage);
            Drawable drawable = image.getDrawable();
            if (drawable != null) {
                Rect bounds = new Rect(0, 0, 0, 0);
                drawable.copyBounds(bounds);
                float imageWidth = bounds.width();
                float imageHeight = bounds.height();
                int viewWidth = image.getWidth();
                int viewHeight = image.getHeight();
                float widthScale = viewWidth / imageWidth;
                float heightScale = viewHeight / imageHeight;
                this.fillScale = widthScale < heightScale ? heightScale : widthScale;
                float fitScale = widthScale > heightScale ? heightScale : widthScale;
                this.baseMinScale = 1.0f * fitScale;
                this.baseMaxScale = fitScale * 6.0f;
                this.minScale = this.baseMinScale;
                this.maxScale = this.baseMaxScale;
                // With resetFit, the starting scale is fillScale when fitToWidth is set, else the
                // fit scale, and the image is centred in the view. In the example this gives
                // 1000x750 at offset (0, -125). savedState gets the same scale without the
                // centring.
                if (resetFit) {
                    this.fitState.reset();
                    this.fitState.scaleX = fitToWidth ? this.fillScale : this.baseMinScale;
                    this.fitState.scaleY = fitToWidth ? this.fillScale : this.minScale;
                    this.fitState.baseMatrix.postScale(this.fitState.scaleX, this.fitState.scaleY);
                    float offsetX = (image.getWidth() - this.fitState.scaleX * imageWidth) / 2.0f;
                    float offsetY = (image.getHeight() - this.fitState.scaleY * imageHeight) / 2.0f;
                    this.fitState.baseMatrix.postTranslate(offsetX, offsetY);
                    this.fitState.savedMatrix.set(this.fitState.baseMatrix);
                    this.currentState.copyFrom(this.fitState);
                    this.savedState.reset();
                    this.savedState.scaleX = this.fitState.scaleX;
                    this.savedState.scaleY = this.fitState.scaleY;
                    this.savedState.baseMatrix.postScale(this.savedState.scaleX, this.savedState.scaleY);
                    this.savedState.savedMatrix.set(this.savedState.baseMatrix);
                }
                // A correcting factor then pulls each scale into range. postScale also scales the
                // translation, which clampMatrix corrects afterwards. In the example, 1.25 already
                // lies within 0.833 to 5, and the -125 offset lies within the allowed range of
                // -250 to 0.
                float[] values = new float[9];
                this.currentState.baseMatrix.getValues(values);
                this.currentState.scaleX = values[0];
                float scaleX = 1.0f;
                if (this.currentState.scaleX > this.baseMaxScale) {
                    scaleX = this.baseMaxScale / this.currentState.scaleX;
                } else if (this.currentState.scaleX < this.baseMinScale) {
                    scaleX = this.baseMinScale / this.currentState.scaleX;
                }
                this.currentState.scaleY = values[4];
                float scaleY = 1.0f;
                if (this.currentState.scaleY > this.maxScale) {
                    scaleY = this.maxScale / this.currentState.scaleY;
                } else if (this.currentState.scaleY < this.minScale) {
                    scaleY = this.minScale / this.currentState.scaleY;
                }
                this.currentState.baseMatrix.postScale(scaleX, scaleY);
                this.currentState.baseMatrix.getValues(values);
                this.currentState.scaleX = values[0];
                this.currentState.scaleY = values[4];
                this.clampMatrix(image, this.currentState.baseMatrix, false);
                // This must come after the clamp, because the view takes the matrix as it stands
                // at this call.
                image.setImageMatrix(this.currentState.baseMatrix);
                this.matrixApplied = true;
            }
        }
    }

    /**
     * Returns false after the demo-mode toast when no target matrix exists; otherwise returns
     * true.
     */
    public boolean openGrid() {
        if (this.targetMatrix == null) {
            this.enterDemoMode();
            return false;
        }
        Intent gridIntent = new Intent(this, GridActivity.class);
        return true;
    }

    /**
     * A bitmap may be recycled only if it is none of the four held bitmap fields and is not the
     * bitmap of the first mode-1024 cache entry.
     */
    boolean isDisposable(Bitmap bitmap) {
        return bitmap != this.firstBitmap && bitmap != this.secondBitmap && bitmap != this.thirdBitmap && bitmap != this.fourthBitmap && bitmap != this.getCachedBitmap(null, 1024);
    }

    /**
     * Maps a thumbnail's 1-based label back to a list index. An index of 0, the field's default,
     * is ignored and returns false.
     */
    boolean onThumbnailClick(View thumbView) {
        int thumbIndex = ((HistoryThumb)thumbView).index;
        if (thumbIndex > 0) {
            this.selectedIndex = thumbIndex - 1;
            this.refreshPreview();
            return true;
        }
        return false;
    }

    /**
     * Returns the cache's own bitmap, not a copy, so drawing into it changes the cache. With a
     * null bitmap it only finds an existing entry of that mode and never creates one.
     */
    public Bitmap getCachedBitmap(Bitmap bitmap, int frameMode) {
        CachedFrame cachedFrame = this.findOrCreateFrame(bitmap, frameMode);
        if (cachedFrame != null) {
            return cachedFrame.bitmap;
        }
        return null;
    }

    /**
     * Has three outcomes: no markers gives one toast, markers without a target matrix give
     * another, and markers with a target matrix show nothing.
     */
    public void showMeasureWarning() {
        Context context;
        String message;
        if (this.markers != null && this.markers.size() != 0) {
            if (this.targetMatrix != null) {
                return;
            }
            context = this.getApplicationContext();
            message = "You must do target setup first!";
        } else {
            context = this.getApplicationContext();
            message = "There are no markers to measure!";
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The scroll view's visibility follows every call, but the fade and slide run only when the
     * state changes. Hiding slides the sidebar right by its own width, and hideImmediately also
     * makes it invisible at once.
     */
    public void setSidebarVisible(boolean visible, boolean hideImmediately) {
        if (this.sidebarScroll != null) {
            this.sidebarScroll.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
        }
        if (this.sidebarVisible != visible) {
            this.sidebarVisible = visible;
            RelativeLayout sidebar = this.findViewById(R.id.Sidebar);
            if (visible) {
                // Showing the sidebar resets its scroll to the top.
                this.sidebarScroll.scrollTo(0, 0);
                sidebar.setVisibility(View.VISIBLE);
                sidebar.setAlpha(0.0f);
                sidebar.animate().alpha(1.0f);
                sidebar.animate().translationX(0.0f);
            } else {
                if (hideImmediately) {
                    sidebar.setVisibility(View.INVISIBLE);
                }
                sidebar.animate().alpha(0.0f);
                sidebar.animate().translationX(sidebar.getWidth());
            }
        }
    }

    /**
     * Returns a mutable copy that the caller owns and may recycle without affecting the cache.
     * Like getCachedBitmap, it creates a cache entry when a bitmap is given.
     */
    public Bitmap getCachedCopy(Bitmap bitmap, int frameMode) {
        CachedFrame cachedFrame = this.findOrCreateFrame(bitmap, frameMode);
        if (cachedFrame != null) {
            return cachedFrame.bitmap.copy(Bitmap.Config.ARGB_8888, true);
        }
        return null;
    }

    public boolean returnToIntroduction() {
        BaseActivity.difficultyPending = true;
        this.startActivity(new Intent(this, IntroductionScreenActivity.class));
        // Finishing here keeps this screen off the back stack behind the introduction.
        this.finish();
        return true;
    }

    /**
     * The canvas draws into the cached bitmap. A new entry starts as a copy of bitmap, and a null
     * bitmap with no entry of that mode returns null.
     */
    public Canvas getCanvas(Bitmap bitmap, int frameMode) {
        CachedFrame cachedFrame = this.findOrCreateFrame(bitmap, frameMode);
        if (cachedFrame != null) {
            return cachedFrame.canvas;
        }
        return null;
    }

    /**
     * Mode is set to 1025 first, because highlightSelectedThumbnail marks the selected thumbnail
     * only in that mode.
     */
    public void refreshPreview() {
        this.setMode(1025);
        this.playPreviewAnimation();
        this.highlightSelectedThumbnail();
        this.scrollHistoryToSelected();
    }

    // Looks up a cached bitmap/canvas pair by size and mode, creating one from the source if none exists
    public CachedFrame findOrCreateFrame(Bitmap source, int mode) {
        // A null source matches the first entry of the mode whatever its size; a non-null source
        // needs width, height and mode to match.
        for (int i = 0; i < this.cachedFrames.size(); ++i) {
            CachedFrame candidate = this.cachedFrames.get(i);
            if (source == null) {
                if (mode != candidate.frameMode) continue;
                return candidate;
            }
            if (candidate.width != source.getWidth() || candidate.height != source.getHeight() || mode != candidate.frameMode) continue;
            return candidate;
        }
        if (source != null) {
            CachedFrame created = new CachedFrame();
            created.frameMode = mode;
            // The entry holds a mutable ARGB_8888 copy, so later drawing never touches the source
            // and the source may be recycled.
            created.bitmap = source.copy(Bitmap.Config.ARGB_8888, true);
            created.width = source.getWidth();
            created.height = source.getHeight();
            created.canvas = new Canvas(created.bitmap);
            this.cachedFrames.add(created);
            return created;
        }
        return null;
    }

    /**
     * Same check as openGrid without building an intent: it shows the toast and returns false when
     * targetMatrix is null.
     */
    public boolean ensureTargetSet() {
        if (this.targetMatrix == null) {
            this.enterDemoMode();
            return false;
        }
        return true;
    }

    public void demoModeFallback() {
        this.enterDemoMode();
    }

    /**
     * Scrolls the strip by the least amount needed. A thumbnail cut off on the left is aligned to
     * the left edge, and one cut off on the right is aligned to the right edge. With an 800 px
     * strip at scroll 0 and a thumbnail spanning 1000 to 1146, it scrolls to 1000 - (800 - 146) =
     * 346. A selectedIndex with no child does nothing.
     */
    public void scrollHistoryToSelected() {
        LinearLayout imageHistory = this.findViewById(R.id.MyImageHistory);
        HorizontalScrollView scrollView = this.findViewById(R.id.MyScrollView);
        ImageView selected = (ImageView)imageHistory.getChildAt(this.selectedIndex);
        if (selected != null) {
            int originalStart = selected.getLeft();
            if (scrollView.getScrollX() > originalStart) {
                scrollView.scrollTo(selected.getLeft(), 0);
            } else {
                int originalEnd = selected.getRight();
                if (scrollView.getScrollX() + scrollView.getWidth() < originalEnd) {
                    scrollView.scrollTo(selected.getLeft() - (scrollView.getWidth() - selected.getWidth()), 0);
                }
            }
        }
    }

    /**
     * Runs on the UI thread, immediately when already on it. It clears the tint, background and
     * padding of every thumbnail. Then, in mode 1025 only, it marks the selected one with a tint,
     * a green background and 2 px padding, so the background shows as a frame.
     */
    public void highlightSelectedThumbnail() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                HelpDemoScreen.this.findViewById(R.id.initialize).setVisibility(View.GONE);
                Integer currentMode = HelpDemoScreen.this.getMode();
                TextView infoBar = HelpDemoScreen.this.findViewById(R.id.InfoBar);
                infoBar.setText(R.string.statusbar_review);
                infoBar.setBackgroundColor(ContextCompat.getColor(HelpDemoScreen.this, R.color.player_1));
                infoBar.setTextColor(Color.WHITE);
                LinearLayout imageHistory = HelpDemoScreen.this.findViewById(R.id.MyImageHistory);
                int frameIndex = 0;
                ImageView historyView;
                // getChildAt returns null past the last child, which ends the loop.
                while ((historyView = (ImageView)imageHistory.getChildAt(frameIndex++)) != null) {
                    historyView.setColorFilter(0);
                    historyView.setBackgroundColor(HelpDemoScreen.this.getResources().getColor(R.color.transparent));
                    historyView.setPadding(0, 0, 0, 0);
                }
                // A negative selection is reset here to 0, the first thumbnail.
                if (HelpDemoScreen.this.selectedIndex < 0) {
                    HelpDemoScreen.this.selectedIndex = 0;
                }
                if (currentMode == 1025 && (historyView = (ImageView)imageHistory.getChildAt(HelpDemoScreen.this.selectedIndex)) != null) {
                    historyView.setColorFilter(currentMode == 1025 ? 0x4F0000FF : 0);
                    if (currentMode == 1025) {
                        historyView.setBackgroundColor(HelpDemoScreen.this.getResources().getColor(R.color.app_green));
                        historyView.setPadding(2, 2, 2, 2);
                    }
                }
            }
        });
    }

    /**
     * Reads mode under the same lock that setMode uses.
     */
    public Integer getMode() {
        synchronized (lock) {
            return this.mode;
        }
    }

    /**
     * The shared response of the disabled features: it hides the sidebar at once and shows a short
     * toast.
     */
    public void enterDemoMode() {
        this.setSidebarVisible(false, true);
        Toast.makeText(this.getApplicationContext(), "You are in Demo mode", Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns false, so it consumes no touches and the scroll view still handles them itself.
     */
    final View.OnTouchListener touchBlocker = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return false;
        }
    };

    /**
     * Back goes through returnToIntroduction instead of only closing this screen.
     */
    @Override
    public void onBackPressed() {
        this.returnToIntroduction();
    }

    public void onCloseButton(View view) {
        this.returnToIntroduction();
    }

    /**
     * Sets up the views, then loads the demo frames. A worker thread waits 100 ms and hands the
     * loading to the UI thread, because storeThumbnail adds views.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.demo_screen);
        // An empty builder gives a VM policy with no checks and no penalties.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
        MainActivity.setImmersiveListener(this.getWindow());
        TextView infoBar = this.findViewById(R.id.InfoBar);
        infoBar.setGravity(Gravity.CENTER);
        infoBar.setTextColor(Color.WHITE);
        infoBar.setMaxLines(1);
        this.sidebarScroll = this.findViewById(R.id.sidebarscroll);
        RadioButton targetViewButton = this.findViewById(R.id.Button_TargetView);
        RadioButton liveVideoButton = this.findViewById(R.id.Button_LiveVideo);
        ImageView targetView = this.findViewById(R.id.MyImage);
        targetView.setScaleType(ImageView.ScaleType.MATRIX);
        HorizontalScrollView scrollView = this.findViewById(R.id.MyScrollView);
        scrollView.setOnTouchListener(this.touchBlocker);
        // The feature buttons are disabled, and the image stays hidden until the frames are
        // loaded.
        this.findViewById(R.id.Button_TargetView).setEnabled(false);
        this.findViewById(R.id.Button_LiveVideo).setEnabled(false);
        this.findViewById(R.id.Button_Record).setEnabled(false);
        this.findViewById(R.id.Button_Markers).setEnabled(false);
        this.findViewById(R.id.Button_UndoMark).setEnabled(false);
        this.findViewById(R.id.Button_ShowShot).setEnabled(false);
        targetView.setVisibility(View.INVISIBLE);
        new Thread(new Runnable() {
            @Override
            public void run() {
                HelpDemoScreen.this.sleepMillis(100);
                HelpDemoScreen.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Context context = HelpDemoScreen.this.getApplicationContext();
                        // The scale from target1 converts the marker coordinates below, which are
                        // in target1's original pixels. Loading order decides the thumb numbering,
                        // 1 to 8.
                        // The frames of an earlier visit are dropped first.
                        frameJpegs.clear();
                        float scale = HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target1));
                        HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target2));
                        HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target3));
                        HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target4));
                        HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target5));
                        HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target6));
                        HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target7));
                        HelpDemoScreen.this.storeThumbnail((BitmapDrawable)ContextCompat.getDrawable(context, R.drawable.target8));
                        // After eight loads frameCount is 8, so the last frame, label 8, is
                        // selected and shown together with frame 7.
                        HelpDemoScreen.this.selectedIndex = HelpDemoScreen.this.frameCount - 1;
                        // If scale were 1.5, for example, crossX would be 308 x 1.5 = 462 and
                        // crossY would be 47 x 1.5 = 70.5, truncated to 70.
                        HelpDemoScreen.this.crossX = (int)(308.0f * scale);
                        HelpDemoScreen.this.crossY = (int)(47.0f * scale);
                        HelpDemoScreen.this.buttonX = (int)(584.0f * scale);
                        HelpDemoScreen.this.buttonY = (int)(75.0f * scale);
                        HelpDemoScreen.this.ringX = (int)(315.0f * scale);
                        HelpDemoScreen.this.ringY = (int)(368.0f * scale);
                        HelpDemoScreen.this.shotX = (int)(600.0f * scale);
                        HelpDemoScreen.this.shotY = (int)(367.0f * scale);
                        HelpDemoScreen.this.offsetX = 0;
                        HelpDemoScreen.this.offsetY = 0;
                        HelpDemoScreen.this.centerX = 0;
                        HelpDemoScreen.this.centerY = 0;
                        // With no target matrix, openGrid and ensureTargetSet fall back to the
                        // demo-mode toast.
                        HelpDemoScreen.this.targetMatrix = null;
                        HelpDemoScreen.this.savedMatrix = null;
                        HelpDemoScreen.this.refreshPreview();
                        // The image is shown only now, after refreshPreview has set the animation.
                        HelpDemoScreen.this.findViewById(R.id.MyImage).setVisibility(View.VISIBLE);
                    }
                });
            }
        }).start();
    }

    public void onGroupMeasureClick(View view) {
        this.setSidebarVisible(false, true);
        this.showMeasureWarning();
    }

    /**
     * Toggles the sidebar; hideImmediately is false here, so a hide runs its fade and slide with
     * the sidebar still visible.
     */
    public void onHamburgerClick(View view) {
        this.setSidebarVisible(!this.sidebarVisible, false);
    }

    /**
     * This and the similar handlers below only route to enterDemoMode, which hides the sidebar and
     * shows the toast.
     */
    public void onLiveVideoClick(View view) {
        this.enterDemoMode();
    }

    public void onMarkersClick(View view) {
        this.enterDemoMode();
    }

    public void onRecordClick(View view) {
        this.enterDemoMode();
    }

    public void onSaveSessionClick(View view) {
        this.enterDemoMode();
    }

    /**
     * The result of ensureTargetSet is ignored; with no target it only shows the toast.
     */
    public void onScopeSetupClick(View view) {
        this.setSidebarVisible(false, true);
        this.ensureTargetSet();
    }

    public void onShareFbIconClick(View view) {
        this.enterDemoMode();
    }

    public void onShareInsIconClick(View view) {
        this.enterDemoMode();
    }

    public void onShowShotClick(View view) {
        this.enterDemoMode();
    }

    public void onTargetGridClick(View view) {
        this.setSidebarVisible(false, true);
        this.openGrid();
    }

    public void onTargetSetupClick(View view) {
        this.setSidebarVisible(false, true);
        this.demoModeFallback();
    }

    public void onTargetViewClick(View view) {
        this.enterDemoMode();
    }

    public void onUndoClick(View view) {
        this.enterDemoMode();
    }

    /**
     * Hides the sidebar at once on every focus change, gained or lost. On gaining focus, from
     * KitKat on, it reapplies the immersive flags and computes availableHeight from the real
     * display height. For example, 1080 minus a 120 px button row, a 60 px info bar and the 110 px
     * bar leaves 790.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        this.setSidebarVisible(false, true);
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            View decorView = this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(MainActivity.IMMERSIVE_FLAGS);
            DisplayMetrics metrics = new DisplayMetrics();
            this.getWindowManager().getDefaultDisplay().getRealMetrics(metrics);
            this.availableHeight = metrics.heightPixels;
            this.availableHeight -= this.findViewById(R.id.ButtonLayout).getHeight();
            this.availableHeight -= this.findViewById(R.id.InfoBar).getHeight();
            this.availableHeight -= this.barHeight;
        }
    }

    public void onreturnToMainClick(View view) {
        this.setSidebarVisible(false, true);
        this.returnToIntroduction();
    }

    /**
     * Shared by every thumbnail; the boolean that onThumbnailClick returns is discarded.
     */
    final View.OnClickListener thumbnailClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            HelpDemoScreen.this.onThumbnailClick(view);
        }
    };

    /**
     * A thumbnail in the history strip whose label number is index. Once it has a drawable, it
     * always measures to the precomputed thumbWidth by thumbHeight, ignoring the parent's measure
     * specs.
     */
    public class HistoryThumb extends AppCompatImageView {
        public int thumbWidth = 0;
        public int thumbHeight = 0;
        public int index = 0;

        public HistoryThumb(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            if (this.getDrawable() != null) {
                this.setMeasuredDimension(this.thumbWidth, this.thumbHeight);
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

    /**
     * One cache entry: a mutable bitmap, the canvas that draws into it, the source size it was
     * created for and its mode code.
     */
    class CachedFrame {
        Canvas canvas;
        Bitmap bitmap;
        int width;
        int height;
        int frameMode;
    }
}
