/*
 * Shows a fixed series of tutorial images one at a time, and steps through them with next and
 * previous buttons. The buttons move a page index through the drawable array, and each one hides
 * the previous button on the first page and shows it again when moving away. onCreate binds the
 * views, may start on the last page when the shared difficultyPending flag is set, and attaches
 * the click handlers only after that. Next on the last page leaves for HelpDemoScreen through
 * onSkipClick, and the back key is swallowed.
 */
package com.teltezo.manager;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

public class IntroductionScreenActivity extends BaseActivity {
    private Button nextButton;
    private Button prevButton;
    private ImageView imageView;
    /**
     * Index into tutorialImages; both handlers keep it between 0 and length minus 1.
     */
    private int pageIndex = 0;
    
    int[] tutorialImages = {
    		R.drawable.tutorial_menu,
	    	R.drawable.tutorial_target,
	    	R.drawable.tutorial_shot_history,
	    	R.drawable.tutorial_showshots,
	    	R.drawable.tutorial_markers,
	    	R.drawable.tutorial_undo,
	    	R.drawable.tutorial_record
    };

       private void bindViews() {
        imageView = (ImageView) findViewById(R.id.images);
        nextButton = (Button)findViewById(R.id.right_button);
        prevButton=(Button)findViewById(R.id.left_button);

        
        // Unless starting from the last page,
        // prevButton is hidden on the first page
        if (!BaseActivity.difficultyPending) {
        	// onCreate calls this before it clears difficultyPending, so a start on the last page
        	// leaves the previous button visible.
        	prevButton.setVisibility(View.INVISIBLE);
        }
    }
    public void initPrevButton() {
    	prevButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // The guard stops a click on page 0 from taking the index below zero.
                if(pageIndex != 0) {
                	nextButton.setVisibility(View.VISIBLE);
                    pageIndex--;
                }
                if(pageIndex == 0) {
                	prevButton.setVisibility(View.INVISIBLE);
                }
                imageView.setImageResource(tutorialImages[pageIndex]);
			}
		});
    }
    
    public void initNextButton() {
    	nextButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                // Advance to the next page, or skip ahead from the last page
                if(pageIndex != tutorialImages.length - 1){
                	prevButton.setVisibility(View.VISIBLE);
                    pageIndex++;
                } else if(pageIndex == tutorialImages.length - 1){
                    // onSkipClick finishes the activity, but the line below still runs with the
                    // index unchanged, so it only redraws the last image.
                    onSkipClick(arg0);
                }
                imageView.setImageResource(tutorialImages[pageIndex]);
			}
		});
    }
    
    public void onCloseButton(View view) {
    	// Return to settings menu
    	Intent i = new Intent(this, MySettings.class);
        startActivity(i);
        finish();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.demo);
        bindViews(); // Bind all views
        
        // When flagged, start from the last image and clear the flag
        if (difficultyPending) {
        	// With the seven images listed above, this is index 6.
        	pageIndex = tutorialImages.length - 1;
        	imageView.setImageResource(tutorialImages[pageIndex]);
        	difficultyPending = false;
        }
        initNextButton();
        initPrevButton();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Returning true consumes the key, so only the close and skip paths leave this screen.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	// Disable back button!
	    	return true;
	    }
	    return super.onKeyDown(keyCode, event);
	}
    
    public void onSkipClick(View view) {
        Intent i = new Intent(this, HelpDemoScreen.class);
        i.putExtra("Result", 1028);
        i.putExtra("Features", 1028);
        i.putExtra("IsAOtherFeature", true);
        i.putExtra("NavigationCode", 1028);
        startActivity(i);
        finish();
    }
}
