/*
 * Lists saved sessions, device pictures and device videos in three scrolling lists, and shares one
 * session's images to another app. onCreate reads the session names from a JSON array in the
 * shared preferences and starts SessionListTask. That task fills sessionItems through loadSession
 * and the picture and video lists through loadLocalMedia on a background thread, then binds all
 * three to adapters in setupLists on the main thread. pictureItems matches pictureFiles index for
 * index, and videoItems matches videoPaths, so the open methods can map a grid position to a file.
 * loadSessionImages runs SessionImageTask to gather a session's image URIs into shareUris, which
 * shareMedia sends; write permission is required before that share starts, and granting it
 * triggers a reload.
 */
package com.teltezo.manager;

import static android.content.ContentValues.TAG;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;

public class LoadSessionActivity extends AppCompatActivity {
    /**
     * Incremented by loadLocalMedia for each picture and each listed video it finds.
     */
    int pictureCount = 0;
    int videoCount = 0;
    /**
     * Set by requestStoragePermission or onRequestPermissionsResult; loadSessionImages starts a
     * share only when it is true.
     */
    boolean hasWritePermission = false;
    /**
     * Session thumbnail bounds in pixels, from 70dp and 120dp in onCreate; loadSession makes each
     * thumbnail thumbHeight tall unless that would make it wider than thumbWidth.
     */
    int thumbHeight, thumbWidth;

    /**
     * URIs of the session images to share; SessionImageTask replaces the list and shareMedia reads
     * it.
     */
    ArrayList<Uri> shareUris = new ArrayList<>();
    /**
     * Session names from the preferences JSON array; SessionListTask sorts this list in place.
     */
    ArrayList<String> sessionNames;

    private NestedScrollView galleryScroll;
    private RecyclerView sessionList;
    private RecyclerView pictureGrid;
    private RecyclerView videoGrid;
    private ProgressDialog progressDialog;
    private ProgressDialog loadingDialog;
    /**
     * Static, so another screen can ask for a reload the next time this activity restarts;
     * onCloseClick clears it.
     */
    public static boolean reloadOnRestart = false;
    private SessionListAdapter sessionAdapter;
    private GalleryAdapter pictureAdapter;
    private GridAdapter videoAdapter;
    /**
     * The item lists the adapters show. An empty picture or video list gets one placeholder item
     * with no bitmap and no matching entry in pictureFiles or videoPaths.
     */
    private ArrayList<MediaItem> sessionItems = new ArrayList<>();
    private ArrayList<MediaItem> pictureItems = new ArrayList<>();
    private ArrayList<ChoiceItem> pictureFiles = new ArrayList<>();
    private ArrayList<String> videoPaths = new ArrayList<>();
    private ArrayList<MediaItem> videoItems = new ArrayList<>();
    /**
     * The session row currently highlighted, or null; onItemClick sets it and onListViewClick
     * resets it.
     */
    View selectedView = null;
    MediaItem selectedItem = null;
    Context context = this;
    TextView savedSessionsLabel, picturesLabel, videosLabel;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + requestCode);

    }

    /**
     * Back opens the menu screen and finishes this one, the same as the close button.
     */
    public void onBackPressed() {
        onCloseClick(null);
    }

    /**
     * Sends shareUris to one fixed app package. shareType 1 sends the whole list with
     * ACTION_SEND_MULTIPLE; any other value sends only the first URI with ACTION_SEND, so the list
     * must hold at least one URI then.
     */
    private void shareMedia(int shareType, String type) {
        Intent intent = new Intent(shareType == 1 ? Intent.ACTION_SEND_MULTIPLE : Intent.ACTION_SEND);
        intent.setPackage(shareType == 1 ? "com.facebook.katana" : "com.instagram.android");
        intent.setType(type);
        // Lets the receiving app read the content URIs it is handed.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        if (shareType != 1) {
            intent.putExtra(Intent.EXTRA_STREAM, shareUris.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, shareUris);
        }
        // If no activity can handle the chooser, the share is dropped with no message to the user.
        try {
            startActivity(Intent.createChooser(intent, "Share image"));
        } catch (ActivityNotFoundException e) {
            // No app available to handle the share.
        }
    }

    /**
     * Rebuilds the picture and video lists from the BullseyeCamera folder under the public DCIM
     * directory. All four lists are cleared first, so each run replaces the last; if the folder is
     * missing or empty, each item list ends with only its placeholder.
     */
    private void loadLocalMedia() {
        File path = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).toString() + "/BullseyeCamera");
        MediaItem item;
        Bitmap bitmap;
        pictureItems.clear();
        pictureFiles.clear();
        videoItems.clear();
        videoPaths.clear();
        if (path.exists()) {
            File files[] = path.listFiles();
            if (files != null && files.length > 0) {
                // Walks the listing backwards, so items appear in the reverse of the order
                // listFiles returned.
                for (int i = files.length - 1; i >= 0; i--) {
                    // Extensions are matched case-sensitively. Only names ending exactly in ".jpg"
                    // or ".mp4" are picked up; a name without a dot is neither.
                    if (files[i].getName().endsWith(".jpg")) {
                        pictureCount++;
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoded smaller, by at most the whole factor that keeps the picture as
                        // wide as the screen, the widest a grid cell gets.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(files[i].getAbsolutePath(), options);
                        // Example: a 4000-pixel-wide photo on a 1080-pixel-wide screen gives 4000
                        // / 1080 = 3, which the decoder rounds down to the power of two 2, giving
                        // a 2000-pixel-wide bitmap. A photo narrower than the screen gives 0,
                        // which the decoder treats as 1, so it is decoded at full size.
                        options.inSampleSize = options.outWidth / getResources().getDisplayMetrics().widthPixels;
                        options.inJustDecodeBounds = false;
                        bitmap = BitmapFactory.decodeFile(files[i].getAbsolutePath(), options);
                        // The item carries only the bitmap; the file path goes into pictureFiles
                        // at the same index.
                        item = new MediaItem(bitmap, "", "", "");
                        pictureFiles.add(new ChoiceItem(files[i].getAbsolutePath(), false));
                        pictureItems.add(item);
                    } else if (files[i].getName().endsWith(".mp4")) {

                        // A video whose thumbnail cannot be created is left out entirely, path
                        // included, which keeps videoPaths aligned with videoItems.
                        if (ThumbnailUtils.createVideoThumbnail(files[i].getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND) != null) {
                            item = new MediaItem(ThumbnailUtils.createVideoThumbnail(files[i].getPath(), MediaStore.Video.Thumbnails.FULL_SCREEN_KIND), "", "", "");
                            videoPaths.add(files[i].getPath());
                            videoItems.add(item);
                            videoCount++;
                        }
                    }
                }
            }
        }
        // setupLists recognises these placeholders: the picture grid tests for the null bitmap,
        // and the video grid compares against this exact text, so changing the text changes the
        // video column count.
        if (pictureItems.size() == 0) {
            MediaItem mediaItem = new MediaItem(null, "No pictures taken on this device.", "", "");
            pictureItems.add(mediaItem);
        }
        if (videoItems.size() == 0) {
            MediaItem mediaItem = new MediaItem(null, "No recorded videos on this device.", "", "");
            videoItems.add(mediaItem);
        }

    }

    /**
     * Reads one session's thumbnail from 0.jpg in its folder under the data directory. If a bitmap
     * results, it appends a MediaItem with the stored name and notes to sessionItems. A session
     * with no readable image is skipped silently, and one with an image but an empty stored name
     * is deleted through MainActivity.deleteSession instead of being listed.
     */
    private void loadSession(String sessionName) {
        SharedPreferences prefs = getSharedPreferences(sessionName, MODE_PRIVATE);
        if (prefs != null) {
            Bitmap bitmap = null;
            String path = MainActivity.getDataDir(this);
            if (path != null) {
                path += "/" + sessionName + "/";
                Log.i(TAG, "Session Path: " + path);
                File dir = new File(path);
                if (dir.exists()) {
                    File file = new File(dir, "0.jpg");
                    if (file.exists()) {
                        try {
                            FileInputStream fis = new FileInputStream(file);
                            // The whole file is read in one call sized by available(), and the
                            // image is decoded only if that single read filled the buffer.
                            int size = fis.available();
                            byte[] buffer = new byte[size];
                            int bytesRead = fis.read(buffer);
                            fis.close();
                            if (bytesRead == size) {
                                Bitmap testBMP = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                                if (testBMP != null) {
                                    // The variable named width holds the output height and height
                                    // holds the output width, matching the argument order of
                                    // createScaledBitmap below. Example with thumbHeight 70 and
                                    // thumbWidth 120: a 4000x3000 photo gives 1.333 * 70 = 93,
                                    // within 120, so 93x70. A 4000x1000 panorama gives 280, over
                                    // 120, so it becomes 120 wide and 0.25 * 120 = 30 tall.
                                    int width = thumbHeight, height = (int) (((float) testBMP.getWidth() / testBMP.getHeight()) * (float) thumbHeight);
                                    if (height > thumbWidth) {
                                        width = (int) (((float) testBMP.getHeight() / testBMP.getWidth()) * (float) thumbWidth);
                                        height = thumbWidth;
                                    }
                                    bitmap = Bitmap.createScaledBitmap(testBMP, height, width, true);
                                    // The full-size decode is released at once; only the scaled
                                    // copy is kept.
                                    testBMP.recycle();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            if (bitmap != null) {
                if (!prefs.getString(getString(R.string.pref_name), "").isEmpty()) {
                    MediaItem mediaItem = new MediaItem(bitmap, prefs.getString(getString(R.string.pref_name), ""), prefs.getString(getString(R.string.pref_notes), ""), sessionName);
                    sessionItems.add(mediaItem);
                } else {
                    MainActivity.deleteSession(sessionName, context);
                }
            }
        }
    }

    /**
     * params[0] is the session name and params[1] is the share type as a decimal string, both
     * passed on to SessionImageTask. Without write permission nothing is shared; the permission is
     * requested instead, and the user must start the share again.
     */
    public void loadSessionImages(String... params) {
        if (hasWritePermission)
            new SessionImageTask().execute(params);
        else
            requestStoragePermission();
    }

    public void onCloseButton(View v) {
        onCloseClick(v);
    }

    public void onCloseClick(View v) {
        // Clears reloadOnRestart and BaseActivity.difficultyPending, then replaces this screen
        // with the menu.
        reloadOnRestart = false;
        BaseActivity.difficultyPending = false;
        startActivity(new Intent(this, MenuActivity.class));
        finish();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load_session);
        Log.i(TAG, "onCreate: this method is called ");
        // Installs a VM policy built with no checks enabled, replacing any VM policy already set
        // for the process.
        StrictMode.VmPolicy.Builder builder = new StrictMode.VmPolicy.Builder();
        StrictMode.setVmPolicy(builder.build());
        // Asked before the lists load; the answer arrives later in onRequestPermissionsResult.
        requestStoragePermission();
        // Converted to pixels once here; loadSession uses the results for every thumbnail.
        thumbWidth = MainActivity.dpToPx(getResources(), 120);
        thumbHeight = MainActivity.dpToPx(getResources(), 70);
        sessionList = findViewById(R.id.list);
        pictureGrid = findViewById(R.id.grid);
        videoGrid = findViewById(R.id.video_grid);

        savedSessionsLabel = findViewById(R.id.txt_saved_session);
        picturesLabel = findViewById(R.id.txt_pictures);
        videosLabel = findViewById(R.id.txt_video);

        sessionList.setVisibility(View.VISIBLE);
        pictureGrid.setVisibility(View.VISIBLE);
        videoGrid.setVisibility(View.VISIBLE);

        savedSessionsLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        picturesLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        videosLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        galleryScroll = findViewById(R.id.gallery_nested_scroll);
        // Kept hidden until setupLists has bound all three lists.
        if (galleryScroll != null)
            galleryScroll.setVisibility(View.GONE);

        sessionList.setHasFixedSize(true);
        pictureGrid.setHasFixedSize(true);
        videoGrid.setHasFixedSize(true);

        // Session names are stored as a JSON array string. A parse error keeps the names read
        // before it, and the load still goes ahead.
        SharedPreferences preferences = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        if (preferences != null) {
            sessionNames = new ArrayList<String>();
            String names = preferences.getString(getString(R.string.pref_sessions), "");
            if (names.length() > 0)
                try {
                    JSONArray jsonArray = new JSONArray(names);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        String name = jsonArray.getString(i);
                        sessionNames.add(name);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            // Starts even with no session names, so the device pictures and videos still load.
            new SessionListTask().execute();
        }
    }

    public void onDeleteClick(View v) {
        Toast.makeText(this, "There was a problem deleting this session!", Toast.LENGTH_LONG).show();
    }

    /**
     * Dismisses the loading and share progress dialogs so they do not outlive the activity's window.
     */
    public void onDestroy() {
        super.onDestroy();
        loadingDialog.dismiss();
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Clears any previous selection, highlights this row and shows its Delete and Load buttons.
     * The Delete button's tag must hold an Integer, or the unboxing cast throws.
     */
    public void onItemClick(View v) {
        onListViewClick(null);
        View back = v.findViewById(R.id.Back);
        back.setBackgroundColor(0xffdfdfdf);
        ImageButton button = (ImageButton) v.findViewById(R.id.Delete);
        button.setVisibility(View.VISIBLE);
        int pos = (Integer) button.getTag();
        button = (ImageButton) v.findViewById(R.id.Load);
        button.setVisibility(View.VISIBLE);
        selectedView = v;
    }

    /**
     * Back and Menu both close to the menu on key down; their key-up events and all other keys get
     * the default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                onCloseClick(null);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Removes the highlight and hides the buttons of the selected row, if there is one;
     * onItemClick calls this with null.
     */
    public void onListViewClick(View v) {
        ImageButton button;
        if (selectedView != null) {
            View llayout = selectedView.findViewById(R.id.Back);
            llayout.setBackgroundColor(0x00ffffff);
            button = (ImageButton) selectedView.findViewById(R.id.Delete);
            button.setVisibility(View.INVISIBLE);
            button = (ImageButton) selectedView.findViewById(R.id.Load);
            button.setVisibility(View.INVISIBLE);
        }
        selectedView = null;
    }

    public void onLoadClick(View v) {
        Toast.makeText(this, "There was a problem loading this session!", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 1 is the request code used by requestStoragePermission.
        if (requestCode == 1) {
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                hasWritePermission = true;
                // Unless a load is still running, the pictures and videos are listed again now
                // that their folder can be read.
                if (!loadingDialog.isShowing())
                    new SessionListTask().execute();
                Toast.makeText(getApplicationContext(), "You grant write external storage permission. Please click original button again to continue.", Toast.LENGTH_LONG).show();
            } else {
                hasWritePermission = false;
                Toast.makeText(getApplicationContext(), "You denied write external storage permission.", Toast.LENGTH_LONG).show();
            }
        }
    }

    protected void onRestart() {
        super.onRestart();
        Log.i(TAG, "onRestart: this method is called");
        if (reloadOnRestart) {
            new SessionListTask().execute();
        }
    }

    /**
     * Immersive mode is set here on resume and again in onWindowFocusChanged whenever focus
     * returns.
     */
    protected void onResume() {
        super.onResume();
        MainActivity.setImmersive(getWindow());
        Log.i(TAG, "onResume: this method is called");
    }

    @TargetApi(19)
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            if (hasFocus) {
                getWindow().getDecorView().setSystemUiVisibility(MainActivity.IMMERSIVE_FLAGS);
            }
        }
    }

    /**
     * Asks for write access only while external storage is mounted; when it is not mounted,
     * hasWritePermission keeps its current value. If the permission is already held, the flag is
     * set at once and no dialog appears.
     */
    private void requestStoragePermission() {
        try {
            if (MediaStorage.isExternalStorageMounted()) {
                if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                } else {
                    hasWritePermission = true;
                }
            }
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), "Save to public external storage failed. Error message is " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Hands the viewer every picture path and the tapped position, relying on pictureFiles
     * matching pictureItems index for index.
     */
    public void openPictureViewer(int pos) {
        Intent intent = new Intent(this, ViewPagerActivity.class);
        intent.putExtra("bitmapArray", pictureFiles);
        intent.putExtra("position", pos);
        startActivity(intent);
    }

    /**
     * Sends only the one video path, under the key bitmapArray. pos must point at a real video,
     * because the placeholder has no path.
     */
    public void openVideoPlayer(int pos) {
        Intent intent = new Intent(this, VideoExoPlayer.class);
        intent.putExtra("bitmapArray", videoPaths.get(pos));
        startActivity(intent);
    }

    /**
     * Builds new adapters and layout managers for all three lists on every call, then shows the
     * scroll view. The picture and video lists must not be empty, because item 0 of each is read
     * to choose the column count.
     */
    public void setupLists() {
        boolean tablet = getResources().getBoolean(R.bool.isTablet);
        int columns = 1;
        // Tablets get 4 columns in landscape and 3 in portrait; phones get 3 in landscape and 1 in
        // portrait. A list holding only its placeholder always uses 1 column.
        if (tablet)
            columns = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 4 : 3);
        else
            columns = (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE ? 3 : 1);
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(this, pictureItems.get(0).getBitmap() != null ? columns : 1);
        pictureGrid.setLayoutManager(layoutManager);
        pictureAdapter = new GalleryAdapter(this, pictureItems);
        pictureGrid.setAdapter(pictureAdapter);
        pictureAdapter.refresh();

        layoutManager = new GridLayoutManager(this, videoItems.get(0).getName().equals("No recorded videos on this device.") ? 1 : columns);
        videoGrid.setLayoutManager(layoutManager);
        videoAdapter = new GridAdapter(this, videoItems);
        videoGrid.setAdapter(videoAdapter);

        // Repeats the placeholder rule from SessionListTask, so the session list is never empty
        // whoever calls this.
        if (sessionItems.size() == 0) {
            MediaItem mediaItem = new MediaItem(null, "", "There are no saved sessions on this device.", "");
            sessionItems.add(mediaItem);
        }
        RecyclerView.LayoutManager layoutManagerList = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        sessionList.setLayoutManager(layoutManagerList);
        sessionAdapter = new SessionListAdapter(this, sessionItems);
        sessionList.setAdapter(sessionAdapter);
        if (galleryScroll != null)
            galleryScroll.setVisibility(View.VISIBLE);
    }

    /**
     * Loads one session's images into shareUris off the main thread behind a non-cancelable
     * progress bar, then opens the share.
     */
    private class SessionImageTask extends AsyncTask<String, String, ArrayList<Uri>> {
        private int shareType = 0;  // 0 for Instagram, 1 for Facebook.

        @Override
        protected ArrayList<Uri> doInBackground(String... params) {
            // Throws NumberFormatException if the share type is not a decimal integer.
            shareType = Integer.parseInt(params[1]);
            // Assigns the field from the background thread; shareMedia reads it on the main thread
            // after this method returns.
            shareUris = MediaStorage.saveOrLoadSession(MainActivity.getDataDir(LoadSessionActivity.this), params[0], LoadSessionActivity.this, null);
            return shareUris;
        }

        @Override
        protected void onPostExecute(ArrayList<Uri> result) {
            // After onDestroy the dialog is already dismissed and null.
            if (progressDialog != null)
                progressDialog.dismiss();
            shareMedia(shareType, "image/*");
        }

        @Override
        protected void onProgressUpdate(String... values) {
            progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // A new dialog is created on each run; onDestroy dismisses it and sets the field to
            // null.
            progressDialog = new ProgressDialog(LoadSessionActivity.this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    /**
     * Reloads all three lists: sessions and local media in the background, then adapters on the
     * main thread.
     */
    private class SessionListTask extends android.os.AsyncTask<Void, Void, Boolean> {

        protected Boolean doInBackground(Void... params) {
            sessionItems.clear();
            // Sorts ascending, then loads from the end, so sessions are listed in descending name
            // order; for example b, a, c sorts to a, b, c and loads as c, b, a.
            Collections.sort(sessionNames);
            for (int i = sessionNames.size() - 1; i >= 0; i--)
                loadSession(sessionNames.get(i));
            // Media is reloaded after the sessions. This also resets the picture and video lists,
            // videoPaths included, on every run.
            loadLocalMedia();
            return true;
        }

        protected void onPostExecute(Boolean success) {
            super.onPostExecute(success);
            // onRequestPermissionsResult checks whether this dialog is showing so it does not
            // start a second load while one is running.
            loadingDialog.dismiss();
            if (sessionItems.size() == 0) {
                MediaItem mediaItem = new MediaItem(null, "", "There are no saved sessions on this device.", "");
                sessionItems.add(mediaItem);
            }
            setupLists();
        }

        protected void onPreExecute() {
            // The lists are refilled off the main thread, so no list view reads them until
            // setupLists binds them again.
            sessionList.setAdapter(null);
            pictureGrid.setAdapter(null);
            videoGrid.setAdapter(null);
            // onDestroy and onRequestPermissionsResult read this field, relying on onCreate having
            // started this task.
            loadingDialog = new ProgressDialog(LoadSessionActivity.this, R.style.MyAlertDialogStyle);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setTitle(("Please Wait..."));
            loadingDialog.setMessage("Loading image and video");
            loadingDialog.setIndeterminate(false);
            loadingDialog.setCancelable(false);
            loadingDialog.show();
        }
    }
}
