/*
 * Shows the result of a finished game from the intent extras: the winner or a tie, plus either
 * point scores or each player's hits, misses and accuracy. onCreate reads every extra with a
 * default of 0 or false and picks a layout by the PointGame flag. It also schedules a fanfare 100
 * ms later through playSound, which owns the single MediaPlayer that onDestroy releases. Back,
 * menu and the cancel control close without a result; onSave returns RESULT_OK with an empty
 * intent.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class GameOverActivity extends Activity {
    /**
     * The one player in use; each playSound call replaces it and onDestroy releases it.
     */
    MediaPlayer mediaPlayer = null;

    private void playSound(int resourceId) {
        // The previous player is stopped and released first, so only one sound plays and its
        // resources are freed before a new player is made.
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        mediaPlayer = MediaPlayer.create(this, resourceId);
        mediaPlayer.start(); // no need to call prepare(); create() does that for you
    }

    @Override
    public void onBackPressed() {
        onCancel(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the player when the screen is destroyed, whether or not the sound has finished.
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
    }

    public void onCancel(View view) {
        finishActivity(RESULT_CANCELED);
        finish();

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, which the window feature requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_game_over);
        Intent intent = getIntent();
        boolean pointGame = false;
        int winner = 0;
        int player1Score = 0, player2Score = 0;
        int player1Hits = 0, player1Shots = 0;
        int player2Hits = 0, player2Shots = 0;

        // Without an intent, every value stays at its default: no winner, zero scores and zero
        // shots.
        if (intent != null) {
            pointGame = intent.getBooleanExtra("PointGame", false);
            winner = intent.getIntExtra("Winner", 0);
            player1Score = intent.getIntExtra("Player1Score", 0);
            player2Score = intent.getIntExtra("Player2Score", 0);
            player1Hits = intent.getIntExtra("Player1Hits", 0);
            player1Shots = intent.getIntExtra("Player1Shots", 0);
            player2Hits = intent.getIntExtra("Player2Hits", 0);
            player2Shots = intent.getIntExtra("Player2Shots", 0);
        }
        TextView Winner = (TextView) findViewById(R.id.WinnerText);
        ImageView Smiley = findViewById(R.id.Smiley);
        // Posting to the view plays the sound 100 ms later on the main thread, after the content
        // has been set.
        Winner.postDelayed(new Runnable() {
            @Override
            public void run() {
                playSound(R.raw.victory_fanfare);
            }
        }, 100);
        // A winner above 0 names that player, so 2 gives "Player 2 is the Winner!"; 0 or a
        // negative value shows the tie text.
        if (winner > 0) {
            Winner.setText(String.format(Locale.US, "Player %d is the Winner!", winner));
        } else {
            Winner.setText(R.string.tie_game);
        }
        Smiley.setBackgroundResource(R.drawable.tie_smily);

        // Accuracy mode: the score column is hidden and hits, misses and percentage are filled in
        // for each player.
        if (!pointGame) {
            TextView score = findViewById(R.id.Score);
            score.setVisibility(View.INVISIBLE);
            // A row is filled only if that player fired at least once, which also keeps the
            // percentage from dividing by zero; otherwise the layout's own text stays.
            if (player1Shots > 0) {
                TextView hits = findViewById(R.id.Player1Hits);
                hits.setText(String.format(Locale.US, "%d", player1Hits));
                TextView misses = findViewById(R.id.Player1Misses);
                misses.setText(String.format(Locale.US, "%d", player1Shots - player1Hits));
                TextView accuracy = findViewById(R.id.Player1Score);
                // Integer percentage, rounded down: 7 hits from 9 shots gives 700 / 9 = 77%, and
                // misses are shots minus hits, here 2.
                accuracy.setText(String.format(Locale.US, "%d%%", player1Hits * 100 / player1Shots));
            }
            if (player2Shots > 0) {
                TextView hits = findViewById(R.id.Player2Hits);
                hits.setText(String.format(Locale.US, "%d", player2Hits));
                TextView misses = findViewById(R.id.Player2Misses);
                misses.setText(String.format(Locale.US, "%d", player2Shots - player2Hits));
                TextView accuracy = findViewById(R.id.Player2Score);
                accuracy.setText(String.format(Locale.US, "%d%%", player2Hits * 100 / player2Shots));
            }
        } else {
            // Point mode: the hit, miss and accuracy columns are hidden, and the two score views
            // show the raw point totals instead.
            TextView accuracy = findViewById(R.id.Accuracy);
            accuracy.setVisibility(View.INVISIBLE);
            TextView hits = findViewById(R.id.Hits);
            hits.setVisibility(View.INVISIBLE);
            TextView misses = findViewById(R.id.Misses);
            misses.setVisibility(View.INVISIBLE);
            TextView player1HitsView = findViewById(R.id.Player1Hits);
            player1HitsView.setVisibility(View.INVISIBLE);
            TextView player1Misses = findViewById(R.id.Player1Misses);
            player1Misses.setVisibility(View.INVISIBLE);
            TextView player2HitsView = findViewById(R.id.Player2Hits);
            player2HitsView.setVisibility(View.INVISIBLE);
            TextView player2Misses = findViewById(R.id.Player2Misses);
            player2Misses.setVisibility(View.INVISIBLE);
            TextView player1ScoreView = findViewById(R.id.Player1Score);
            player1ScoreView.setText(String.format(Locale.US, "%d", player1Score));
            TextView player2ScoreView = findViewById(R.id.Player2Score);
            player2ScoreView.setText(String.format(Locale.US, "%d", player2Score));
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && event.getAction() == KeyEvent.ACTION_DOWN) {
            onCancel(null);
            return true;  // Consume the keypress so that it won't be sent to other widgets in this window
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this window to MainActivity.setImmersive on every resume.
        MainActivity.setImmersive(getWindow());
    }

    public void onSave(View view) {
        // The result intent carries no extras, so the caller only learns RESULT_OK.
        Intent result = new Intent();
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }
}
