/*
 * Exercises the session and media browser LoadSessionActivity, the picture viewer
 * ViewPagerActivity and the video player VideoExoPlayer against files the test writes itself.
 * Sessions are saved through MediaStorage.saveOrLoadSession and added to the shared session-list
 * preference. Pictures and videos go into a BullseyeCamera folder under DCIM, with each video's
 * size, duration and frame registered with Robolectric's media retriever shadow. Loading runs on
 * AsyncTask, so the tests wait with idleUntil, or block the serial executor with holdTasks to
 * catch the browser mid-task. The static LoadSessionActivity.reloadOnRestart flag links viewers
 * and browser: a delete sets it, and a restart of the browser reloads its lists.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/** Saved sessions and the device's pictures and videos: the browser and the two viewers. */
public class MediaTest extends AppTest {
    /**
     * The folder the browser scans for pictures and videos, created before each test.
     */
    File media;

    @Before
    public void mediaFolder() {
        media = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "BullseyeCamera");
        media.mkdirs();
    }

    /** A session as Save Session writes it. */
    void saveSession(String id, String name, String notes, int frames) {
        Context context = context();
        ArrayList<byte[]> pictures = new ArrayList<>();
        // Frame 0 is red and the rest are blue. The browser's thumbnail comes from the first
        // picture.
        for (int i = 0; i < frames; i++) pictures.add(jpeg(320, 180, i == 0 ? Color.RED : Color.BLUE));
        MediaStorage.saveOrLoadSession(MainActivity.getDataDir(context), id, context, pictures);
        // Name and notes live in a preferences file named after the session id. commit writes at
        // once, so the browser sees them when it loads.
        context.getSharedPreferences(id, Context.MODE_PRIVATE).edit().putString(context.getString(R.string.pref_name), name)
                .putString(context.getString(R.string.pref_notes), notes).commit();
        // The session list is an array of quoted ids. Appending to [] gives ["a"], and appending b
        // to ["a"] gives ["a","b"], the comma added only when the list already has an entry.
        String listed = prefs().getString(context.getString(R.string.pref_sessions), "[]");
        prefs().edit().putString(context.getString(R.string.pref_sessions),
                listed.replace("]", (listed.equals("[]") ? "" : ",") + "\"" + id + "\"]")).commit();
    }

    File picture(String name) throws Exception {
        File file = new File(media, name);
        Files.write(file.toPath(), jpeg(160, 90, Color.GREEN));
        return file;
    }

    File video(String name) throws Exception {
        File file = new File(media, name);
        // The file content is only a stub; its size, duration and frame come from the shadow
        // registrations below.
        Files.write(file.toPath(), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
        // What the host's media retriever finds in it: a one-second 64x36 clip.
        DataSource source = DataSource.toDataSource(file.getAbsolutePath());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "64");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "36");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame is registered at 500000 microseconds, the middle of the one-second clip.
        ShadowMediaMetadataRetriever.addFrame(source, 500000, Bitmap.createBitmap(64, 36, Bitmap.Config.ARGB_8888));
        return file;
    }

    LoadSessionActivity browser() {
        LoadSessionActivity browser = start(LoadSessionActivity.class);
        RecyclerView sessions = browser.findViewById(R.id.list);
        // The lists fill in from a background task. The wait ends once the adapter is set and at
        // least one row is laid out, and a placeholder row also counts.
        idleUntil(() -> sessions.getAdapter() != null && sessions.getChildCount() > 0, 10000);
        return browser;
    }

    /** The browser under a controller the test keeps, to stop and restart it as Android would. */
    ActivityController<LoadSessionActivity> restartableBrowser() {
        ActivityController<LoadSessionActivity> controller = Robolectric.buildActivity(LoadSessionActivity.class).setup();
        started.add(controller);
        return controller;
    }

    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Reads only rows attached to the RecyclerView, in on-screen order.
            texts.add(((TextView) list.getChildAt(i).findViewById(id)).getText().toString());
        }
        return texts;
    }

    static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Presses the positive button of the newest alert, then runs the main looper so its action
        // completes.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void sessionsAreListedNewestFirstAndUnnamedOnesAreDropped() throws Exception {
        saveSession("01-05-2026_09-00-00", "January", "first", 1);
        saveSession("03-07-2026_10-30-00", "March", "second", 2);
        // The session with an empty name should be dropped from the list and deleted from disk
        // when the browser loads.
        saveSession("02-01-2026_08-00-00", "", "", 1);
        LoadSessionActivity browser = browser();
        RecyclerView sessions = browser.findViewById(R.id.list);
        // Rows come newest first, and the unnamed session has no row.
        assertEquals(Arrays.asList("March", "January"), texts(sessions, R.id.Name));
        assertEquals(Arrays.asList("second", "first"), texts(sessions, R.id.Notes));
        assertTrue(texts(sessions, R.id.Timestamp).get(0).contains("2026"));
        // On the 320dp wide screen too, the row's text column has room.
        for (int id : new int[]{R.id.Name, R.id.Notes, R.id.Timestamp}) assertTrue(sessions.getChildAt(0).findViewById(id).getWidth() > 0);
        assertFalse(prefs().getString(context().getString(R.string.pref_sessions), "").contains("02-01-2026"));
        assertFalse(new File(MainActivity.getDataDir(context()), "02-01-2026_08-00-00").exists());
        // 0.jpg fitted to the 120 x 70 dp box
        Bitmap thumbnail = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) sessions.getChildAt(0)
                .findViewById(R.id.Thumbnail)).getDrawable()).getBitmap();
        // A 320 x 180 picture fitted to a width of 120 keeps its 16:9 shape: 180 x 120 / 320 =
        // 67.5, cut to 67.
        assertEquals(120, thumbnail.getWidth());
        assertEquals(67, thumbnail.getHeight());
        RecyclerView pictures = browser.findViewById(R.id.grid);
        // With no pictures in the folder, the grid shows one placeholder row.
        assertEquals("No pictures taken on this device.", texts(pictures, R.id.textview).get(0));

        // Deleting the first row asks for confirmation. Once accepted, both the row and its
        // session folder go.
        sessions.getChildAt(0).findViewById(R.id.Delete).performClick();
        confirm();
        idleUntil(() -> sessions.getChildCount() == 1, 5000);
        assertEquals(Arrays.asList("January"), texts(sessions, R.id.Name));
        assertFalse(new File(MainActivity.getDataDir(context()), "03-07-2026_10-30-00").exists());
    }

    @Test
    public void noSessionsShowsThePlaceholder() {
        LoadSessionActivity browser = browser();
        assertEquals("There are no saved sessions on this device.", texts(browser.findViewById(R.id.list), R.id.Notes).get(0));
        assertEquals("No recorded videos on this device.", texts(browser.findViewById(R.id.video_grid), R.id.textview).get(0));
    }

    @Test
    public void sharingASessionSendsItsPicturesToTheChosenApp() {
        // With the storage permission granted, sharing runs at once instead of asking for it.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        saveSession("04-01-2026_07-00-00", "April", "", 3);
        LoadSessionActivity browser = browser();
        View row = ((RecyclerView) browser.findViewById(R.id.list)).getChildAt(0);

        row.findViewById(R.id.FBShare).performClick();
        // The share starts from a background task, so the test waits for it. The real share intent
        // sits in the started intent's EXTRA_INTENT.
        idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null, 5000);
        Intent facebook = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, facebook.getAction());
        assertEquals("com.facebook.katana", facebook.getPackage());
        assertEquals("image/*", facebook.getType());
        // All three session pictures are sent in frame order, the last being 2.jpg in the
        // session's folder.
        ArrayList<Uri> all = facebook.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(3, all.size());
        assertTrue(all.get(2).toString().endsWith("04-01-2026_07-00-00/2.jpg"));

        row.findViewById(R.id.InsShare).performClick();
        idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null, 5000);
        Intent instagram = shadowOf(browser).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, instagram.getAction());
        assertEquals("com.instagram.android", instagram.getPackage());
        // The other share button sends one picture, the session's first.
        assertEquals(all.get(0), instagram.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void sharingWithoutTheStoragePermissionAsksForIt() {
        saveSession("04-01-2026_07-00-00", "April", "", 1);
        LoadSessionActivity browser = browser();
        // The permission request seen at start is kept, so a request made while the browser
        // started cannot satisfy the check.
        Object atStart = shadowOf(browser).getLastRequestedPermission();
        ((RecyclerView) browser.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.FBShare).performClick();
        idle();
        assertNotSame(atStart, shadowOf(browser).getLastRequestedPermission());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(browser).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void recycledCardsAndRowsShowWhatTheirNewItemHas() {
        LoadSessionActivity browser = browser();
        // The three adapters are driven directly, outside the browser's own lists, to check that
        // reused holders are rebound correctly.
        Bitmap picture = Bitmap.createBitmap(16, 9, Bitmap.Config.ARGB_8888);
        // Item 0 has a bitmap; item 1 is a placeholder with a message and no bitmap.
        List<MediaItem> media = Arrays.asList(new MediaItem(picture, "", "", ""), new MediaItem(null, "No pictures taken on this device.", "", ""));
        List<MediaItem> sessions = Arrays.asList(new MediaItem(picture, "April", "", "04-01-2026_07-00-00"),
                new MediaItem(null, "", "There are no saved sessions on this device.", ""));
        RecyclerView.Adapter[] adapters = {new GalleryAdapter(browser, media), new GridAdapter(browser, media), new SessionListAdapter(browser, sessions)};
        int[][] shownIds = {{R.id.gallery_grid_relative, R.id.textview}, {R.id.gallery_grid_relative, R.id.textview}, {R.id.LoadSession, R.id.textview}};
        for (int a = 0; a < adapters.length; a++) {
            // Each holder is bound to the placeholder, then the picture, then the placeholder
            // again, so every bind must show again the views the previous bind hid.
            RecyclerView.ViewHolder holder = adapters[a].onCreateViewHolder(browser.findViewById(R.id.list), 0);
            adapters[a].onBindViewHolder(holder, 1);
            adapters[a].onBindViewHolder(holder, 0);
            assertEquals(View.VISIBLE, holder.itemView.findViewById(shownIds[a][0]).getVisibility());
            adapters[a].onBindViewHolder(holder, 1);
            assertEquals(View.VISIBLE, holder.itemView.findViewById(shownIds[a][1]).getVisibility());
            // Only card rows are checked, and they must keep a positive elevation after rebinding.
            if (holder.itemView instanceof CardView) assertTrue(((CardView) holder.itemView).getCardElevation() > 0);
        }
    }

    @Test
    public void picturesAreDecodedAtScreenWidthAndNamesWithoutADotAreSkipped() throws Exception {
        // The thumbs folder has no dot in its name and gets no tile, which leaves just the one
        // picture.
        Files.write(new File(media, "big.jpg").toPath(), jpeg(1600, 900, Color.GREEN));
        new File(media, "thumbs").mkdir();
        LoadSessionActivity browser = browser();
        RecyclerView pictures = browser.findViewById(R.id.grid);
        idleUntil(() -> pictures.getChildCount() == 1, 5000);
        Bitmap shown = ((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) pictures.getChildAt(0)
                .findViewById(R.id.image)).getDrawable()).getBitmap();
        // the 320 px screen's width
        assertEquals(320, shown.getWidth());
    }

    /** Holds AsyncTask's queue, so the next task's background work waits until the latch opens. */
    static CountDownLatch holdTasks() {
        CountDownLatch latch = new CountDownLatch(1);
        // AsyncTask's serial executor runs one task at a time, so every task queued behind this
        // blocking one waits until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                latch.await();
            } catch (InterruptedException e) {
                // An interrupted wait fails rather than quietly freeing the queue.
                throw new AssertionError(e);
            }
        });
        return latch;
    }

    @Test
    public void closingTheBrowserWhileItLoadsOrSharesLeavesNoDialog() {
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        CountDownLatch held = holdTasks();
        try {
            ActivityController<LoadSessionActivity> loading = restartableBrowser();
            // While loading is held, the browser's progress dialog stays up; destroying the
            // activity must dismiss it.
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            loading.pause().stop().destroy();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        } finally {
            // Released in finally, so a failed assertion cannot leave later tasks blocked.
            held.countDown();
        }

        saveSession("04-01-2026_07-00-00", "April", "", 2);
        ActivityController<LoadSessionActivity> sharing = restartableBrowser();
        LoadSessionActivity browser = sharing.get();
        RecyclerView sessions = browser.findViewById(R.id.list);
        idleUntil(() -> sessions.getAdapter() != null && sessions.getChildCount() > 0, 10000);
        // The share is held the same way and the activity is destroyed mid-share. Once the queue
        // is freed, the held share still starts its activity.
        held = holdTasks();
        try {
            sessions.getChildAt(0).findViewById(R.id.FBShare).performClick();
            sharing.pause().stop().destroy();
        } finally {
            held.countDown();
        }
        idleUntil(() -> shadowOf(browser).peekNextStartedActivity() != null, 5000);
    }

    @Test
    public void pictureViewerDeletesThePageShownAndTheBrowserReloads() throws Exception {
        picture("a.jpg");
        picture("b.jpg");
        picture("c.jpg");
        ActivityController<LoadSessionActivity> controller = restartableBrowser();
        LoadSessionActivity browser = controller.get();
        RecyclerView pictures = browser.findViewById(R.id.grid);
        // Tiles are filled in by a background task, so the test waits for all three before
        // clicking.
        idleUntil(() -> pictures.getAdapter() != null && pictures.getAdapter().getItemCount() == 3, 10000);
        // Clicking the middle tile opens the viewer at position 1, with the whole file list in
        // bitmapArray.
        pictures.getChildAt(1).findViewById(R.id.image).performClick();
        Intent open = shadowOf(browser).getNextStartedActivity();
        assertEquals(1, open.getIntExtra("position", -1));
        ViewPagerActivity viewer = start(ViewPagerActivity.class, open);
        ViewPager pager = viewer.findViewById(R.id.viewpager);
        assertEquals(1, pager.getCurrentItem());
        ArrayList<ChoiceItem> files = open.getParcelableArrayListExtra("bitmapArray");
        String shown = files.get(1).getValue();

        viewer.findViewById(R.id.FBShare).performClick();
        Intent share = shadowOf(viewer).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.facebook.katana", share.getPackage());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith(new File(shown).getName()));

        RecyclerView strip = viewer.findViewById(R.id.horizontal_recyclerview);
        idleUntil(() -> strip.getChildCount() == 3, 5000);
        // The thumbnail strip marks the current page with 4 px of left padding, and the mark
        // follows the pager.
        assertEquals(4, strip.getChildAt(1).findViewById(R.id.image_thumb).getPaddingLeft());
        pager.setCurrentItem(2, false);
        // The page change has no animation, but the strip updates later, so the test waits for it.
        idleUntil(() -> strip.getChildAt(2).findViewById(R.id.image_thumb).getPaddingLeft() == 4, 5000);
        assertEquals(0, strip.getChildAt(1).findViewById(R.id.image_thumb).getPaddingLeft());
        String last = files.get(2).getValue();
        // Deletes the page shown, the third, leaving two pages, and sets the browser's reload
        // flag.
        viewer.findViewById(R.id.Delete).performClick();
        confirm();
        assertFalse(new File(last).exists());
        assertEquals(2, pager.getAdapter().getCount());
        assertTrue(LoadSessionActivity.reloadOnRestart);

        // Stopping and restarting the browser as Android would picks up the flag and reloads the
        // grid with two pictures.
        controller.pause().stop().restart().start().resume();
        idleUntil(() -> pictures.getAdapter() != null && pictures.getAdapter().getItemCount() == 2, 10000);
    }

    @Test
    public void pictureViewerClosesWhenItsLastPictureIsDeleted() throws Exception {
        File only = picture("only.jpg");
        ArrayList<ChoiceItem> files = new ArrayList<>(Arrays.asList(new ChoiceItem(only.getPath(), false)));
        ViewPagerActivity viewer = start(ViewPagerActivity.class,
                new Intent(context(), ViewPagerActivity.class).putExtra("bitmapArray", files).putExtra("position", 0));
        viewer.findViewById(R.id.Delete).performClick();
        confirm();
        // Deleting the only page leaves nothing to show, so the viewer finishes.
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void videoTileOpensTheVideoItShowsAfterAReload() throws Exception {
        video("one.mp4");
        video("two.mp4");
        ActivityController<LoadSessionActivity> controller = restartableBrowser();
        LoadSessionActivity browser = controller.get();
        RecyclerView videos = browser.findViewById(R.id.video_grid);
        idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 2, 10000);
        idleUntil(() -> videos.getChildCount() == 2, 5000);
        videos.getChildAt(0).findViewById(R.id.image).performClick();
        // The video viewer gets the file path as a String extra under bitmapArray.
        String first = shadowOf(browser).getNextStartedActivity().getStringExtra("bitmapArray");
        // The first video is deleted without the browser knowing. After the reload, its tile must
        // not open the stale path.
        assertTrue(new File(first).delete());
        // The flag is set by hand, as a viewer's delete would set it.
        LoadSessionActivity.reloadOnRestart = true;
        controller.pause().stop().restart().start().resume();
        idleUntil(() -> videos.getAdapter() != null && videos.getAdapter().getItemCount() == 1, 10000);
        idleUntil(() -> videos.getChildCount() == 1, 5000);
        videos.getChildAt(0).findViewById(R.id.image).performClick();
        String opened = shadowOf(browser).getNextStartedActivity().getStringExtra("bitmapArray");
        // The path is the failure message, so a stale tile shows which file it pointed to.
        assertTrue(opened, new File(opened).exists());
    }

    @Test
    public void videoPlayerPlaysSharesAndDeletesItsVideo() throws Exception {
        File clip = video("clip.mp4");
        ActivityController<VideoExoPlayer> controller = Robolectric.buildActivity(VideoExoPlayer.class,
                new Intent(context(), VideoExoPlayer.class).putExtra("bitmapArray", clip.getPath())).setup();
        VideoExoPlayer player = controller.get();
        SimpleExoPlayer exo = (SimpleExoPlayer) ((PlayerView) player.findViewById(R.id.videoview)).getPlayer();
        assertEquals(Uri.fromFile(clip).getPath(), exo.getCurrentMediaItem().playbackProperties.uri.getPath());
        // The playback thread is kept so the test can check it ends once the player is destroyed.
        Thread playback = exo.getPlaybackLooper().getThread();
        assertTrue(playback.isAlive());

        player.findViewById(R.id.InsShare).performClick();
        Intent share = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("com.instagram.android", share.getPackage());
        // The video share uses the video MIME type and names the clip's file.
        assertEquals("video/*", share.getType());
        assertTrue(((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString().endsWith("clip.mp4"));

        player.findViewById(R.id.Delete).performClick();
        confirm();
        assertFalse(clip.exists());
        // Deleting the video sets the browser's reload flag and closes the player.
        assertTrue(LoadSessionActivity.reloadOnRestart);
        assertTrue(player.isFinishing());
        controller.pause().stop().destroy();
        // Destroying the activity must release the player, which stops its playback thread.
        idleUntil(() -> !playback.isAlive(), 5000);

        // A second player opens on the file just deleted. Deleting again fails, shows the error
        // toast and keeps the screen open.
        VideoExoPlayer missing = start(VideoExoPlayer.class,
                new Intent(context(), VideoExoPlayer.class).putExtra("bitmapArray", clip.getPath()));
        missing.findViewById(R.id.Delete).performClick();
        confirm();
        assertEquals("There was error on deleting video", toast());
        assertFalse(missing.isFinishing());
    }
}
