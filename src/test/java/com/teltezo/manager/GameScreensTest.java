/*
 * Drives the difficulty picker and the game-over screen under Robolectric, starting each activity
 * with start() and checking the result code and extras it hands back. The picker checks read the
 * EasyMode extra from the result intent. The game-over checks feed the screen a canned result
 * intent from result(), then check its texts, which views are hidden, the fanfare and the result
 * of Save or Cancel.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.time.Duration;

/** The difficulty picker and the game-over screen. */
public class GameScreensTest extends AppTest {
    @Test
    public void easyAndNormalReturnTheirMode() {
        GameDifficultyActivity easy = start(GameDifficultyActivity.class);
        press(easy, "Easy");
        assertEquals(Activity.RESULT_OK, shadowOf(easy).getResultCode());
        // The default passed to getBooleanExtra is false here and true in the Normal check. Each
        // assertion therefore passes only if the extra was really written, not merely absent.
        assertTrue(shadowOf(easy).getResultIntent().getBooleanExtra("EasyMode", false));
        GameDifficultyActivity normal = start(GameDifficultyActivity.class);
        press(normal, "Normal");
        assertEquals(Activity.RESULT_OK, shadowOf(normal).getResultCode());
        assertFalse(shadowOf(normal).getResultIntent().getBooleanExtra("EasyMode", true));
    }

    @Test
    public void cancelAndBackReturnNoChoice() {
        GameDifficultyActivity cancelled = start(GameDifficultyActivity.class);
        press(cancelled, "Cancel");
        assertTrue(cancelled.isFinishing());
        // Any code other than RESULT_OK passes, so the activity may either leave its result unset
        // or set it to cancelled.
        assertNotEquals(Activity.RESULT_OK, shadowOf(cancelled).getResultCode());
        GameDifficultyActivity backed = start(GameDifficultyActivity.class);
        backed.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(backed.isFinishing());
        assertNotEquals(Activity.RESULT_OK, shadowOf(backed).getResultCode());
    }

    /**
     * Player 1 has 7 hits in 9 shots and 24 points; player 2 has 3 hits in 9 shots and 31 points.
     * Only the game kind and the winner number vary between calls.
     */
    Intent result(boolean pointGame, int winner) {
        return new Intent(context(), GameOverActivity.class).putExtra("PointGame", pointGame).putExtra("Winner", winner)
                .putExtra("Player1Score", 24).putExtra("Player2Score", 31)
                .putExtra("Player1Hits", 7).putExtra("Player1Shots", 9)
                .putExtra("Player2Hits", 3).putExtra("Player2Shots", 9);
    }

    @Test
    public void hitGameShowsHitsMissesAndAccuracyAndPlaysTheFanfare() {
        GameOverActivity over = start(GameOverActivity.class, result(false, 1));
        assertEquals("Player 1 is the Winner!", text(over, R.id.WinnerText));
        assertEquals("7", text(over, R.id.Player1Hits));
        // Misses are shots minus hits, 9 - 7 = 2. Accuracy 7 / 9 = 77.8% shows as 77% and 3 / 9 =
        // 33.3% as 33%, so the percentage is cut off, not rounded.
        assertEquals("2", text(over, R.id.Player1Misses));
        assertEquals("77%", text(over, R.id.Player1Score));
        assertEquals("33%", text(over, R.id.Player2Score));
        assertEquals(View.INVISIBLE, over.findViewById(R.id.Score).getVisibility());
        // Runs 150 ms of the main looper's posted work before checking, so a start posted with a
        // short delay still counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(over.mediaPlayer).getState());
        press(over, "Save");
        assertEquals(Activity.RESULT_OK, shadowOf(over).getResultCode());
    }

    @Test
    public void pointGameShowsScoresAndATie() {
        // Winner 0 is a tie and shows the tie_game string. In a point game the score cells show
        // raw points rather than an accuracy.
        GameOverActivity over = start(GameOverActivity.class, result(true, 0));
        assertEquals(context().getString(R.string.tie_game), text(over, R.id.WinnerText));
        assertEquals("24", text(over, R.id.Player1Score));
        assertEquals("31", text(over, R.id.Player2Score));
        // A point game hides the hit, miss and accuracy headings. Only some of the per-player
        // cells are sampled here.
        for (int id : new int[]{R.id.Accuracy, R.id.Hits, R.id.Misses, R.id.Player1Hits, R.id.Player2Misses}) {
            assertEquals(View.INVISIBLE, over.findViewById(id).getVisibility());
        }
        press(over, "Cancel");
        assertNotEquals(Activity.RESULT_OK, shadowOf(over).getResultCode());
    }
}
