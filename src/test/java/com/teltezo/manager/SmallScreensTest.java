/*
 * Checks three small screens through their visible buttons: where the extras menu sends the user,
 * what the notes editor returns to its caller, and what the place search dialog hands to its
 * listener. The started activities and the results are read from Robolectric's shadows rather than
 * by running the next screen.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** The extras menu, the notes editor and the place search dialog. */
public class SmallScreensTest extends AppTest {
    @Test
    public void extrasOpenTheGamesTheImportAndTheMenu() {
        ExtraActivity extras = start(ExtraActivity.class);
        press(extras, "Game");
        // Game is expected to open GameSelectActivity for a result.
        assertEquals(GameSelectActivity.class.getName(), shadowOf(extras).getNextStartedActivityForResult().intent.getComponent().getClassName());
        press(extras, "Import");
        Intent main = shadowOf(extras).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        // Import opens MainActivity with the int extras Result 1026 and Features 1078; 0 is the
        // fallback, so a missing extra fails the check.
        assertEquals(1026, main.getIntExtra("Result", 0));
        assertEquals(1078, main.getIntExtra("Features", 0));
        // Close is tried on a fresh screen and must lead on to MenuActivity.
        ExtraActivity closing = start(ExtraActivity.class);
        press(closing, "Close");
        next(closing, MenuActivity.class);
    }

    @Test
    public void notesAreReturnedOnSaveAndNotOnCancel() {
        GroupMeasureNotesActivity notes = start(GroupMeasureNotesActivity.class,
                new Intent(context(), GroupMeasureNotesActivity.class).putExtra("Notes", "old"));
        EditText field = notes.findViewById(R.id.Notes);
        // The Notes extra fills the field in advance.
        assertEquals("old", field.getText().toString());
        field.setText("Wind from the left");
        press(notes, "Save");
        // Save finishes with RESULT_OK and sends the edited text back under the same Notes key.
        assertEquals(Activity.RESULT_OK, shadowOf(notes).getResultCode());
        assertEquals("Wind from the left", shadowOf(notes).getResultIntent().getStringExtra("Notes"));

        // Started without the extra, Save returns an empty string, not null.
        GroupMeasureNotesActivity empty = start(GroupMeasureNotesActivity.class);
        press(empty, "Save");
        assertEquals("", shadowOf(empty).getResultIntent().getStringExtra("Notes"));
        GroupMeasureNotesActivity cancelled = start(GroupMeasureNotesActivity.class);
        // Cancel finishes with no result intent at all, so the caller gets nothing back.
        press(cancelled, "Cancel");
        assertTrue(cancelled.isFinishing());
        assertNull(shadowOf(cancelled).getResultIntent());
    }

    @Test
    public void placeSearchHandsOnTheTrimmedPlaceOrNothing() {
        Activity menu = start(MenuActivity.class);
        List<String> searched = new ArrayList<>();
        // Every place handed to the listener is added to this list, which shows both what was
        // passed on and how many times.
        PlaceSearchDialog dialog = new PlaceSearchDialog.Builder(menu).setListener(searched::add).build();
        dialog.show();
        idle();
        TextView ok = dialog.findViewById(R.id.place_search_dialog_ok_TV);
        TextView cancel = dialog.findViewById(R.id.place_search_dialog_cancel_TV);
        EditText place = dialog.findViewById(R.id.place_search_dialog_location_ET);
        assertEquals(menu.getString(R.string.ok), ok.getText().toString());
        assertEquals(menu.getString(R.string.cancel), cancel.getText().toString());
        assertEquals(menu.getString(R.string.enter_location_hint), place.getHint().toString());
        // The OK label is drawn in mt_red and Cancel in mt_gray4.
        assertEquals(ContextCompat.getColor(menu, R.color.mt_red), ok.getCurrentTextColor());
        assertEquals(ContextCompat.getColor(menu, R.color.mt_gray4), cancel.getCurrentTextColor());
        // Spaces at both ends are trimmed, so "  Bisley Camp " reaches the listener as "Bisley
        // Camp"; OK also closes the dialog.
        place.setText("  Bisley Camp ");
        ok.performClick();
        assertEquals(List.of("Bisley Camp"), searched);
        assertFalse(dialog.isShowing());

        PlaceSearchDialog again = new PlaceSearchDialog.Builder(menu).setListener(searched::add).build();
        again.show();
        idle();
        // Cancel closes the second dialog without calling the listener, so the list keeps its
        // single entry.
        again.findViewById(R.id.place_search_dialog_cancel_TV).performClick();
        assertFalse(again.isShowing());
        assertEquals(1, searched.size());
    }
}
