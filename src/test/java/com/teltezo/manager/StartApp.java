/*
 * Launches one activity of the app under Robolectric and reports what a user would see. The launch
 * intent comes from the activity system property or from the manifest's launcher entry. The
 * activity is set up and the main looper is run for a waiting period. Then the decor view is
 * walked for visible texts, which are sorted into reading order, and the view is drawn to a PNG.
 * Everything is printed to standard output and nothing is asserted.
 */
package com.teltezo.manager;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * "Start the app" from a shell:   mvn -q test -Dtest=StartApp
 * optional: -Dactivity=.PlainActivity   -Dqualifiers=w411dp-h891dp-xxhdpi   -Dwait=2000
 * The class name matches none of surefire's default includes (Test*, *Test, *Tests, *TestCase),
 * so a plain `mvn test` skips it. It launches the manifest's MAIN/LAUNCHER activity (or the one
 * given), prints the texts a user would see, top to bottom, and writes target/screenshots/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

  @Test
  public void start() throws Exception {
    String qualifiers = System.getProperty("qualifiers");
    // Qualifiers such as w411dp-h891dp-xxhdpi are applied before the application and the activity
    // are used, so the resources and the screen size follow them.
    if (qualifiers != null && !qualifiers.isEmpty()) RuntimeEnvironment.setQualifiers(qualifiers);

    Context context = RuntimeEnvironment.getApplication();
    String pkg = context.getPackageName();
    Intent launch;
    String wanted = System.getProperty("activity");
    if (wanted != null && !wanted.isEmpty()) {
      // A name that starts with a dot is relative to the package, so .PlainActivity becomes the
      // package name followed by .PlainActivity; any other name is used whole.
      launch = new Intent().setComponent(new ComponentName(pkg, wanted.startsWith(".") ? pkg + wanted : wanted));
    } else {
      launch = context.getPackageManager().getLaunchIntentForPackage(pkg); // MAIN + LAUNCHER
    }
    // asSubclass throws ClassCastException when the named class is not an Activity.
    Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
    // setup() takes the activity through create, start, post-create, resume and visible, so the
    // views are attached and laid out.
    Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
    // The wait property is in milliseconds and defaults to 1000.
    idleFor(Long.getLong("wait", 1000)); // let async work (Glide, network) post its results

    View decor = activity.getWindow().getDecorView();
    List<String> texts = new ArrayList<>();
    visibleTexts(decor, texts);
    File png = new File("target/screenshots/start.png");
    screenshot(decor, png);

    System.out.println("=== started " + cls.getName() + " on a " + decor.getWidth() + "x" + decor.getHeight() + " screen");
    for (String t : texts) System.out.println("  " + t);
    System.out.println("=== screenshot: " + png.getAbsolutePath());
  }

  /**
   * Runs the main looper's queued work again and again until ms of wall-clock time have passed,
   * sleeping 10 ms between rounds so work on other threads can post back. An interrupt fails the
   * run as an AssertionError.
   */
  static void idleFor(long ms) {
    long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idle();
      try {
        Thread.sleep(10);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  /** Draws a view (e.g. the decor view) into a bitmap and writes it as PNG. */
  static Bitmap screenshot(View view, File png) throws IOException {
    // Bitmap.createBitmap rejects a width or height of 0, so the view must already be laid out;
    // the class's NATIVE graphics mode is what makes draw() paint real pixels.
    Bitmap bmp = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
    view.draw(new Canvas(bmp));
    // Creates target/screenshots under the working directory when it is missing.
    png.getParentFile().mkdirs();
    try (OutputStream out = new FileOutputStream(png)) {
      // PNG is lossless, so the quality value of 100 is ignored.
      bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    return bmp;
  }

  /** Texts (or hints) of the TextViews, Buttons, EditTexts... that are on screen, top to bottom. */
  static void visibleTexts(View root, List<String> out) {
    // Each entry is {int[]{left, top}, line}. Sorting on top, then on left, gives reading order,
    // so a view at 0,300 comes after one at 500,100.
    List<Object[]> found = new ArrayList<>();
    collect(root, found);
    found.sort((a, b) -> ((int[]) a[0])[1] != ((int[]) b[0])[1]
        ? Integer.compare(((int[]) a[0])[1], ((int[]) b[0])[1])
        : Integer.compare(((int[]) a[0])[0], ((int[]) b[0])[0]));
    for (Object[] f : found) out.add((String) f[1]);
  }

  private static void collect(View view, List<Object[]> out) {
    Rect r = new Rect();
    // Returning here also skips every child, so nothing under a hidden or off-screen group is
    // listed.
    if (!view.isShown() || !view.getGlobalVisibleRect(r)) return;
    // Buttons and EditTexts extend TextView, so they are caught here as well.
    if (view instanceof TextView) {
      TextView tv = (TextView) view;
      CharSequence t = tv.getText();
      // Text that is not empty is quoted; otherwise the hint is shown as hint "..."; a view with
      // neither is left out.
      String what = t != null && t.length() > 0 ? "\"" + t + "\""
          : tv.getHint() != null ? "hint \"" + tv.getHint() + "\"" : null;
      if (what != null) {
        out.add(new Object[] {new int[] {r.left, r.top},
            String.format("%-28s %-24s at %d,%d", view.getClass().getSimpleName(), what, r.left, r.top)});
      }
    }
    if (view instanceof ViewGroup) {
      ViewGroup g = (ViewGroup) view;
      for (int i = 0; i < g.getChildCount(); i++) collect(g.getChildAt(i), out);
    }
  }
}
