package com.teltezo.manager;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.IOException;

/**
 * Asks the system picker for a picture and returns its bytes as ImageData.
 */
public class ImportTargetActivity extends Activity {
    /**
     * An imported picture is being set up: TargetActivity keeps it at its own size.
     */
    public static boolean actionPending = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        byte[] picture = null;
        if (resultCode == RESULT_OK && data != null && data.getData() != null) {
            try {
                picture = MainActivity.readAll(getContentResolver().openInputStream(data.getData()));
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (picture != null) {
            actionPending = true;
            setResult(RESULT_OK, new Intent().putExtra("ImageData", picture));
        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }
}
