/*
 * Lets the user edit the grid settings (spacing, colour, line thickness, visibility and
 * transparency) and stores each change at once in the app's private shared preferences, so there
 * is no separate save step. onCreate reads the target units from the launching intent to set the
 * spacing range, then loads the stored values into the widgets. It attaches the spacing text
 * watcher only after that, so filling the field does not write anything back. The spacing watcher,
 * the increment and decrement buttons and the option click handlers all save through the save
 * helpers, which share one preferences file. Back, menu and the close button all leave through
 * onCloseButtonClicked.
 */
package com.teltezo.manager;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Locale;

public class GridActivity extends Activity
{
    /**
     * Spacing bounds in the active unit. onCreate overwrites them from the TargetUnits extra:
     * 0.125 to 120 for inches, 0.1 to 1000 for centimetres. minSpacing is also the step size for
     * the increment and decrement buttons.
     */
    float   minSpacing = 0.125f;
    float   maxSpacing = 120.0f;

    TextWatcher spacingWatcher = new TextWatcher() 
    {
        // Saves every edit of the spacing field, clamped into range, but does not rewrite the
        // text, so the field can show a value different from the stored one. Text that does not
        // parse, including an empty field, falls back to 0 and is clamped up: typing "abc" in inch
        // mode stores 0.125.
        public void afterTextChanged(Editable s)
        {
            float   spacing = 0.0f;

            try
            {
                spacing = Float.parseFloat( s.toString() );
            }
            catch( Exception e )
            {
            }

            if( spacing < minSpacing )
            {
                spacing = minSpacing;
            }

            if( spacing > maxSpacing )
            {
                spacing = maxSpacing;
            }

            saveFloatPref( getString( R.string.pref_grid_spacing ), spacing );
        }

        public void beforeTextChanged(CharSequence s, int start, int count, int after)
        {
        }

        public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        }
    };

    /*
    ** Grid color's stored as follows:
    **
    ** RED    == 0x0001 (1)
    ** YELLOW == 0x0002 (2)
    ** GREEN  == 0x0004 (4)
    ** ORANGE == 0x0005 (5)
    ** PINK   == 0x0006 (6)
    */

    private void saveGridColor( int color )
    {
        // Stores the code from the table above as an int; onCreate maps the same codes back to
        // radio buttons.
        saveIntPref( getString( R.string.pref_grid_color ), color );
    }

    /**
     * Each save helper opens the preferences file named by R.string.preferences in private mode
     * and writes one value with apply. apply updates the in-memory copy at once and writes to disk
     * in the background. If the preferences or the editor come back null, the value is silently
     * dropped.
     */
    private void saveFloatPref( String prefName, float value )
    {
        SharedPreferences   preferences = getSharedPreferences( getString( R.string.preferences ), MODE_PRIVATE );
        if( preferences == null )
        {
            return;
        }

        SharedPreferences.Editor    editor;
        editor = preferences.edit();
        if( editor == null )
        {
            return;
        }

        editor.putFloat( prefName, value );
        editor.apply();
    }

    private void saveIntPref( String prefName, int value )
    {
        SharedPreferences   preferences = getSharedPreferences( getString( R.string.preferences ), MODE_PRIVATE );
        if( preferences == null )
        {
            return;
        }

        SharedPreferences.Editor    editor;
        editor = preferences.edit();
        if( editor == null )
        {
            return;
        }

        editor.putInt( prefName, value );
        editor.apply();
    }

    private void saveBooleanPref( String prefName, boolean value )
    {
        SharedPreferences   preferences = getSharedPreferences( getString( R.string.preferences ), MODE_PRIVATE );
        if( preferences == null )
        {
            return;
        }

        SharedPreferences.Editor    editor;
        editor = preferences.edit();
        if( editor == null )
        {
            return;
        }

        editor.putBoolean( prefName, value );
        editor.apply();
    }

    /**
     * Same steps as saveIntPref but with the thickness key fixed. The values are the codes
     * onCreate reads back: 1024 thin, 1025 medium, 1026 thick.
     */
    private void saveLineThickness( int value )
    {
        SharedPreferences   preferences = getSharedPreferences( getString( R.string.preferences ), MODE_PRIVATE );
        if( preferences == null )
        {
            return;
        }

        SharedPreferences.Editor    editor;
        editor = preferences.edit();
        if( editor == null )
        {
            return;
        }

        editor.putInt( getString( R.string.pref_grid_line_thickness ), value );
        editor.apply();
    }

    @Override
    public void onBackPressed()
    {
        // Takes the same close path as the close button and the back and menu keys.
        onCloseButtonClicked( null );
    }

    @SuppressLint("CommitPrefEdits")
    public void onCloseButtonClicked( View view )
    {
        SharedPreferences   preferences = getSharedPreferences( getString( R.string.preferences ), MODE_PRIVATE );
        // Commits an editor with no changes, using the synchronous commit, before the activity
        // finishes.
        preferences.edit().commit();
        finishActivity( RESULT_OK );
        finish();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        /* No title bar on this one
        */
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView( R.layout.activity_grid );
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

        // Defaults to the inch code when there is no intent or no TargetUnits extra; any value
        // other than 1024 selects centimetres.
        int     intExtra = 1024;
        Intent  intent = getIntent();
        if( intent != null )
        {
            intExtra = intent.getIntExtra( "TargetUnits", 1024 );
        }

        TextView    textView = findViewById( R.id.GridSpacingUnits );
        if( intExtra == 1024 )  /* Inches */
        {
            textView.setText( R.string.label_inches );
            minSpacing = 0.125f;
            maxSpacing = 120.0f;
        }
        else
        {
            textView.setText( R.string.label_cm );
            minSpacing = 0.1f;
            maxSpacing = 1000.0f;
        }

        getWindow().setLayout( WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT );
        getWindow().addFlags( WindowManager.LayoutParams.FLAG_FULLSCREEN );

        /* Read in current grid settings
        */
        SharedPreferences   preferences;
        preferences = getSharedPreferences( getString( R.string.preferences ), MODE_PRIVATE );
        // Defaults when nothing is stored: green (4), medium thickness (1025), grid shown,
        // transparent, and spacing 1.0.
        int     gridColor     = preferences.getInt( getString( R.string.pref_grid_color ), 4);
        int     gridThickness = preferences.getInt( getString( R.string.pref_grid_line_thickness ), 1025 );
        boolean gridDisplay   = preferences.getBoolean( getString( R.string.pref_grid_display ), true );
        boolean gridTransparent   = preferences.getBoolean( getString( R.string.pref_grid_transparency ), true );
        float   gridSpacing   = preferences.getFloat( getString( R.string.pref_grid_spacing ), 1.0f );

        EditText    spacingEdit = findViewById( R.id.GridSpacing );
        // Formatted with Locale.US so the decimal separator is always a dot, which
        // Float.parseFloat in the watcher and step buttons needs. The listener is attached after
        // this setText so that loading the value does not trigger a save.
        spacingEdit.setText( String.format( Locale.US, "%.3f", gridSpacing ) );
        spacingEdit.addTextChangedListener( spacingWatcher );

        RadioButton button;
        int         colorButton = 0;
        // An unknown stored code leaves colorButton at 0, so no radio button is looked up or
        // checked.
        switch( gridColor )
        {
            case 1: colorButton = R.id.red; break;
            case 2: colorButton = R.id.yellow; break;
            case 4: colorButton = R.id.green; break;
            case 5: colorButton = R.id.orange; break;
            case 6: colorButton = R.id.pink; break;
        }

        if( colorButton != 0 )
        {
            button = findViewById( colorButton );
            button.setChecked( true );
        }

        int thicknessButton = 0;
        switch( gridThickness )
        {
            case 1024: thicknessButton = R.id.thin; break;
            case 1025: thicknessButton = R.id.medium; break;
            case 1026: thicknessButton = R.id.thick; break;
        }

        if( thicknessButton != 0 )
        {
            button = findViewById( thicknessButton );
            button.setChecked( true );
        }

        CheckBox    check;
        // The checkboxes are only ever set to checked here; a stored false leaves whatever state
        // the layout declares.
        if( gridDisplay )
        {
            check = findViewById( R.id.display );
            check.setChecked( true );
        }

        if( gridTransparent )
        {
            check = findViewById( R.id.transparent );
            check.setChecked( true );
        }
    }

    public void onDisplayClicked( View view )
    {
        CheckBox    check;
        check = (CheckBox) view;
        // Saves the checkbox state after the click has already toggled it.
        saveBooleanPref( getString( R.string.pref_grid_display ), check.isChecked() );
    }

    public void onGreenButtonClicked(View view)
    {
        saveGridColor( 4 );
    }

    /**
     * Steps the spacing down by minSpacing and clamps it. In inches 1.000 becomes 0.875, and 0.125
     * drops to 0 and then clamps back to 0.125. An unparsable field counts as 0 and ends at the
     * minimum. Writing the new text also fires spacingWatcher, which parses the formatted text and
     * stores the same value again.
     */
    public void onGridSpacingDecrement( View view )
    {
        EditText    spacingEdit = findViewById( R.id.GridSpacing );
        float       spacing = 0.0f;

        try
        {
            spacing = Float.parseFloat( spacingEdit.getText().toString() );
        }
        catch( Exception e )
        {
        }

        spacing -= minSpacing;

        if( spacing < minSpacing )
        {
            spacing = minSpacing;
        }

        if( spacing > maxSpacing )
        {
            spacing = maxSpacing;
        }

        spacingEdit.setText( String.format( Locale.US, "%.3f", spacing ) );
        saveFloatPref( getString( R.string.pref_grid_spacing ), spacing );
    }

    /**
     * Steps up by minSpacing: 1.000 cm becomes 1.100, and 119.950 inches plus 0.125 clamps to
     * 120.000.
     */
    public void onGridSpacingIncrement( View view )
    {
        EditText    spacingEdit = findViewById( R.id.GridSpacing );
        float       spacing = 0.0f;

        try
        {
            spacing = Float.parseFloat( spacingEdit.getText().toString() );
        }
        catch( Exception e )
        {
        }

        spacing += minSpacing;

        if( spacing < minSpacing )
        {
            spacing = minSpacing;
        }

        if( spacing > maxSpacing )
        {
            spacing = maxSpacing;
        }

        spacingEdit.setText( String.format( Locale.US, "%.3f", spacing ) );
        saveFloatPref( getString( R.string.pref_grid_spacing ), spacing );
    }

    /* Handle back buttton and menu button
    */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back and menu are consumed on key down and close the screen; any other key gets the
        // default handling.
        if( ( keyCode == KeyEvent.KEYCODE_BACK ) || ( keyCode == KeyEvent.KEYCODE_MENU ) )
        {
            if( event.getAction() == KeyEvent.ACTION_DOWN )
            {
                onCloseButtonClicked( null );
                return true;
            }
        }

        return super.onKeyDown( keyCode, event );
    }

    public void onMediumButtonClicked( View view )
    {
        saveLineThickness( 1025 );
    }

    public void onOrangeButtonClicked( View view )
    {
        saveGridColor( 5 );
    }

    public void onPinkButtonClicked( View view )
    {
        saveGridColor( 6 );
    }

    public void onRedButtonClicked( View view )
    {
        saveGridColor( 1 );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MainActivity.setImmersive( getWindow() );
    }

    public void onThickButtonClicked( View view )
    {
        saveLineThickness( 1026 );
    }

    public void onThinButtonClicked( View view )
    {
        saveLineThickness( 1024 );
    }

    public void onTransparencyClicked( View view )
    {
        CheckBox    check;
        check = (CheckBox) view;
        saveBooleanPref( getString( R.string.pref_grid_transparency ), check.isChecked() );
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        // On API 19 and above, reapplies the sticky immersive flags each time the window regains
        // focus, hiding the status and navigation bars while the layout stays stable.
        if( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) && hasFocus )
        {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
    }

    public void onYellowButtonClicked( View view )
    {
        saveGridColor( 2 );
    }
}
