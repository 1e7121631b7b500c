/*
 * Plays whole two-player games in GameActivity against a fake camera frame. The target setup
 * screen is stood in for by handing its result back, and shots are fired as taps on the fitted
 * sheet. game() starts the activity, waits for the first frame and keeps the setup request in
 * setup. fit() must come next, so the corner points are known before shoot() taps. The checks
 * cover hit counting, turn order, undo, the intent handed to GameOverActivity and what saving or
 * cancelling leaves in preferences.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.shadows.ShadowActivity;

/** The two-player game, from its target setup to the game-over screen. */
public class GameTest extends AppTest {
    /**
     * Holds the fake camera's files; JUnit deletes the folder after each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The sheet fitted 25 px to the inch with its upper-left corner at (100, 50). */
    static final float[] CORNERS = {100, 50, 400, 50, 100, 350, 400, 350};

    /**
     * The setup request captured by game(). fit() answers this same request, so the game treats
     * the result as the reply to it.
     */
    ShadowActivity.IntentForResult setup;

    GameActivity game(int id, boolean easy) throws Exception {
        // The fake camera is shared by every game started in one test, so later game() calls reuse
        // it. Its frame is a plain white 640 x 360 JPEG.
        if (camera == null) startCamera(folder.newFolder(), jpeg(640, 360, Color.WHITE));
        GameActivity game = start(GameActivity.class, new Intent(context(), GameActivity.class)
                .putExtra("Result", 1031).putExtra("Game", id).putExtra("EasyMode", easy));
        // Waits up to 10 s for a camera frame. The setup request is read only after that.
        idleUntil(() -> game.frame != null, 10000);
        setup = shadowOf(game).getNextStartedActivityForResult();
        return game;
    }

    /** Ends the target setup with Done, the corners fitted as CORNERS says. */
    void fit(GameActivity game) {
        Intent done = new Intent().putExtra("isDoneClicked", true).putExtra("TargetWidth", 12f).putExtra("TargetHeight", 12f);
        // TARGET_KEYS and CORNERS share one order, x then y for each of four corners, so entry i
        // of one goes with entry i of the other.
        for (int i = 0; i < 8; i++) done.putExtra(MainActivity.TARGET_KEYS[i], CORNERS[i]);
        shadowOf(game).receiveResult(setup.intent, Activity.RESULT_OK, done);
    }

    /** Fires at the sheet's point (x, y) in inches from its upper-left corner. */
    static void shoot(GameActivity game, float x, float y) {
        // Maps inches to pixels using the fit in CORNERS: 25 px per inch from the origin (100,
        // 50). The sheet's centre (6, 6) becomes (250, 200), and its far corner (12, 12) becomes
        // (400, 350).
        SessionTest.tap(game, 100 + 25 * x, 50 + 25 * y);
    }

    @Test
    public void fiveShotGameCountsHitsAndMissesAndEndsInAWin() throws Exception {
        GameActivity game = game(1031, false);
        assertEquals(TargetActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertTrue(setup.intent.getBooleanExtra("GameMode", false));
        assertEquals(1031, setup.intent.getIntExtra("GameType", 0));
        assertEquals(12f, setup.intent.getFloatExtra("TargetHeight", 0), 1e-6);
        // Before any shot every zone's fillColor is 8. A hit by player 1 adds 1 and a hit by
        // player 2 adds 2, as the check after the shots shows.
        for (GameActivity.HitShape zone : GameActivity.squareTargets) assertEquals(8, zone.fillColor);
        fit(game);
        assertEquals("Player 1: shot 1 of 5", text(game, R.id.InfoBar));

        // Shots alternate, player 1 first: player 1 fires at (6, 6), (7, 6), (3, 5) and (1, 1),
        // and player 2 at the other four. After these eight, player 1's fifth shot is next; three
        // of player 1's shots and one of player 2's count as hits.
        float[][] shots = {{6, 6}, {0.5f, 0.5f}, {7, 6}, {6, 9}, {3, 5}, {11, 11}, {1, 1}, {6, 11}};
        for (float[] shot : shots) shoot(game, shot[0], shot[1]);
        assertEquals("Player 1: shot 5 of 5", text(game, R.id.InfoBar));
        assertEquals(3, game.hits[1]);
        assertEquals(1, game.hits[2]);
        // Both players hit zone 0, so both player bits sit on top of the base 8.
        assertEquals(8 | 1 | 2, GameActivity.squareTargets.get(0).fillColor);
        assertEquals(4, game.markers.get(1).right);
        // Undo takes back player 2's fourth shot, at (6, 11), so the turn goes back to player 2.
        press(game, "Undo");
        assertEquals("Player 2: shot 4 of 5", text(game, R.id.InfoBar));
        // Player 2 redoes the fourth shot and misses. Player 1's fifth shot at (6, 5) is a fourth
        // hit, and player 2's fifth shot, also a miss, ends the game at 4 hits to 1.
        shoot(game, 6, 11.5f);
        shoot(game, 6, 5);
        shoot(game, 11.5f, 0.5f);

        Intent over = shadowOf(game).getNextStartedActivityForResult().intent;
        assertEquals(GameOverActivity.class.getName(), over.getComponent().getClassName());
        assertFalse(over.getBooleanExtra("PointGame", true));
        assertEquals(1, over.getIntExtra("Winner", 0));
        assertEquals(4, over.getIntExtra("Player1Hits", 0));
        assertEquals(1, over.getIntExtra("Player2Hits", 0));
        assertEquals(5, over.getIntExtra("Player1Shots", 0));
        assertEquals(5, over.getIntExtra("Player2Shots", 0));
        assertEquals("Game over", text(game, R.id.InfoBar));
        // Once the game is over a shot adds no marker: eight shots, one undone, three more gives
        // 10.
        shoot(game, 6, 6);
        assertEquals(10, game.markers.size());

        GameOverActivity result = start(GameOverActivity.class, over);
        assertEquals("4", text(result, R.id.Player1Hits));
        // Player 2's misses are shots minus hits, 5 - 1 = 4.
        assertEquals("4", text(result, R.id.Player2Misses));
        press(result, "Save");
        // Robolectric does not pass results between activities, so the Save result is handed back
        // by hand. Saving adds this game's session id to the session list.
        shadowOf(game).receiveResult(over, shadowOf(result).getResultCode(), shadowOf(result).getResultIntent());
        assertTrue(prefs().getString(context().getString(R.string.pref_sessions), "").contains(game.sessionId));
        // Once the result is handled, the game moves on to the game picker.
        next(game, GameSelectActivity.class);
    }

    @Test
    public void pointGameAddsTheRingsPointsAndATieGoesToNobody() throws Exception {
        GameActivity game = game(1027, false);
        fit(game);
        // Player 1: 10, 10, 4, miss, miss = 24 in 3 hits; player 2: 6, 6, 6, 6, miss = 24 in 4 hits.
        float[] player1 = {0.5f, -0.5f, 3.5f, 5.5f, -5.5f};
        float[] player2 = {2.5f, -2.5f, 2.5f, -2.5f, 5.6f};
        // Turns alternate, player 1 first. Each offset is a distance in inches from the centre (6,
        // 6), along x for player 1 and along y for player 2, so the sign does not change the ring.
        for (int i = 0; i < 5; i++) {
            shoot(game, 6 + player1[i], 6);
            shoot(game, 6, 6 + player2[i]);
        }
        Intent over = shadowOf(game).getNextStartedActivityForResult().intent;
        assertTrue(over.getBooleanExtra("PointGame", false));
        assertEquals(24, over.getIntExtra("Player1Score", 0));
        assertEquals(24, over.getIntExtra("Player2Score", 0));
        assertEquals(3, over.getIntExtra("Player1Hits", 0));
        // Equal points give Winner 0 even though player 2 has more hits, so hits do not break a
        // tie.
        assertEquals(0, over.getIntExtra("Winner", -1));
        // Cancelling with no result data leaves the session list preference unwritten.
        shadowOf(game).receiveResult(over, Activity.RESULT_CANCELED, null);
        assertFalse(prefs().contains(context().getString(R.string.pref_sessions)));
        next(game, GameSelectActivity.class);
    }

    @Test
    public void easyModeCountsAShotWithinAHolesRadius() throws Exception {
        GameActivity normal = game(1031, false);
        fit(normal);
        GameActivity easy = game(1031, true);
        fit(easy);
        // Just outside the 8" round: a miss, but within a hole's radius in EasyMode.
        shoot(normal, 10.06f, 6);
        shoot(easy, 10.06f, 6);
        // At 10.06 the shot is 4.06 inches from the centre: a miss in normal mode, counted in easy
        // mode.
        assertEquals(0, normal.hits[1]);
        assertEquals(1, easy.hits[1]);
        GameActivity diamond = game(1035, false);
        fit(diamond);
        // Shots alternate: player 1 fires at (6, 6) and (8.9, 3), both hits, and player 2 at (1,
        // 1), a miss.
        shoot(diamond, 6, 6);
        shoot(diamond, 1, 1);
        shoot(diamond, 8.9f, 3);
        assertEquals(2, diamond.hits[1]);
        assertEquals(0, diamond.hits[2]);
    }

    @Test
    public void closingTheFirstTargetSetupReturnsToThePickerWithTheGamePending() throws Exception {
        GameActivity game = game(1026, true);
        // Game 1026 asks for an 18-inch tall target, against the 12 inches of game 1031.
        assertEquals(18f, setup.intent.getFloatExtra("TargetHeight", 0), 1e-6);
        TargetActivity target = start(TargetActivity.class, setup.intent);
        press(target, "Close");
        // Closing the first setup without Done stores the game id and a pending difficulty in
        // BaseActivity's static fields. The picker then opens with that game selected.
        shadowOf(game).receiveResult(setup.intent, shadowOf(target).getResultCode(), shadowOf(target).getResultIntent());
        assertEquals(1026, BaseActivity.pendingGameId);
        assertTrue(BaseActivity.difficultyPending);
        GameSelectActivity picker = next(game, GameSelectActivity.class);
        assertEquals(1026, picker.selectedGameId);
    }

    @Test
    public void targetSetupDrawsTheGamesZonesInThePlayersColours() throws Exception {
        GameActivity game = game(1031, false);
        fit(game);
        shoot(game, 6, 6);
        // Passes a null view, which the handler accepts. The setup it requests is then started by
        // hand so its overlay can be rendered and sampled.
        game.onTargetSetupClick(null);
        TargetActivity target = start(TargetActivity.class, shadowOf(game).getNextStartedActivityForResult().intent);
        // The 8" outline, hit by player 1: red, 4" right of the centre.
        int outline = target.overlayBitmap.getPixel(350, 200);
        // The pixel's hex value is the failure message, so a mismatch shows what was drawn.
        assertTrue(Integer.toHexString(outline), Color.red(outline) > 150 && Color.green(outline) < 120);
        // (300, 220) is (8, 6.8) in inches, inside the 8-inch outline. It must stay light there,
        // with red and green both above 200.
        int inside = target.overlayBitmap.getPixel(300, 220);
        assertTrue(Integer.toHexString(inside), Color.red(inside) > 200 && Color.green(inside) > 200);
    }
}
