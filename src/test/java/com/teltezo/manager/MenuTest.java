package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowWifiInfo;

/** The launcher and the settings menu. */
public class MenuTest extends AppTest {
    @Test
    public void menuButtonsOpenTheirScreens() {
        Object[][] buttons = {{"Start", LegacyCamDoneActivity.class}, {"Saved Sessions", LoadSessionActivity.class},
                {"Extras", ExtraActivity.class}, {"Settings", MySettings.class}};
        for (Object[] button : buttons) {
            MenuActivity menu = start(MenuActivity.class);
            press(menu, (String) button[0]);
            Intent intent = shadowOf(menu).getNextStartedActivity();
            assertEquals(((Class<?>) button[1]).getName(), intent.getComponent().getClassName());
            assertFalse(intent.getBooleanExtra("isTwoPlayerMode", false));
            assertTrue(menu.isFinishing());
        }
        MenuActivity menu = start(MenuActivity.class);
        menu.onBackPressed();
        assertTrue(menu.isFinishing());
    }

    @Test
    public void settingsOpenTheTutorialFromItsFirstPageAndCloseToTheMenu() {
        BaseActivity.difficultyPending = true;
        MySettings settings = start(MySettings.class);
        press(settings, "Tutorial");
        assertFalse(BaseActivity.difficultyPending);
        next(settings, IntroductionScreenActivity.class);
        MySettings closing = start(MySettings.class);
        press(closing, "Close");
        next(closing, MenuActivity.class);
    }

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
        assertEquals("TGTCAM-LR", helpPrefixOn("\"TGTCAM-LR-0042\""));
        assertEquals("BULLSEYE-LR", helpPrefixOn("BULLSEYE-LR-7"));
        assertNull(helpPrefixOn(null));
    }
}
