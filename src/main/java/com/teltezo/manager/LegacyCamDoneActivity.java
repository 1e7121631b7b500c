/*
 * Polls a camera's snapshot URL from a Timer thread and shows each frame full screen. Each frame
 * is decoded into one reused mutable bitmap, redrawn into a screen-sized bitmap, and then handed
 * to the ImageView on the UI thread. There, replaceImage recycles the bitmaps of the previous
 * drawable unless canRecycle says they are still held. onCreate reads the intent extras and starts
 * the single poll task, which loops while polling is true. A failed frame download ends the loop
 * and exits to the menu, while the aim-done click forwards the saved extras to the next screen.
 */
package com.teltezo.manager;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class LegacyCamDoneActivity extends BaseActivity{

	/** Legacy Camera Vars  */
	Timer pollTimer = null;
	/**
	 * An empty value makes the poll task probe the snapshot URLs on its first pass and keep
	 * whichever answers.
	 */
	String cameraUrl = LEGACY_CAMERA_URL;
	ProgressDialog progressDialog = null;
	/**
	 * Filled only by getCacheEntry, at most one entry for each width, height and source type.
	 */
	ArrayList<CachedBitmap> cachedBitmaps = new ArrayList<>();
	//Worker threads workspace
	Bitmap decodedBitmap = null;//Frame as decoded from the camera
	Bitmap scaledBitmap = null;//Frame scaled to the screen size
	MainActivity.MatrixState zoomState = new MainActivity.MatrixState();
	/**
	 * Cleared before scaledBitmap is redrawn and set again once the redraw is complete, so the UI
	 * thread shows decodedBitmap while a redraw is in progress.
	 */
	boolean scaledReady = false;
	/**
	 * Type code passed to the previous replaceImage call; it says how the drawable now on screen
	 * must be recycled.
	 */
	int lastDrawableType = 0;
	PointF panOffset = new PointF();//Panning control info
	/**
	 * Once true, fitImageToView returns at once, so the fit and the cover centering happen for the
	 * first frame only.
	 */
	boolean fitted = false;//Flag: is image fitted with current view port?
	float baseScale = 1f;//How big image scaled when 'fitted'
	float maxFitScale = 6f;//Maximum fitted image scale
	float minScale = 1f;//Scale when min. displayed
	float maxScale = 6f;//Scale when max. displayed
	float coverScale = 1f;//Scale when image fills viewport
	MainActivity.MatrixState currentState = new MainActivity.MatrixState();
	MainActivity.MatrixState savedState = new MainActivity.MatrixState();
	/**
	 * Condition of the poll loop; every exit path clears it, because cancelling the TimerTask does
	 * not stop a run already executing.
	 */
	boolean polling = true;
	/**
	 * downloadFrame holds this lock while it replaces decodedBitmap and redraws scaledBitmap.
	 */
	public final Object bitmapLock = new Object();//Modifying decodedBitmap
    //Defaults
    private boolean twoPlayerMode=false;
    private boolean easyMode=false;
    private boolean legacyCam=false;
    private int gameId=0;
    
	/**
     * Legacy Cam Support
     */

    //Method to read the contents of a data stream and return it as a byte array
    private byte[] readStream(InputStream inputStream) throws IOException
    {
        // Copies in chunks of up to 1024 bytes until read returns -1, then returns all the bytes;
        // the stream is left open for the caller.
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];//Bite-size work buffer
        int read;
        while ((read = inputStream.read(buf)) != -1)
            os.write(buf, 0, read);
        return os.toByteArray();
    }
    private void exitToMenu() {
    	if(progressDialog != null)
    		progressDialog.dismiss();
    	//stop polling
    	difficultyPending = true;
    	pendingGameId = gameId;
    	polling = false;
    	if(pollTask!=null) {
    		// A task that is already inside run is not interrupted by cancel; the polling flag set
    		// just above is what ends its loop.
    		pollTask.cancel();
    		pollTask = null;
    	}

    	if(pollTimer != null) {
    		pollTimer.cancel();
    		pollTimer.purge();
    		pollTimer = null;
    	}
    	scaledBitmap = null;
    	decodedBitmap = null;
        // Two-player sessions return to game selection, all others to the main menu.
        startActivity(new Intent(LegacyCamDoneActivity.this, twoPlayerMode?GameSelectActivity.class:MenuActivity.class));
        finish();
    }
    private void dismissProgress(){
        if(progressDialog != null && progressDialog.isShowing())
        	progressDialog.dismiss();
    }
    /**
     * Called with a null bitmap, getCacheEntry only looks up by type and never adds an entry, so
     * this returns null when there is no cached bitmap of that type.
     */
    public Bitmap getCachedBitmap(Bitmap b, int sourceType) {
    	CachedBitmap cb = getCacheEntry(b, sourceType);
    	if( cb != null)
    		return cb.bitmap;
    	// No cached entry
    	return null;
    }
    public void sleepMillis(int millis) {
    	try {
			// An interrupt is printed and the sleep simply ends early.
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
    }
    //Change drawable, recycling (if necessary) old one
    void replaceImage(
            Drawable newDrawable, //What's new
            int type, //Drawable type
            boolean save //Unused
             )
    {
        //Image
        ImageView iv = ((ImageView)findViewById(R.id.MyImage));
        //Get current drawable (about to be replaced)
        Drawable oldDrawable = iv.getDrawable();
        // The new drawable is set first, so the view has stopped drawing the old bitmap before
        // that bitmap is recycled below.
        iv.setImageDrawable(newDrawable);
        //Recycle bitmap on old drawable, if appropriate
        switch (lastDrawableType)
        {
        // The switch uses the type of the drawable being removed, remembered from the last call,
        // and not the type of the new one; unknown types recycle nothing.
        case 1024:{
        	//Bitmap drawable:  Easy recycle
        	BitmapDrawable bd = (BitmapDrawable)oldDrawable;
            boolean recycle = canRecycle(bd.getBitmap());
            //If old and replacement bitmaps are the same, don't recycle
            if (recycle && (type == 1024) &&
                (newDrawable != null))
            {
                BitmapDrawable bdNew =
                    (BitmapDrawable)newDrawable;
                // The poll loop passes the same scaledBitmap instance for every frame, so without
                // this identity check the bitmap on screen would be recycled.
                if (bdNew.getBitmap() == bd.getBitmap())
                    recycle = false;
            }
            if (recycle)
                if (!bd.getBitmap().isRecycled())
                    bd.getBitmap().recycle();
            break;
        }
        case 1025:{
        	//Animation drawable: Recycle all
            AnimationDrawable ad = (AnimationDrawable)oldDrawable;
            for (int j = 0; j < ad.getNumberOfFrames(); ++j) {
                BitmapDrawable frame = (BitmapDrawable)ad.getFrame(j);
                if (canRecycle(frame.getBitmap()))
                	if (!frame.getBitmap().isRecycled())
                	    frame.getBitmap().recycle();
            }
            break;
        }
        case 1026:{
        	//Transition drawable: Recycle all
            TransitionDrawable td = (TransitionDrawable)oldDrawable;
            for (int j = 0; j < td.getNumberOfLayers(); ++j) {
                BitmapDrawable layer =
                    (BitmapDrawable)td.getDrawable(j);
                if (canRecycle(layer.getBitmap()))
                	if (!layer.getBitmap().isRecycled())
                	 layer.getBitmap().recycle();
            }
            break;
        }
        }
        //Remember new drawable type, to recognize same on next call
        lastDrawableType = type;
    }

	/** Constrain the matrix's translation so the image stays within the view */
    public void constrainMatrix(View view, Matrix matrix, boolean updateOffset)
    {
        //Get drawable; if none, bail out
        Drawable drawable = ((ImageView)view).getDrawable();
        if (drawable == null)
            return;
        Rect dr = new Rect(0, 0, 0, 0);
        drawable.copyBounds(dr);
        // The drawable bounds mapped through the matrix give the image's on-screen rectangle at
        // the current scale and translation.
        RectF drawableRect = new RectF(dr);
        drawableRect.set(dr);//Initial size: drawable's
        //Map drawable bounds through the matrix
        matrix.mapRect(drawableRect);
        float[] mValues = new float[9];
        matrix.getValues(mValues);//Now get parameters
        float width = drawableRect.width();
        float height = drawableRect.height();
        float minX;//Minimum translation x
        float minY;//Minimum translation y
        float maxX = 0;//Maximum translation x
        float maxY = 0;//Maximum translation y
        float viewWidth = view.getWidth();
        float viewHeight = view.getHeight();
        //Center horizontally if the image fits
        if (width < viewWidth)
        {
            // A narrower image gets minX and maxX both set to the centering offset, so it cannot
            // pan; for example, width 800 in a 1000-wide view pins the translation at 100.
            maxX = (viewWidth - width) / 2;
            minX = maxX;
        }
        //Otherwise allow panning up to the right edge
        else
        {
            // A wider image may pan from minus the overflow up to 0; for example, width 1500 in a
            // 1000-wide view allows -500 to 0, so a translation of -700 is clamped to -500.
            minX = -(width - viewWidth);
        }
        //Center vertically if the image fits
        if (height < viewHeight)
        {
            maxY = (viewHeight - height) / 2;
            minY = maxY;
        }
        //Otherwise allow panning up to the bottom edge
        else
        {
            minY = -(height - viewHeight);
        }
        if (mValues[Matrix.MTRANS_X] < minX)
        {
            //Translation not big enough, set it bigger to slide image on screen
            if (updateOffset)//Caller wants to remember adjust
                panOffset.x += (mValues[Matrix.MTRANS_X] - minX) /
                    mValues[Matrix.MSCALE_X];
            mValues[Matrix.MTRANS_X] = minX;
        }
        if (mValues[Matrix.MTRANS_X] > maxX)
        {
            //Move left to slide right edge
            if (updateOffset)//Caller wants to remember adjust
                panOffset.x += mValues[Matrix.MTRANS_X] /
                    mValues[Matrix.MSCALE_X];
            mValues[Matrix.MTRANS_X] = maxX;
        }
        if (mValues[Matrix.MTRANS_Y] < minY)
        {
            //Move up to slide bottom edge down
            if (updateOffset)//Caller wants to remember adjust
                panOffset.y += (mValues[Matrix.MTRANS_Y] - minY) /
                    mValues[Matrix.MSCALE_Y];
            mValues[Matrix.MTRANS_Y] = minY;
        }
        if (mValues[Matrix.MTRANS_Y] > maxY)
        {
            //Move down to slide up top edge
            if (updateOffset)//Caller wants to remember adjust
                panOffset.y += mValues[Matrix.MTRANS_Y] /
                    mValues[Matrix.MSCALE_Y];
            mValues[Matrix.MTRANS_Y] = maxY;
        }
        matrix.setValues(mValues);//Reset with adjusted matrix
    }

    public void showProgressMessage(final String msg){
    	// Posted to the UI thread because the poll task calls this from the timer thread; a null
    	// message hides the dialog instead of changing its text.
    	runOnUiThread(new Runnable(){
            @Override
            public void run() {
                if(progressDialog != null) {
                	if(msg==null)
                		progressDialog.hide();
                	else
	                    progressDialog.setMessage(msg);
                }
            }
        });
    }


    public void startPolling(boolean force) {
        // The task is scheduled only when no timer exists, and a TimerTask can be scheduled only
        // once, so later calls do nothing.
        if( pollTimer == null) {
            pollTimer = new Timer();
        	pollTimer.schedule(pollTask, 0);
        }
    }

    //Fit the image to the view once and clamp the zoom state's scale
    public void fitImageToView(
            boolean center, //Center 'fitted' image in view
            boolean updateCover)//Use cover scale if true
    {
        if (fitted)
            return;
        ImageView iv = ((ImageView)findViewById(R.id.MyImage));
        //Original drawable
        Drawable drawable = iv.getDrawable();
        if (drawable == null)
            return;
        //Original and view size
        Rect dr = new Rect(0, 0, 0, 0);
        drawable.copyBounds(dr);
        float drawableWidth = dr.width();
        float drawableHeight = dr.height();
        float scWidth = iv.getWidth();
        float scHeight = iv.getHeight();
        //Smaller ratio fits the image, larger ratio fills the view
        float hScale = scWidth / drawableWidth;
        float vScale = scHeight / drawableHeight;
        // Worked example: a 640x480 drawable in a 1080x1920 view gives hScale 1.6875 and vScale
        // 4.0. The larger ratio, 4.0, becomes coverScale and fills the view. The smaller ratio,
        // 1.6875, becomes baseScale and fits the whole image, and maxFitScale is 6 times that,
        // 10.125.
        coverScale = hScale < vScale ? vScale : hScale;
        baseScale = 1.0f * (hScale > vScale ? vScale : hScale);
        maxFitScale = 6f * (hScale > vScale ? vScale : hScale);
        minScale = baseScale;//Assume fit is minimum share
        maxScale = maxFitScale;
        if (center)
        {
            currentState.reset();
            if (updateCover)
            {
                currentState.scaleX = coverScale;
                currentState.scaleY = coverScale;
            }
            else
            {
                currentState.scaleX = baseScale;//Fit
                // minScale was just set equal to baseScale, so both axes get the same fit scale.
                currentState.scaleY = minScale;//Fit
            }
            currentState.baseMatrix.postScale(currentState.scaleX, currentState.scaleY);
            // In the example at cover scale 4.0, the image is 2560 wide, so tx = (1080 - 2560) / 2
            // = -740 and ty = (1920 - 1920) / 2 = 0.
            float tx = (iv.getWidth() -
                (currentState.scaleX * drawableWidth)) / 2;
            float ty = (iv.getHeight() -
                (currentState.scaleY * drawableHeight)) / 2;
            currentState.baseMatrix.postTranslate(tx, ty);
            currentState.savedMatrix.set(currentState.baseMatrix);
            zoomState.copyFrom(currentState);//Save
            savedState.reset();
            savedState.scaleX = currentState.scaleX;
            savedState.scaleY = currentState.scaleY;
            // savedState keeps only the scale, with no centering translation.
            savedState.baseMatrix.postScale(savedState.scaleX, savedState.scaleY);
            savedState.savedMatrix.set(savedState.baseMatrix);
        }
        float[] values = new float[9];
        zoomState.baseMatrix.getValues(values);
        zoomState.scaleX = values[Matrix.MSCALE_X];
        
        //Clamp scale to the allowed range
        float scaleXAdjust = 1f;
        // Each axis is clamped to the range between the fit scale and 6 times it; the factor
        // rescales the axis back to the nearest bound, and a scale already in range keeps a factor
        // of 1.
        if(zoomState.scaleX > maxFitScale) {
        	scaleXAdjust = maxFitScale/zoomState.scaleX;
        }
        else if(zoomState.scaleX < baseScale) {
        	scaleXAdjust = baseScale/zoomState.scaleX;
        }
        zoomState.scaleY = values[Matrix.MSCALE_Y];

        float scaleYAdjust = 1f;
        if(zoomState.scaleY > maxScale) {
        	scaleYAdjust= maxScale/zoomState.scaleY;
        }
        else if(zoomState.scaleY < minScale) {
        	scaleYAdjust= minScale/zoomState.scaleY;
        }
        zoomState.baseMatrix.postScale(scaleXAdjust,  scaleYAdjust);
        
        zoomState.baseMatrix.getValues(values);
        zoomState.scaleX = values[Matrix.MSCALE_X];
        zoomState.scaleY = values[Matrix.MSCALE_Y];

        //Position view matrix and set view
        constrainMatrix(iv, zoomState.baseMatrix, false);
        iv.setImageMatrix(zoomState.baseMatrix);
        fitted = true;
    }
    //Computes if bitmap may be recycled
    //Bitmaps held by this activity or the cache may not be recycled
    boolean canRecycle(Bitmap b)
    { return b != decodedBitmap && b != scaledBitmap && b != getCachedBitmap(null, 1024); }

    /**
     * Only the last flag changes how this method behaves: when it is false, failures return false
     * silently, which lets the URL probes in the poll task fail quietly. Any successful decode
     * returns true straight from inside the lock.
     */
    public boolean downloadFrame(String urlStr, boolean getScaledBitmap, boolean getCachedBitmapFiltered, boolean updateDecodedBitmap) {
        String msg = null;
        boolean result = false;
        try {
            URL url = new URL(urlStr);
            // The connection is opened with Proxy.NO_PROXY, so it always goes straight to the host
            // without any system proxy.
            HttpURLConnection conn = (HttpURLConnection) url.openConnection(Proxy.NO_PROXY);
            conn.setUseCaches(false);
            conn.setConnectTimeout(50000);
            conn.setReadTimeout(50000);
            conn.setRequestMethod("GET");
            conn.setChunkedStreamingMode(25000);
            conn.setDefaultUseCaches(false);
            InputStream is = (InputStream) conn.getContent();
            byte[] imageData = null;
            try {
                if(is != null) imageData = readStream(is);
            } finally {
                // The connection is closed whether or not reading the body throws.
                conn.disconnect();
            }
            if(imageData != null) {
            	synchronized(bitmapLock) {
		            BitmapFactory.Options options = new BitmapFactory.Options();
		            options.inSampleSize = 1;//1=exactly as encoded
		            options.inMutable = true;
		            // Reusing the previous frame's mutable bitmap through inBitmap avoids
		            // allocating a new bitmap for every frame.
		            if(decodedBitmap != null) options.inBitmap = decodedBitmap;
		            // A failed decode returns null, which also clears decodedBitmap, so the next
		            // frame is decoded without reuse.
		            decodedBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length, options);
		            if(decodedBitmap != null) {
		            	result = true;
		            	scaledReady = false;
		            	int screenWidth = this.screenWidth;
		            	int screenHeight = this.screenHeight;
        				 // Created once from the first frame; later frames are drawn into it,
        				 // stretched to the full screen rectangle with no regard to aspect ratio.
        				 if(scaledBitmap == null) scaledBitmap = Bitmap.createScaledBitmap(decodedBitmap, screenWidth, screenHeight, true);
	            		 Canvas c = new Canvas(scaledBitmap);
            			 Paint paintFilter = new Paint(Paint.ANTI_ALIAS_FLAG);
            			 paintFilter.setFilterBitmap(true);
            			 c.drawBitmap(decodedBitmap, null, new Rect(0, 0, screenWidth, screenHeight), paintFilter);
		            	 scaledReady = true;
		            	 return true;
		            }
            	}//synchronized
            }
            return false;
        } catch (java.io.IOException ex) {
            //Errors are only reported when the last flag is set
            if(!updateDecodedBitmap) return result;
            msg = String.format(Locale.US, "Download Error:\r\n%s", ex.getMessage());
        } catch(Exception ex) {
            if(!updateDecodedBitmap) return result;
            msg = String.format("There was an error:\r\n%s", ex.getMessage());
        }
        // The message stays on screen for five seconds before the caller sees false and the poll
        // loop exits to the menu.
        showProgressMessage(msg);
        sleepMillis(5000);
        return result;
    }
    public CachedBitmap getCacheEntry(Bitmap b, int sourceType) {
    	if(b != null) {
			for(int i = 0; i < cachedBitmaps.size(); i++) {
				CachedBitmap cb = cachedBitmaps.get(i);
				// A non-null bitmap matches an entry by width, height and source type; a null one
				// matches the first entry of that type.
				if(b.getWidth() == cb.width && b.getHeight() == cb.height && sourceType == cb.sourceType) return cb;
			}
    	}
    	else {
			for(int i = 0; i < cachedBitmaps.size(); i++) {
				CachedBitmap cb = cachedBitmaps.get(i);
				if(sourceType == cb.sourceType) return cb;
			}
    	}
		if(b != null) {
			CachedBitmap cb = new CachedBitmap();
			cb.sourceType = sourceType;
			// On a miss, a mutable ARGB_8888 copy is stored, so the cache never holds the caller's
			// own bitmap.
			cb.bitmap = b.copy(Bitmap.Config.ARGB_8888, true);
			cb.width = b.getWidth();
			cb.height = b.getHeight();
			Canvas canvas = new Canvas(cb.bitmap);
	        cachedBitmaps.add(cb);
	        return cb;
		}
		else return null;
    }
    class CachedBitmap {
    	Bitmap bitmap;
    	int sourceType;
    	int width;
    	int height;
    }
    public class FocusAwareProgressDialog extends ProgressDialog
    {
        FocusAwareProgressDialog(Context context, int theme)
        {
            super(context, theme);
        }
        @Override
        public void onWindowFocusChanged(boolean hasWindowFocus)
        {
            super.onWindowFocusChanged(hasWindowFocus);
            // Reapplied on every focus change so the dialog's own window is passed to
            // MainActivity.setImmersive each time.
            MainActivity.setImmersive(getWindow());
        }
    }
	TimerTask pollTask = new TimerTask() { 
        @Override
        public void run() {
			do {
				// The probes pass false as the last flag, so a failed URL falls through to the
				// next choice without a message; if both snapshot URLs fail, the camera-host form
				// of LEGACY_CAMERA_URL is used.
				if(cameraUrl.length() == 0) { 
					cameraUrl = downloadFrame(snapshotUrl, false, false, false) ? snapshotUrl : 
				        downloadFrame(snapshotUrlWithAuth, false, false, false) ? snapshotUrlWithAuth :
				        atCameraHost(LEGACY_CAMERA_URL);
				}
				// The loop does not wait for the UI update posted below, so the next download
				// starts at once and the frame rate depends on the camera's response time.
				boolean keepPolling = downloadFrame(cameraUrl, true, false, true);
		        	//Display image
		        	if(keepPolling) {
			        	runOnUiThread(new Runnable() { 
			        		@Override
			        		public void run() {
	                            replaceImage(
	                                    new BitmapDrawable(getResources(), (scaledReady) ?
	                                             scaledBitmap : decodedBitmap),
	                                             1024, true);
			                    fitImageToView(true, true);
			                    constrainMatrix(findViewById(R.id.MyImage),
			                        zoomState.baseMatrix, false);
			                    // The first frame to be shown removes the connecting dialog; later
			                    // calls act on a dialog that is already dismissed.
			                    progressDialog.dismiss();
			        		}
			        	});
		        	}
		        	else {
		        		//Could not get a frame from the camera
		        		polling = false;
		        		exitToMenu();
		        	}
				
			}
			while(polling == true);	            
        }  //Run
    }; //TimerTask
    

    @Override
    public void onBackPressed() {
       // super finishes this activity, and exitToMenu then stops polling and opens the menu
       // screen.
       super.onBackPressed();
       exitToMenu();
    }
    public void onCloseButton(View view) {
    	exitToMenu();
    }
    @Override 
    protected void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        cameraUrl = atCameraHost(cameraUrl);
        setContentView(R.layout.legacy_activity_done);
        progressDialog = new FocusAwareProgressDialog(this, R.style.MyAlertDialogStyle);
        progressDialog.setCancelable(true);
        // Cancelable, so the user can dismiss the dialog while the first frame is still loading.
        progressDialog.setMessage("Connecting to Sightline Cam WiFi...");
        progressDialog.show();
    	//Disable strictmode checks
        StrictMode.VmPolicy vmPolicy = new StrictMode.VmPolicy.Builder().build();
        StrictMode.setVmPolicy(vmPolicy);
        enableImmersiveListener(getWindow());
        StrictMode.ThreadPolicy tp = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(tp);
        //Initialize from intent parameters
        Intent intent = getIntent();
        if(intent != null){
            passedResult = intent.getIntExtra("Result", 0);
            passedSessionId = intent.getStringExtra("SessionID");
            passedNotes = intent.getStringExtra("Notes");
            passedName = intent.getStringExtra("Name");
            sightInScope = intent.getBooleanExtra("isSightInScope", false);
            twoPlayerMode = intent.getBooleanExtra("isTwoPlayerMode", false);
            if(twoPlayerMode) {
            	gameId = intent.getIntExtra("Game", 0);
            	easyMode = intent.getBooleanExtra("EasyMode", false);
            }
            legacyCam = intent.getBooleanExtra("isLegacyCam", false);
            // Without the legacy flag, the URL is cleared so the poll task probes snapshotUrl and
            // snapshotUrlWithAuth instead.
            if(!legacyCam)
            	cameraUrl = "";
        }
   	startPolling(polling);        
    }
    @Override
    protected void onPause() {
        super.onPause();
        dismissProgress();
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        //Polling ends with the screen, however it was left
        polling = false;
        // cancel stops any further runs of the task; the running loop ends once it sees polling
        // set to false.
        if(pollTimer != null)
            pollTimer.cancel();
        Runtime.getRuntime().gc();
    }

    /*
     * AIMING SCREEN ACTIVITY
     */
    //Click Handler
    public void onAimDoneClick (View view)
    {
    	// Only the loop is stopped here; the timer itself is cancelled in onDestroy when this
    	// activity finishes.
    	polling = false;
        // Two-player mode sends the game extras; otherwise the values read in onCreate are passed
        // on, together with fixed defaults.
        Intent i = new Intent(this, twoPlayerMode?GameActivity.class:MainActivity.class);
        if(twoPlayerMode) {
	        i.putExtra("Result", 1031);
	        i.putExtra("Game", gameId);
	        i.putExtra("EasyMode", easyMode);
        }
        else {
	        i.putExtra("m_oImageURL", "");
	
	        i.putExtra("Result", passedResult);
	        i.putExtra("SessionID", passedSessionId);
	        i.putExtra("Notes", passedNotes);
	        i.putExtra("Name", passedName);
	        i.putExtra("Game", "false");
	        i.putExtra("EasyMode", "-1");
	        i.putExtra("Features", passedResult);
	        i.putExtra("isSightInScope", sightInScope);
	        i.putExtra("IsAOtherFeature", true);
	        i.putExtra("sessionEnd", false);
	        i.putExtra("GameMode", false);
	        i.putExtra("isBackClicked", false);
	        i.putExtra("isTwoPlayer", false);
	        i.putExtra("isMenuTargetClicked", false);
	        i.putExtra("GameType", -1);
        }
        i.putExtra("isLegacyCam", legacyCam);
        try
        {
        	// Finishing the whole task first means the started activity becomes the only screen
        	// left; any failure is printed and startActivity still runs.
        	finishAffinity();
        }
        catch(Exception ex) { ex.printStackTrace(); }
        startActivity(i);
	    finish();
    }
}
