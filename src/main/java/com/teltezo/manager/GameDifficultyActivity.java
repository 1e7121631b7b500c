/*
 * Asks for the game difficulty and returns it to the caller. onEasy and onNormal finish with
 * RESULT_OK and a boolean EasyMode extra. Back, menu and the cancel control finish without setting
 * a result, so the caller sees RESULT_CANCELED. The window is kept full screen on resume and on
 * each gain of focus.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;

public class GameDifficultyActivity extends Activity {
    @Override
    public void onBackPressed() {
        onCancel(null);
    }

    public void onCancel(View view) {
        finishActivity(RESULT_CANCELED);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature has to run before setContentView; here it also runs before
        // super.onCreate.
        requestWindowFeature (Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_difficulty);
    }

    public void onEasy(View view) {
        Intent intent = new Intent();
        intent.putExtra("EasyMode", true);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes both BACK and MENU on key-down so that neither reaches the default handling;
        // both of them cancel.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && event.getAction() == KeyEvent.ACTION_DOWN) {
            onCancel(null);
            return true;  // Consume the keypress so that it won't be sent to other widgets in this window
        }
        return super.onKeyDown(keyCode, event);
    }

    public void onNormal(View view) {
        Intent intent = new Intent();
        intent.putExtra("EasyMode", false);
        setResult(RESULT_OK, intent);
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainActivity.setImmersive(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on every gain of focus, and only on KitKat or later, where the immersive flags
        // exist.
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
