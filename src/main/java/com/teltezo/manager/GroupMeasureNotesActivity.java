/*
 * Edits a free-text notes string for the caller. onCreate fills the Notes field from the "Notes"
 * intent extra. onSave sends the edited text back as a "Notes" extra with RESULT_OK, while the
 * cancel button, back and menu finish without setting a result. A caller that started this screen
 * for a result therefore gets RESULT_CANCELED and no data unless the user saves.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class GroupMeasureNotesActivity extends Activity
{
    /* Handle back button press same as cancel
     */
    @Override
    public void onBackPressed()
    {
        onCancel( null );
    }

    public void onCancel( View view )
    {
        // Only a button click passes a view. The back and menu paths pass null and skip hiding the
        // keyboard, since they have no window token to give it.
        if( view != null )
        {
            InputMethodManager mgr;
            mgr = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
            mgr.hideSoftInputFromWindow( view.getWindowToken(), 0 );
        }
        finishActivity( RESULT_CANCELED );
        finish();
    }

    @Override
    protected void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );

        /* No title bar on this one
         */
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.activity_group_measure_notes );
        ResizeWorkaround.assistActivity( this );
        // Keeps the keyboard down when the screen opens, even if the Notes field takes focus.
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN );

        String  notes = null;
        Intent  intent = getIntent();
        if( intent != null )
        {
            notes = intent.getStringExtra( "Notes" );
        }

        // A missing extra leaves the field with the layout's initial text.
        if( notes != null )
        {
            EditText    view = findViewById( R.id.Notes );
            view.setText( notes );
        }
    }

    /* Handle back buttton and menu button
     */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        // Back and menu act as cancel on key down, so any edits are discarded.
        if( ( keyCode == KeyEvent.KEYCODE_BACK ) || ( keyCode == KeyEvent.KEYCODE_MENU ) )
        {
            if( event.getAction() == KeyEvent.ACTION_DOWN )
            {
                onCancel( null );
                return true;
            }
        }

        return super.onKeyDown( keyCode, event );
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MainActivity.setImmersive( getWindow() );
    }

    public void onSave( View view )
    {
        EditText    editNotes = findViewById( R.id.Notes );
        // An empty field returns an empty string, not null, so the caller can tell cleared notes
        // apart from a cancel, which carries no data.
        String      notes = editNotes.getText().toString();

        Intent  intent = new Intent();
        intent.putExtra( "Notes", notes );
        setResult( RESULT_OK, intent );
        finish();
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        if( hasFocus && ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) )
        {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION );
        }
    }
}
