/*
 * Runs a full-screen settings screen for a scope overlay, where the user picks a scope type, an
 * aim-point color and three display options, and each pick is written at once to the app's private
 * shared preferences. onCreate fills the fields from a saved-instance bundle, or on a fresh start
 * from the launching intent's marker extras and those preferences. It then checks the matching
 * radio buttons and checkboxes and draws the last-shot text. Back, menu and the close button all
 * end in onCloseButtonClicked.
 */
package com.teltezo.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Locale;

public class ScopeActivity extends Activity
{
    /**
     * Marker offsets from the launcher. -9999 in either one clears the last-shot text, but the -1
     * default for a missing extra is still formatted and shown.
     */
    float lastMarkerX = -1, lastMarkerY = -1;
    /**
     * onCreate and the click handlers pair codes 1024 to 1029 with the tenth_mil, eighth_moa,
     * quarter_moa, third_moa, half_moa and one_moa radio buttons, and the same code goes to the
     * MainActivity formatters.
     */
    int scopeType = 1026; // quarter MOA
    /**
     * Loaded from the ttscrash preference; only gates the warning toast in
     * onSayMeasurementsClicked.
     */
    boolean ttsCrash = false;
    /**
     * onCreate pairs these codes with radio buttons: 1 red, 2 yellow, 4 green, 5 orange, 6 pink.
     */
    int aimPointColor = 4; // green
    boolean showMeasurements, showAimPoint, sayMeasurements;

    /**
     * Joins the horizontal hint and the vertical readout, both formatted for the current
     * scopeType, with a comma and a space, so it must run again whenever scopeType changes. With
     * markers 1.5 and -2 both parts are formatted; with -9999 in either one the text is cleared.
     */
    private void updateLastShotText()
    {
        TextView tv = (TextView)findViewById(R.id.LastShotText);

        // -9999 marks a marker that is not visible
        if (lastMarkerX != -9999.0F && lastMarkerY != -9999.0F) {
            String sText = String.format(Locale.US, "%s, %s",
                    MainActivity.formatMoveHint(scopeType, lastMarkerX),
                    MainActivity.formatVerticalReadout(scopeType, lastMarkerY));

            tv.setText(sText);
        } else
            tv.setText("");
    }

    /**
     * Only the preference changes; the aimPointColor field keeps the value read in onCreate, and
     * that field is what onSaveInstanceState stores.
     */
    private void setAimPointColor(int iColor)
    {
        putIntPref(getString(R.string.pref_scope_aimpoint_color), iColor);
    }

    /**
     * Writes one int into the private file named by R.string.preferences. apply() saves in the
     * background, and a null preferences object or editor makes the call return without writing.
     */
    private void putIntPref(String sPref, int iVal)
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        if (sharedPref == null)
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null)
            return;

        editor.putInt(sPref, iVal);
        editor.apply();
    }

    /**
     * Boolean counterpart of putIntPref, with the same file and null checks.
     */
    private void putBooleanPref(String sPref, boolean bVal)
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        if (sharedPref == null)
            return;

        SharedPreferences.Editor editor = sharedPref.edit();
        if (editor == null)
            return;

        editor.putBoolean(sPref, bVal);
        editor.apply();
    }

    /**
     * Updates the field as well as the preference, then redraws the last-shot text in the new
     * scope's format.
     */
    private void setScopeType(int scopeType)
    {
        this.scopeType = scopeType;
        putIntPref( getString(R.string.pref_scope_type), scopeType );
        updateLastShotText();
    }

    public void onAimPointDisplayClicked(View view)
    {
        CheckBox cb = (CheckBox)view;
        putBooleanPref(getString(R.string.pref_scope_aimpoint), cb.isChecked());
    }

    @Override
    public void onBackPressed()
    {
        onCloseButtonClicked(null);
    }

    @SuppressLint("CommitPrefEdits")
    public void onCloseButtonClicked(View view)
    {
        SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
        // commit() on a fresh editor runs synchronously on this thread; the chosen values were
        // already passed to apply() by the click handlers.
        sharedPref.edit().commit();

        finishActivity(-1);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_scope);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The bundle keys must match those written in onSaveInstanceState. A fresh start reads the
        // intent extras and the preferences instead.
        if (savedInstanceState != null)
        {
            lastMarkerX = savedInstanceState.getFloat("m_flX_LastMarkerMOA");
            lastMarkerY = savedInstanceState.getFloat("m_flY_LastMarkerMOA");
            aimPointColor = savedInstanceState.getInt("iColor");
            scopeType = savedInstanceState.getInt("m_iScope");

            showMeasurements = savedInstanceState.getBoolean("bDisplay");
            showAimPoint = savedInstanceState.getBoolean("bAimpoint");
            sayMeasurements = savedInstanceState.getBoolean("bSay");
            ttsCrash = savedInstanceState.getBoolean("m_bTTSCrash");
        } else
        {
            Intent intent = getIntent();
            if (intent != null)
            {
                lastMarkerX = intent.getFloatExtra("XLastMarkerMOA", -1);
                lastMarkerY = intent.getFloatExtra("YLastMarkerMOA", -1);
            }

            SharedPreferences sharedPref = getSharedPreferences(getString(R.string.preferences), Context.MODE_PRIVATE);
            // First-run defaults are color 4, scope 1026, measurements and aim point shown, and
            // speech off.
            aimPointColor = sharedPref.getInt(getString(R.string.pref_scope_aimpoint_color), 4);
            scopeType = sharedPref.getInt(getString(R.string.pref_scope_type), 1026);

            showMeasurements = sharedPref.getBoolean(getString(R.string.pref_scope_display), true);
            showAimPoint = sharedPref.getBoolean(getString(R.string.pref_scope_aimpoint), true);
            sayMeasurements = sharedPref.getBoolean(getString(R.string.pref_scope_say), false);
            ttsCrash = sharedPref.getBoolean(getString(R.string.ttscrash), false);
        }

        // Any code other than 1, 2, 4, 5 or 6 leaves every color button as the layout defines it.
        switch (aimPointColor)
        {
            case 5:
                ((RadioButton)findViewById(R.id.orange)).setChecked(true);
                break;

            case 2:
                ((RadioButton)findViewById(R.id.yellow)).setChecked(true);
                break;

            case 4:
                ((RadioButton)findViewById(R.id.green)).setChecked(true);
                break;

            case 6:
                ((RadioButton)findViewById(R.id.pink)).setChecked(true);
                break;

            case 1:
                ((RadioButton)findViewById(R.id.red)).setChecked(true);
                break;
        }

        // An unknown code checks no button, but updateLastShotText still receives it.
        switch ( scopeType ) {
            case 1028:
                ((RadioButton)findViewById(R.id.half_moa)).setChecked(true);
                break;
            case 1029:
                ((RadioButton)findViewById(R.id.one_moa)).setChecked(true);
                break;
            case 1026:
                ((RadioButton)findViewById(R.id.quarter_moa)).setChecked(true);
                break;
            case 1025:
                ((RadioButton)findViewById(R.id.eighth_moa)).setChecked(true);
                break;
            case 1027:
                ((RadioButton)findViewById(R.id.third_moa)).setChecked(true);
                break;
            case 1024:
                ((RadioButton)findViewById(R.id.tenth_mil)).setChecked(true);
                break;
        }

        // Boxes are only checked here, never unchecked, so a false value keeps the layout's state.
        if (showMeasurements)
            ((CheckBox)findViewById(R.id.ShowMeasurements)).setChecked(true);

        if (showAimPoint)
            ((CheckBox)findViewById(R.id.ShowAimPoint)).setChecked(true);

        if (sayMeasurements)
            ((CheckBox)findViewById(R.id.SayMeasurements)).setChecked(true);

        updateLastShotText();
    }

    public void onEighthMoaClicked(View view)
    {
        setScopeType(1025);
    }

    public void onGreenButtonClicked(View view)
    {
        setAimPointColor(4);
    }

    public void onHalfMoaClicked(View view)
    {
        setScopeType(1028);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // Back and menu both close the screen, and returning true stops the default key handling
        // from also running.
        if ((keyCode == KeyEvent.KEYCODE_BACK) ||
             (keyCode == KeyEvent.KEYCODE_MENU) )
        {
            if (event.getAction() == KeyEvent.ACTION_DOWN)
            {
                onCloseButtonClicked(null);
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    public void onOneMoaClicked(View view)
    {
        setScopeType(1029);
    }

    public void onOrangeButtonClicked(View view)
    {
        setAimPointColor(5);
    }

    public void onPinkButtonClicked(View view)
    {
        setAimPointColor(6);
    }

    public void onQuarterMoaClicked(View view)
    {
        setScopeType(1026);
    }

    public void onRedButtonClicked(View view)
    {
        setAimPointColor(1);
    }

    @Override
    protected void onResume ()
    {
        super.onResume();
        MainActivity.setImmersive(getWindow());
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putFloat("m_flX_LastMarkerMOA", lastMarkerX);
        outState.putFloat("m_flY_LastMarkerMOA", lastMarkerY);
        outState.putInt("m_iScope", scopeType);
        outState.putInt("iColor", aimPointColor);
        outState.putBoolean("m_bTTSCrash", ttsCrash );

        outState.putBoolean("bDisplay", showMeasurements);
        outState.putBoolean("bAimpoint", showAimPoint);
        outState.putBoolean("bSay", sayMeasurements);
    }

    public void onSayMeasurementsClicked(View view)
    {
        CheckBox cb = (CheckBox)view;
        // The warning appears only when the option is turned on with ttscrash set; the preference
        // is saved either way.
        if ( ttsCrash && cb.isChecked() )
            Toast.makeText(
                this,
                "WARNING! This option may not work on your device!\n\nContact support@vendor.example for assistance.",
                Toast.LENGTH_LONG).show();

        putBooleanPref(getString(R.string.pref_scope_say), cb.isChecked());
    }

    public void onShowMeasurementsClicked(View view)
    {
        CheckBox cb = (CheckBox)view;
        putBooleanPref(getString(R.string.pref_scope_display), cb.isChecked());
    }

    public void onTenthMilClicked(View view)
    {
        setScopeType(1024);
    }

    public void onThirdMoaClicked(View view)
    {
        setScopeType(1027);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied whenever the window regains focus, on API 19 and up, so the bars are hidden
        // again after another window had focus.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus)
        {
            Window window = getWindow();
            View decorView = window.getDecorView();
            // Hide both the navigation bar and the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);
        }
    }

    public void onYellowButtonClicked(View view)
    {
        setAimPointColor(2);
    }
}
