/*
 * Robolectric tests drive the launcher menu and the settings screen through AppTest's start, press
 * and next helpers. They check which activity each button starts and whether the pressed screen
 * finishes. The start-dialog helpers fill in a new session, confirm it and walk it through the
 * aiming screen into MainActivity, waiting for its first frame, so tests using them must first
 * call startCamera. The camera help test sets the WifiManager's connection info before opening
 * settings, because the help prefix is taken from the connected network's SSID.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.CheckBox;
import android.widget.EditText;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** The launcher and the settings menu. */
public class MenuTest extends AppTest {
    /**
     * Gives startCamera a new, empty directory for each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void menuButtonsOpenTheirScreens() {
        Object[][] buttons = {{"Saved Sessions", LoadSessionActivity.class}, {"Extras", ExtraActivity.class},
                {"Settings", MySettings.class}};
        for (Object[] button : buttons) {
            // A new menu is started for every button, since each press is expected to finish the
            // menu it was pressed on.
            MenuActivity menu = start(MenuActivity.class);
            press(menu, (String) button[0]);
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            assertTrue(menu.isFinishing());
        }
        MenuActivity menu = start(MenuActivity.class);
        // Back must also finish the menu rather than leave it open.
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    /** Start, with the new session's name, notes and sight-in-scope box filled in, then OK or Cancel. */
    AlertDialog startDialog(MenuActivity menu, String name, String notes, boolean sightInScope, int button) {
        // The dialog is taken as the latest one Robolectric recorded, so this relies on Start
        // showing it before press returns.
        press(menu, "Start");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.SessionName)).setText(name);
        ((EditText) dialog.findViewById(R.id.SessionNotes)).setText(notes);
        ((CheckBox) dialog.findViewById(R.id.SightInScope)).setChecked(sightInScope);
        // performClick runs the button's listener; idle then lets anything it posted to the main
        // looper run before callers look for a started activity.
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    MainActivity sessionFromStart(String name, String notes, boolean sightInScope) {
        MenuActivity menu = start(MenuActivity.class);
        // OK leads to the aiming screen and Done there to MainActivity, which has no frame until
        // the camera delivers one, hence the wait of up to ten seconds.
        startDialog(menu, name, notes, sightInScope, DialogInterface.BUTTON_POSITIVE);
        LegacyCamDoneActivity aiming = next(menu, LegacyCamDoneActivity.class);
        press(aiming, "Done");
        MainActivity main = next(aiming, MainActivity.class);
        idleUntil(() -> main.frame != null, 10000);
        return main;
    }

    @Test
    public void startAsksForTheSessionsNameNotesAndSightInScope() throws Exception {
        startCamera(folder.newFolder(), jpeg(640, 360, Color.WHITE));
        MenuActivity menu = start(MenuActivity.class);
        // Cancel must close the dialog, start nothing and leave the menu open.
        AlertDialog cancelled = startDialog(menu, "Evening", "calm", true, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(cancelled.isShowing());
        assertNull(shadowOf(menu).getNextStartedActivity());
        assertFalse(menu.isFinishing());

        // The name is passed with spaces around it so the check below shows it is trimmed before
        // it reaches MainActivity.
        MainActivity main = sessionFromStart(" Evening ", "calm", true);
        assertEquals("Evening", main.sessionName);
        assertEquals("calm", main.notes);
        // With sight-in-scope ticked, the session opens target setup for a result straight away.
        Intent setup = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(TargetActivity.class.getName(), setup.getComponent().getClassName());

        // A name of only spaces trims to empty; saving then stores a generated name beginning
        // "Session ", read back from the shared preferences file named by the session id.
        MainActivity unnamed = sessionFromStart(" ", "", false);
        press(unnamed, "Save Session");
        String name = context().getSharedPreferences(unnamed.sessionId, Context.MODE_PRIVATE)
                .getString(context().getString(R.string.pref_name), "");
        assertTrue(name, name.startsWith("Session "));
    }

    @Test
    public void aClosedSessionLeavesNoGameHandOffPending() throws Exception {
        startCamera(folder.newFolder(), jpeg(320, 180, Color.GREEN));
        MenuActivity menu = start(MenuActivity.class);
        startDialog(menu, "", "", false, DialogInterface.BUTTON_POSITIVE);
        LegacyCamDoneActivity aiming = next(menu, LegacyCamDoneActivity.class);
        // Close is pressed on the aiming screen instead of Done, so the session is abandoned
        // before MainActivity opens.
        press(aiming, "Close");
        MenuActivity back = next(aiming, MenuActivity.class);
        press(back, "Extras");
        ExtraActivity extras = next(back, ExtraActivity.class);
        press(extras, "Game");
        GameSelectActivity picker = next(extras, GameSelectActivity.class);
        // The game picker must start nothing on its own, showing the abandoned session left
        // nothing for it to pass on.
        assertNull(shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void settingsOpenTheTutorialAndCloseToTheMenu() {
        MySettings settings = start(MySettings.class);
        press(settings, "Tutorial");
        next(settings, IntroductionScreenActivity.class);
        // A second settings screen tries Close separately from the tutorial launch.
        MySettings closing = start(MySettings.class);
        press(closing, "Close");
        next(closing, MenuActivity.class);
    }

    /**
     * Fakes a Wi-Fi connection with the given SSID, or with no SSID when it is null, opens Camera
     * Help and returns the Prefix extra given to HelpActivity.
     */
    String helpPrefixOn(String ssid) {
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid != null) shadowOf(info).setSSID(ssid);
        WifiManager wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setConnectionInfo(info);
        MySettings settings = start(MySettings.class);
        press(settings, "Camera Help");
        Intent help = shadowOf(settings).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        return help.getStringExtra("Prefix");
    }

    @Test
    public void cameraHelpIsForTheConnectedCamerasModel() {
        // The quoted SSID yields its prefix without the quotes and without the final
        // dash-separated part; an unquoted SSID is cut the same way, and no SSID yields no prefix.
        assertEquals("TGTCAM-LR", helpPrefixOn("\"TGTCAM-LR-0042\""));
        assertEquals("BULLSEYE-LR", helpPrefixOn("BULLSEYE-LR-7"));
        assertNull(helpPrefixOn(null));
    }
}
