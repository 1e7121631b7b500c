/*
 * Extras menu whose back button and close control return to MenuActivity and finish this screen.
 * One button opens game selection for a result under request code 1026. Another launches
 * MainActivity with fixed Result, Features and IsAOtherFeature extras and then finishes.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

public class ExtraActivity extends Activity {
    @Override
    public void onBackPressed() {
        onCloseClick(null);
    }

    public void onCloseClick(View view) {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_extras);
    }

    public void onGameClick(View view) {
        Intent intent = new Intent(this, GameSelectActivity.class);
        startActivityForResult(intent, 1026);
    }

    public void onImportClick(View view) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("Result", 1026);
        intent.putExtra("Features", 1078);
        intent.putExtra("IsAOtherFeature", true);
        startActivity(intent);
        finish();
    }
}
