/*
 * A marker settings screen. onCreate reads the marker color, size and three flags from the shared
 * preferences and checks the matching radio buttons and check boxes, and each click handler writes
 * its changed control straight back to the same preferences. Color codes are 1 red, 2 yellow, 3
 * blue, 4 green and 5 orange, and size codes run from 1 small to 4 extra large; the reading and
 * writing sides must keep the same mapping. Closing saves nothing extra and just finishes the
 * activity.
 */
package com.teltezo.manager;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.RadioButton;

public class MarkersActivity extends Activity
{
	/**
	 * Back closes the screen the same way as the close button.
	 */
	public void onBackPressed()
	{
		onCloseButtonClicked(null);
	}

	/**
	 * Applies an editor with no changes, so nothing is stored here; each setting was already saved
	 * by its own click handler.
	 */
	public void onCloseButtonClicked(View v)
	{
		SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.apply();
		finishActivity(-1);
		finish();
	}

	/**
	 * Stores the color code of the tapped radio button, but only when that button is now checked.
	 * An unchecked or unknown button stores nothing, though the editor is still applied.
	 */
	public void onColorRadioButtonClicked(View v)
	{
		if (v == null)
			return;
		boolean checked = ((RadioButton)v).isChecked();
		SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		// Example: tapping Toggle_Blue stores 3, which onCreate later maps back to Toggle_Blue.
		switch (v.getId())
		{
			case R.id.Toggle_Blue:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_color), 3);
				break;

			case R.id.Toggle_Green:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_color), 4);
				break;

			case R.id.Toggle_Orange:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_color), 5);
				break;

			case R.id.Toggle_Red:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_color), 1);
				break;

			case R.id.Toggle_Yellow:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_color), 2);
				break;
		}
		editor.apply();
	}

	protected void onCreate(Bundle savedInstanceState)
	{
		RadioButton button;
		CheckBox checkbox;

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_markers);
		// -1 is MATCH_PARENT, so the window fills the screen in both directions.
		getWindow().setLayout(-1, -1);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

		SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
		// Defaults when nothing is stored: color 1 (red), size 2 (medium), markers displayed,
		// numbers off, transparency off.
		int color = prefs.getInt(getString(R.string.pref_marker_color), 1);
		int size = prefs.getInt(getString(R.string.pref_marker_size), 2);
		boolean display = prefs.getBoolean(getString(R.string.pref_marker_display), true);
		boolean numbers = prefs.getBoolean(getString(R.string.pref_marker_numbers), false);
		boolean transparency = prefs.getBoolean(getString(R.string.pref_marker_transparent), false);
		// A stored color outside 1 to 5 checks no color button; likewise a size outside 1 to 4
		// checks no size button below.
		switch (color)
		{
			case 1:
				button = (RadioButton)findViewById(R.id.Toggle_Red);
				button.setChecked(true);
				break;

			case 2:
				button = (RadioButton)findViewById(R.id.Toggle_Yellow);
				button.setChecked(true);
				break;

			case 3:
				button = (RadioButton)findViewById(R.id.Toggle_Blue);
				button.setChecked(true);
				break;

			case 4:
				button = (RadioButton)findViewById(R.id.Toggle_Green);
				button.setChecked(true);
				break;

			case 5:
				button = (RadioButton)findViewById(R.id.Toggle_Orange);
				button.setChecked(true);
				break;
		}

		if (size == 1)
		{
			button = (RadioButton)findViewById(R.id.markerSmall);
			button.setChecked(true);
		}
		else if (size == 2)
		{
			button = (RadioButton)findViewById(R.id.markerMedium);
			button.setChecked(true);
		}
		else if (size == 3)
		{
			button = (RadioButton)findViewById(R.id.markerLarge);
			button.setChecked(true);
		}
		else if (size == 4)
		{
			button = (RadioButton)findViewById(R.id.markerXLarge);
			button.setChecked(true);
		}

		// Check boxes are only ever checked here; a false value leaves the box in its layout's
		// initial state.
		if (display)
		{
			checkbox = (CheckBox)findViewById(R.id.markerDisplay);
			checkbox.setChecked(true);
		}

		if (numbers)
		{
			checkbox = (CheckBox)findViewById(R.id.markerNumbers);
			checkbox.setChecked(true);
		}
		
		if (transparency)
		{
			checkbox = (CheckBox)findViewById(R.id.markerTransparent);
			checkbox.setChecked(true);
		}
	}

    /**
     * Back and Menu close the screen on key down; their key-up events and all other keys get the
     * default handling.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
		if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_MENU))
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				onCloseButtonClicked(null);
				return true;
			}
		}

        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Saved with commit, which writes synchronously on the calling thread, while the other
	 * handlers use apply.
	 */
	@SuppressLint("CommitPrefEdits")
	public void onMarkerDisplayClicked(View v)
	{
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.pref_marker_display), ((CheckBox)v).isChecked());
        editor.commit();
	}

	@SuppressLint("CommitPrefEdits")
	public void onMarkerNumbersClicked(View v)
	{
        SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(getString(R.string.pref_marker_numbers), ((CheckBox)v).isChecked());
        editor.commit();
	}

	/**
	 * v must be the transparency CheckBox; its new state is stored with apply.
	 */
	public void onMarkerTransparencyClicked(View v)
	{
		SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(getString(R.string.pref_marker_transparent), ((CheckBox)v).isChecked());
		editor.apply();
	}

    protected void onResume()
    {
		super.onResume();
		MainActivity.setImmersive(getWindow());
    }

	/**
	 * Follows the color handler's pattern: small 1, medium 2, large 3, extra large 4, each stored
	 * only when its button is checked.
	 */
	public void onSizeRadioButtonClicked(View v)
	{
		if (v == null)
			return;
		boolean checked = ((RadioButton)v).isChecked();
		SharedPreferences prefs = getSharedPreferences(getString(R.string.preferences), MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;

		switch (v.getId())
		{
			case R.id.markerLarge:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_size), 3);
				break;

			case R.id.markerMedium:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_size), 2);
				break;

			case R.id.markerSmall:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_size), 1);
				break;

			case R.id.markerXLarge:
				if (checked)
					editor.putInt(getString(R.string.pref_marker_size), 4);
				break;
		}
		
		editor.apply();
	}

	public void onTrimMemory(int level)
	{
	}

	/**
	 * Re-applies MainActivity.IMMERSIVE_FLAGS each time the window gains focus, on API 19 and
	 * later only.
	 */
	@TargetApi(19)
	public void onWindowFocusChanged(boolean hasFocus)
	{
		super.onWindowFocusChanged(hasFocus);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			if (hasFocus)
				getWindow().getDecorView().setSystemUiVisibility(MainActivity.IMMERSIVE_FLAGS);
	}
}
