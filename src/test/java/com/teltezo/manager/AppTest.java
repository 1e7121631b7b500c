/*
 * Shared base for the Robolectric tests. A static block installs JVM-wide URL handlers once, and
 * setUpHost resets the app's static hand-offs and the storage and media shadows before each test.
 * start and next build activities and record their controllers so tearDown can destroy them, while
 * idle, click and press run the main looper so posted work is done before a test asserts.
 * startCamera writes frames for a CameraStandIn and stores its address in the app's preferences,
 * and tearDown stops it afterwards.
 */
package com.teltezo.manager;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import android.os.Environment;

import androidx.core.content.FileProvider;

import org.junit.After;
import org.junit.Before;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.ContentHandler;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standins.CameraStandIn;

/** Base of the Robolectric tests: the app under its host, and helpers to drive it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    static {
        // Android's URLConnection.getContent() hands back the stream for images; the JVM's would
        // decode them with its desktop image handlers.
        try {
            // The setter throws an Error once a factory is already set, as when several test
            // classes share one JVM; the catch keeps the first factory.
            URLConnection.setContentHandlerFactory(type -> new ContentHandler() {
                @Override
                public Object getContent(URLConnection connection) throws IOException {
                    return connection.getInputStream();
                }
            });
        } catch (Error alreadySet) {
            // one JVM, one factory
        }
        // Android's HttpURLConnection streams only a request body, so a GET ignores
        // setChunkedStreamingMode; the JVM's refuses such a GET.
        try {
            // Returning null for every protocol but http leaves those with the JVM's default
            // handlers; only http gets the patched connection.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new sun.net.www.protocol.http.Handler() {
                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) throws IOException {
                    return new sun.net.www.protocol.http.HttpURLConnection(url, proxy, this) {
                        @Override
                        public void setChunkedStreamingMode(int chunkLength) {
                            // Non-GET requests still get chunked streaming; only a GET skips the
                            // call.
                            if (!"GET".equals(getRequestMethod())) super.setChunkedStreamingMode(chunkLength);
                        }
                    };
                }
            });
        } catch (Error alreadySet) {
            // one JVM, one factory
        }
    }

    /**
     * Every controller built through start, including those reached by next; tearDown walks them
     * in start order.
     */
    final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Set by startCamera; stays null in tests that start no camera, which tearDown checks.
     */
    CameraStandIn camera;

    Context context() {
        return RuntimeEnvironment.getApplication();
    }

    SharedPreferences prefs() {
        return context().getSharedPreferences(context().getString(R.string.preferences), Context.MODE_PRIVATE);
    }

    <T extends Activity> T start(Class<T> screen, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible, so the
        // returned activity is already on screen.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(context(), screen));
    }

    /** Starts the intent an activity started last, as its own class, and checks the class. */
    <T extends Activity> T next(Activity from, Class<T> screen) {
        // getNextStartedActivity consumes the intent, so a second call sees the following one or
        // null.
        Intent intent = shadowOf(from).getNextStartedActivity();
        if (intent == null) throw new AssertionError("no activity started");
        if (!intent.getComponent().getClassName().equals(screen.getName())) {
            throw new AssertionError("started " + intent.getComponent().getClassName());
        }
        return start(screen, intent);
    }

    @Before
    public void setUpHost() throws ReflectiveOperationException {
        // The app's hand-offs between screens are statics: each test starts from none.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        BaseActivity.difficultyPending = false;
        BaseActivity.pendingGameId = 0;
        ImportTargetActivity.actionPending = false;
        LoadSessionActivity.reloadOnRestart = false;
        // MediaPlayer.create finds the fanfare only once the host knows it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + context().getPackageName()
                + "/" + R.raw.victory_fanfare), new ShadowMediaPlayer.MediaInfo(500, 0));
        // FileProvider's external-path root is the parent of the public folders, as on a device;
        // its cache of roots outlives a test.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        // Clears FileProvider's static root cache by reflection so the storage directory set above
        // is read again by the next getUriForFile.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : started) {
            try {
                // The chain throws when an activity is already past a step, e.g. one that finished
                // itself; the catch lets the remaining controllers and the camera still be shut
                // down.
                controller.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished or destroyed
            }
        }
        if (camera != null) camera.stop();
    }

    /**
     * Runs the main looper until done holds: work on other threads posts back to it, and the
     * looper's clock moves on, so frames are drawn and delayed work runs.
     */
    static void idleUntil(BooleanSupplier done, long timeoutMs) {
        // A wall-clock deadline, kept apart from the looper clock, so the timeout measures real
        // time spent waiting on other threads.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out after " + timeoutMs + " ms");
            // Each round moves the looper clock on 10 ms and then sleeps 10 ms of real time so
            // background threads can post results; a 10000 ms timeout allows at most about 1000
            // rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final full idle runs whatever the step that made done true posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        // performClick returns false when no click listener is set, so a button that answers
        // nothing fails the test.
        if (!view.performClick()) throw new AssertionError("nothing answered the click");
        idle();
    }

    /** Clicks the shown view whose text is label, as a user would. */
    static void press(Activity activity, String label) {
        View view = find(activity.getWindow().getDecorView(), label);
        if (view == null) throw new AssertionError("no view shows " + label);
        // Unlike click, the result of performClick is not checked.
        view.performClick();
        idle();
    }

    static View find(View view, String label) {
        // Depth-first from the decor view: the first shown TextView, Buttons included, whose text
        // equals label exactly wins, so hidden views with the same text are passed over.
        if (view instanceof TextView && label.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), label);
                if (found != null) return found;
            }
        }
        return null;
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A JPEG picture of one colour, with a dark square in its upper-left quarter. */
    static byte[] jpeg(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(color);
        // The clip makes the next drawColor fill only the upper-left quarter, e.g. 0..160 by 0..90
        // of a 640x360 picture, leaving the centre in the main colour.
        canvas.clipRect(0, 0, width / 4, height / 4);
        canvas.drawColor(Color.DKGRAY);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // JPEG at quality 90 of 100; the bytes form a whole file ready to write to disk.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Starts the camera stand-in on a free port with these frames, and points the app at it. */
    void startCamera(File folder, byte[]... frames) throws IOException {
        folder.mkdirs();
        // Frames are written as frame0.jpg, frame1.jpg and so on, in argument order; with no
        // frames the folder stays empty.
        for (int i = 0; i < frames.length; i++) Files.write(new File(folder, "frame" + i + ".jpg").toPath(), frames[i]);
        // Port 0 lets the system choose a free port, read back through camera.port().
        camera = CameraStandIn.start(0, folder);
        // commit() writes synchronously, so the host is stored before the test starts any screen
        // that reads it.
        prefs().edit().putString(context().getString(R.string.pref_camera_host), "127.0.0.1:" + camera.port()).commit();
    }
}
