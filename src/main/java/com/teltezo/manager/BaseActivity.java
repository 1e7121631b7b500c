/*
 * Base screen for the app's activities, giving them network and location checks, a no-internet
 * dialog, immersive full-screen handling and screen measurement. onCreate reads the camera host
 * from the app's private preferences and rewrites the two instance snapshot URLs to use it. It
 * then sizes a 16:9 video area to fit under a 72dp toolbar. The two static fields are shared
 * across activities: GameSelectActivity reads them and clears the flag so that it opens the
 * difficulty choice directly.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;

public class BaseActivity extends Activity {

    /**
     * Static, so every activity in the process shares it; when difficultyPending is true,
     * GameSelectActivity's onCreate takes pendingGameId as the selected game, clears the flag and
     * opens the difficulty screen.
     */
    public static int pendingGameId = 0;
    public static boolean difficultyPending = false;


    int passedResult;
    boolean sightInScope;
    String passedSessionId = null, passedNotes = null, passedName = null;
    /**
     * Starting values only; onCreate replaces both with a size derived from the display height.
     */
    int screenWidth = 1280, screenHeight = 720;
    String snapshotUrl = "http://192.168.1.252/cgi-bin/snapshot.cgi?stream=0";
    String snapshotUrlWithAuth = "http://192.168.1.252/snapshot.cgi?user=admin&pwd=PASSWORD&stream=0";
    static final String LEGACY_CAMERA_URL = "http://192.168.1.252/cgi-bin/CGIProxy.fcgi?usr=camuser&pwd=CAMERA_PASSWORD&cmd=snapPicture2";
    /**
     * Host (and port) of the camera, from the pref_camera_host setting; the camera's own address
     * when nothing is set.
     */
    String cameraHost = "192.168.1.252";

    /**
     * The camera url with the configured camera host, keeping its path and query.
     */
    String atCameraHost(String url) {
        // String.replace swaps every occurrence of the default host text, so a url without that
        // text comes back unchanged.
        return url.replace("192.168.1.252", cameraHost);
    }

    //Density is having the ration of dpi in the screen. So density will be 1 for 160dpi screens
    //2 for 320dpi screens, 1.5 for 240dpi screes.
    public float getDensity() {
        DisplayMetrics dm= new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.density;
    }

    public void enableImmersiveListener(final Window window) {
        // Turns immersive mode back on whenever the system reports that the fullscreen flag was
        // cleared, for example after a swipe brings the bars into view on KitKat or later.
        window.getDecorView().setOnSystemUiVisibilityChangeListener (new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT &&(visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                    setImmersiveMode(window);
                }
            }
        });
    }


    public boolean isWifiConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only the active network is checked, so having no active network gives false, and so does
        // an active network of any other type.
        NetworkInfo   mWifi = connManager.getActiveNetworkInfo();
        if (mWifi==null || mWifi.getType()!= ConnectivityManager.TYPE_WIFI){
            return false;
        }
        return true;
    }



    public void setImmersiveMode(Window window) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // Sticky immersive hides the status and navigation bars and lets them reappear only
            // briefly on a swipe; the LAYOUT flags lay the content out as if the bars were hidden,
            // so it does not jump when they show.
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_FULLSCREEN// hide status bar
                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }
    }

    public boolean isMobileConnected(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Same test as isWifiConnected, but for the mobile type; the two can't both be true
        // because each reads the same single active network.
        NetworkInfo   mMobile = connManager.getActiveNetworkInfo();
        if (mMobile==null || mMobile.getType()!= ConnectivityManager.TYPE_MOBILE){
            return false;
        }
        return true;
    }



    public boolean isLargeScreen(){

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        int width = metrics.widthPixels;
        int height = metrics.heightPixels;

        // Smallest side in dp is pixels divided by density. For example, 1600x2560 at density 2
        // gives min(800, 1280) = 800, which is over 720 and counts as large; 1080x1920 at density
        // 3 gives 360, which does not.
        float smallestWidth = Math.min (width / metrics.density,
                height / metrics.density);
        if (smallestWidth > 720){
            return true;
        }
        else {
            return false;
        }
    }

    public boolean isLocationEnabled(Context context) {
        // Below KitKat the method reports false without reading any setting; a missing
        // LOCATION_MODE setting also gives false, after the stack trace is printed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            try {
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                if (locationMode != Settings.Secure.LOCATION_MODE_OFF) {
                    return true;
                }
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return false;
        }

        return false;
    }
    public void showNoInternetDialog(final Context context) {
        // Any exception while building or showing the dialog is swallowed, so the caller carries
        // on without a dialog.
        try {
            final AlertDialog internetSettingDialog = new AlertDialog.Builder(
                    context).create();
            internetSettingDialog.setTitle("No Internet Connection");
            internetSettingDialog.setMessage("Please check your internet connection and try again");
            internetSettingDialog.setIcon(android.R.drawable.ic_dialog_alert);
            // Not cancelable, so the dialog can only be closed through one of its two buttons.
            internetSettingDialog.setCancelable(false);
            internetSettingDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    "Go to Setting", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // Starts the system settings root screen from this activity, not from
                            // the passed context.
                            Intent intent = new Intent(Settings.ACTION_SETTINGS);
                            startActivity(intent);
                        }
                    });
            internetSettingDialog.setButton(
                    DialogInterface.BUTTON_NEGATIVE, "Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            internetSettingDialog.dismiss();
                        }
                    });
            internetSettingDialog.show();
        } catch (Exception exception) {
        }

    }

    public WifiInfo getWifiInfo() {
        WifiManager wifiManager = (WifiManager)
                getApplicationContext().getSystemService(getApplicationContext().WIFI_SERVICE);
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        return wifiInfo;
    }




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This comes after super.onCreate so that resources and preferences are available; the
        // current cameraHost value is the fallback when the preference is absent.
        cameraHost = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE)
                .getString(getString(R.string.pref_camera_host), cameraHost);
        snapshotUrl = atCameraHost(snapshotUrl);
        snapshotUrlWithAuth = atCameraHost(snapshotUrlWithAuth);

        screenWidth = isLargeScreen() ? 1152 : 960;
        screenHeight = isLargeScreen() ? 648 : 540;

        //Reserve 72dp for the toolbar and keep a 16:9 aspect ratio.
        final float scale = getResources().getDisplayMetrics().density;
        float toolbarHeight = 72.0f * scale;
        // Final size: the display height minus a 72dp toolbar, with the width at 1.778 times that
        // height (about 16:9). For example, at density 2 and 1080 px high the toolbar is 144 px,
        // the height is 936 and the width is (int)(936 * 1.778) = 1664.
        screenHeight = getResources().getDisplayMetrics().heightPixels - (int)toolbarHeight;
        screenWidth = (int)(screenHeight * 1.778);

        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Logs the density and the computed size.
        Log.i("BaseActivity", "" + metrics.densityDpi + ":" + metrics.density + "onCreate:" + metrics.heightPixels + ":" + metrics.widthPixels + " width:height" + screenWidth + ":" + screenHeight);
    }
}
