/*
 * Drives the grid, marker and scope settings screens through AppTest's helpers and checks each
 * choice in two ways: the value written to shared preferences under the key's string resource, and
 * the widget state when the screen is started again. The small readers below go straight to
 * prefs() with -1 as the int and float fallback, which no asserted value equals, so an unwritten
 * key fails the check. The scope tests also check the click readout that is built from the last
 * shot's MOA offsets passed as extras.
 */
package com.teltezo.manager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The grid, marker and scope settings screens. */
public class SettingsScreensTest extends AppTest {
    /**
     * The spacing is stored as a float, so the tests compare it with a 1e-6 tolerance.
     */
    float spacing() {
        return prefs().getFloat(context().getString(R.string.pref_grid_spacing), -1);
    }

    int intPref(int key) {
        return prefs().getInt(context().getString(key), -1);
    }

    boolean boolPref(int key) {
        return prefs().getBoolean(context().getString(key), false);
    }

    /**
     * The radio buttons and the check boxes on these screens are all CompoundButtons, so one cast
     * serves every id.
     */
    boolean checked(android.app.Activity activity, int id) {
        return ((android.widget.CompoundButton) activity.findViewById(id)).isChecked();
    }

    @Test
    public void gridChoicesAreSavedAndShownAgain() {
        GridActivity grid = start(GridActivity.class);
        click(grid, R.id.pink);
        assertEquals(6, intPref(R.string.pref_grid_color));
        // The colour buttons share the key pref_grid_color, so red overwrites pink: 6, then 1.
        click(grid, R.id.red);
        assertEquals(1, intPref(R.string.pref_grid_color));
        click(grid, R.id.thick);
        assertEquals(1026, intPref(R.string.pref_grid_line_thickness));
        // One click on each of these check boxes stores false.
        click(grid, R.id.display);
        assertFalse(boolPref(R.string.pref_grid_display));
        click(grid, R.id.transparent);
        assertFalse(boolPref(R.string.pref_grid_transparency));
        ((EditText) grid.findViewById(R.id.GridSpacing)).setText("2.5");
        press(grid, "Close");
        assertTrue(grid.isFinishing());

        // A fresh activity has only preferences to go on, so it must show red, not pink, and the
        // spacing typed before Close.
        GridActivity again = start(GridActivity.class);
        assertTrue(checked(again, R.id.red));
        assertTrue(checked(again, R.id.thick));
        assertFalse(checked(again, R.id.display));
        // The typed 2.5 comes back as 2.500, so the field is refilled with three decimals.
        assertEquals("2.500", text(again, R.id.GridSpacing));
    }

    @Test
    public void gridSpacingIsClampedToTheUnitsRange() {
        GridActivity inches = start(GridActivity.class);
        EditText field = inches.findViewById(R.id.GridSpacing);
        // With no TargetUnits extra the label is label_inches.
        assertEquals(context().getString(R.string.label_inches), text(inches, R.id.GridSpacingUnits));
        // Setting the text alone updates the stored spacing, with no Close. The inch range shown
        // here runs from 0.125 to 120: 200 is stored as 120, and 0.05 as 0.125.
        field.setText("200");
        assertEquals(120f, spacing(), 1e-6);
        field.setText("0.05");
        assertEquals(0.125f, spacing(), 1e-6);
        // Empty text still leaves 0.125 stored.
        field.setText("");
        assertEquals(0.125f, spacing(), 1e-6);

        // TargetUnits 1025 switches the label to label_cm, where 0.05 rises to 0.1 and 2000 falls
        // to 1000.
        GridActivity cm = start(GridActivity.class, new Intent(context(), GridActivity.class).putExtra("TargetUnits", 1025));
        field = cm.findViewById(R.id.GridSpacing);
        assertEquals(context().getString(R.string.label_cm), text(cm, R.id.GridSpacingUnits));
        field.setText("0.05");
        assertEquals(0.1f, spacing(), 1e-6);
        field.setText("2000");
        assertEquals(1000f, spacing(), 1e-6);
    }

    @Test
    public void gridPlusAndMinusStepByTheSmallestSpacingAndClamp() {
        GridActivity grid = start(GridActivity.class);
        EditText field = grid.findViewById(R.id.GridSpacing);
        field.setText("1.000");
        // Each press moves the spacing by 0.125, the smallest inch spacing: 1.000 becomes 1.125,
        // and two presses of minus then give 0.875, which is both shown and stored.
        press(grid, "+");
        assertEquals("1.125", field.getText().toString());
        press(grid, "-");
        press(grid, "-");
        assertEquals("0.875", field.getText().toString());
        assertEquals(0.875f, spacing(), 1e-6);
        field.setText("0.125");
        // At the 0.125 floor, minus leaves the value unchanged.
        press(grid, "-");
        assertEquals("0.125", field.getText().toString());
        field.setText("119.950");
        // 119.950 plus 0.125 would be 120.075, which is clamped to 120.000 rather than refused.
        press(grid, "+");
        assertEquals("120.000", field.getText().toString());
    }

    @Test
    public void markerChoicesAreSavedAndShownAgain() {
        MarkersActivity markers = start(MarkersActivity.class);
        // Before any click, red and medium are the checked defaults.
        assertTrue(checked(markers, R.id.Toggle_Red));
        assertTrue(checked(markers, R.id.markerMedium));
        // Each pair holds a button id and the number that pref_marker_color must hold after that
        // button is clicked.
        int[][] colors = {{R.id.Toggle_Yellow, 2}, {R.id.Toggle_Blue, 3}, {R.id.Toggle_Green, 4}, {R.id.Toggle_Orange, 5}};
        for (int[] color : colors) {
            click(markers, color[0]);
            assertEquals(color[1], intPref(R.string.pref_marker_color));
        }
        click(markers, R.id.markerXLarge);
        // The size buttons store numbers too: XLarge gives 4 and small gives 1.
        assertEquals(4, intPref(R.string.pref_marker_size));
        click(markers, R.id.markerSmall);
        assertEquals(1, intPref(R.string.pref_marker_size));
        // One click each turns display off and numbers and transparency on; the reopened screen
        // must show the same state.
        click(markers, R.id.markerDisplay);
        click(markers, R.id.markerNumbers);
        click(markers, R.id.markerTransparent);
        assertFalse(boolPref(R.string.pref_marker_display));
        assertTrue(boolPref(R.string.pref_marker_numbers));
        assertTrue(boolPref(R.string.pref_marker_transparent));
        press(markers, "Close");

        MarkersActivity again = start(MarkersActivity.class);
        assertTrue(checked(again, R.id.Toggle_Orange));
        assertTrue(checked(again, R.id.markerSmall));
        assertTrue(checked(again, R.id.markerNumbers));
        assertTrue(checked(again, R.id.markerTransparent));
    }

    /**
     * Builds the scope screen's launch intent with the last shot's offsets in MOA as float extras.
     */
    Intent lastShot(float x, float y) {
        return new Intent(context(), ScopeActivity.class).putExtra("XLastMarkerMOA", x).putExtra("YLastMarkerMOA", y);
    }

    @Test
    public void scopeChoicesAreSavedAndTheReadoutFollowsTheClickSize() {
        // Quarter-MOA clicks are the default, so x 1.0 gives 1.0 / 0.25 = 4 clicks LEFT and y -0.5
        // gives 2 clicks DOWN: positive x reads LEFT and negative y reads DOWN.
        ScopeActivity scope = start(ScopeActivity.class, lastShot(1.0f, -0.5f));
        assertTrue(checked(scope, R.id.quarter_moa));
        assertEquals("4 clicks LEFT, 2 clicks DOWN", text(scope, R.id.LastShotText));
        // The readout changes at once to tenth-mil clicks. At about 3.44 MOA per mil, 1.0 MOA is
        // 2.91 tenths, shown as 3, and 0.5 MOA is 1.45, shown as 1, with the singular "click".
        click(scope, R.id.tenth_mil);
        assertEquals(1024, intPref(R.string.pref_scope_type));
        assertEquals("3 clicks LEFT, 1 click DOWN", text(scope, R.id.LastShotText));
        click(scope, R.id.orange);
        assertEquals(5, intPref(R.string.pref_scope_aimpoint_color));
        // One click on each check box stores display and aim point off and speech on.
        click(scope, R.id.ShowMeasurements);
        click(scope, R.id.ShowAimPoint);
        click(scope, R.id.SayMeasurements);
        assertFalse(boolPref(R.string.pref_scope_display));
        assertFalse(boolPref(R.string.pref_scope_aimpoint));
        assertTrue(boolPref(R.string.pref_scope_say));

        // -9999 for both coordinates leaves the readout empty, while the tenth-mil and orange
        // choices stored above come back.
        ScopeActivity none = start(ScopeActivity.class, lastShot(-9999f, -9999f));
        assertEquals("", text(none, R.id.LastShotText));
        assertTrue(checked(none, R.id.tenth_mil));
        assertTrue(checked(none, R.id.orange));
    }

    @Test
    public void scopeKeepsItsValuesWhenRotated() {
        // The activity is built directly so that the test holds the controller and can call
        // recreate(); it is added to started by hand.
        ActivityController<ScopeActivity> controller = Robolectric.buildActivity(ScopeActivity.class, lastShot(2f, 1f)).setup();
        started.add(controller);
        click(controller.get(), R.id.one_moa);
        // recreate() destroys and rebuilds the activity, as a configuration change such as
        // rotation does.
        controller.recreate();
        ScopeActivity rotated = controller.get();
        assertTrue(((RadioButton) rotated.findViewById(R.id.one_moa)).isChecked());
        // With one-MOA clicks, x 2 and y 1 read as 2 clicks LEFT and 1 click UP.
        assertEquals("2 clicks LEFT, 1 click UP", text(rotated, R.id.LastShotText));
        assertTrue(((CheckBox) rotated.findViewById(R.id.ShowMeasurements)).isChecked());
    }
}
