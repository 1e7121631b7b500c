/*
 * A settings menu whose buttons start the tutorial, open camera help with a model prefix taken
 * from the current Wi-Fi name, or go back to the menu. The Back button and the Menu key take the
 * same path as Close, starting MenuActivity and finishing this screen.
 */
package com.teltezo.manager;

import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

/**
 * Settings menu: the tutorial, the help for the connected camera, and back to the menu.
 */
public class MySettings extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
    }

    public void onTutorialClick(View view) {
        startActivity(new Intent(this, IntroductionScreenActivity.class));
        finish();
    }

    /**
     * The camera's network is named after its model, e.g. "TGTCAM-LR-0042"; HelpActivity takes
     * the name without its quotes and its last "-suffix".
     */
    String helpPrefix() {
        WifiInfo info = getWifiInfo();
        // A missing WifiInfo or SSID becomes an empty name, which has no dash and so gives null.
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        int dash = ssid.lastIndexOf('-');
        // dash > 0 rejects names with no dash and names starting with one; e.g. "ABC-XY-12" gives
        // "ABC-XY", while "-12" gives null.
        return dash > 0 ? ssid.substring(0, dash) : null;
    }

    public void onCameraHelpClick(View view) {
        Intent intent = new Intent(this, HelpActivity.class);
        String prefix = helpPrefix();
        // With no prefix the extra is left out entirely, so HelpActivity receives no Prefix.
        if (prefix != null) intent.putExtra("Prefix", prefix);
        startActivity(intent);
    }

    public void onCloseClick(View view) {
        startActivity(new Intent(this, MenuActivity.class));
        finish();
    }

    @Override
    public void onBackPressed() {
        onCloseClick(null);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the down event of the Menu key is consumed; every other key goes to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_MENU && event.getAction() == KeyEvent.ACTION_DOWN) {
            onCloseClick(null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
