/*
 * Shows help images for one of four camera types, chosen from the "Prefix" intent extra, over at
 * most two pages, with pinch-zoom and drag panning of the image. imageType and pageIndex pick the
 * drawable in updateImage, and the Next and Last buttons move pageIndex between 0 and 1. Touches
 * go through onImageTouch, which keeps the view transform in matrices: baseMatrix is what is
 * shown, and savedMatrix is the snapshot a gesture is measured from. constrainImage keeps the
 * picture centred or edge-to-edge after each change. Every image change animates baseMatrix back
 * to identity through MatrixAnimation, which resets zoom and pan.
 */
package com.teltezo.manager;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

public class HelpActivity extends Activity
{
    /**
     * 0 SI, 1 LR, 2 SI target camera, 3 LR target camera, matching the branches in updateImage.
     */
    int         imageType;
    /**
     * Stays 0 or 1; onNextClick and onLastClick keep it in that range.
     */
    int         pageIndex;
    Button      nextButton;
    Button      lastButton;

    /* Pan/Pinch related state variables
     */
    int         touchMode = 0;

    /**
     * Gesture state. startPoint is where the current drag began, midPoint is the pinch centre used
     * as the scale pivot, and lastDistance is the finger spacing that a pinch scale is measured
     * against. touchMode holds 0 for idle, 1 for drag, 2 for pinch and 3 for not yet decided.
     */
    PointF      startPoint = new PointF();
    PointF      midPoint = new PointF();
    float       lastDistance = 1f;

    MainActivity.MatrixState    matrices = new MainActivity.MatrixState();

    /**
     * Zoom limits per axis, from 1x to 6x; a pinch that goes past them is scaled back on each
     * move.
     */
    float       minScaleX = 1.0f;
    float       maxScaleX = 6.0f;

    float       minScaleY = 1.0f;
    float       maxScaleY = 6.0f;

    /* Update the navigation buttons based on the page index
    */
    public void updateNavButtons()
    {
        // Last is enabled only past the first page and Next only before page 1, so with two pages
        // exactly one of them is enabled.
        if( pageIndex > 0 )
        {
            lastButton.setEnabled(true);
        } else
        {
            lastButton.setEnabled(false);
        }
        if( pageIndex < 1 )
        {
            nextButton.setEnabled(true);
        } else
        {
            nextButton.setEnabled(false);
        }
    }

    /**
     * Clamps only the translation of matrix, never its scale, and does nothing when the view has
     * no drawable. The drawable's bounds are mapped through matrix to get the on-screen box. On an
     * axis where the box is smaller than the view, it is centred: view 1000 and box 600 give a
     * fixed offset of 200. Otherwise the offset may range from -(box - view) to 0, so no empty
     * margin shows: box 1500 allows -500 to 0.
     */
    public void constrainImage( View view, Matrix matrix, boolean adjustStartPoint )
    {
        Drawable    drawable;
        ImageView   imageView = (ImageView) view;

        drawable = imageView.getDrawable();
        if( drawable != null )
        {
            Rect    bounds = new Rect( 0, 0, 0, 0);
            drawable.copyBounds(bounds);
            RectF boundsF = new RectF(bounds);
            boundsF.set( bounds );
            matrix.mapRect( boundsF );

            // m[2] and m[5] are the x and y translation entries (MTRANS_X and MTRANS_Y).
            float[] m = new float[9];
            matrix.getValues( m );

            float   minX;
            float   maxX;
            float   minY;
            float   maxY;

            float   boxWidth = boundsF.width();
            float   boxHeight = boundsF.height();
            float   viewWidth = view.getWidth();
            float   viewHeight = view.getHeight();

            if( boxWidth < viewWidth )
            {
                minX = (viewWidth - boxWidth) / 2.0f;
                maxX = minX;
            }
            else
            {
                minX = -(boxWidth - viewWidth);
                maxX = 0.0f;
            }

            if( boxHeight < viewHeight )
            {
                minY = (viewHeight - boxHeight) / 2.0f;
                maxY = minY;
            }
            else
            {
                minY = -(boxHeight - viewHeight);
                maxY = 0.0f;
            }

            if( m[2] < minX )
            {
                if( adjustStartPoint )
                {
                    // During a drag the overshoot is folded into startPoint. The next move then
                    // computes an offset already at the edge, and reversing the finger moves the
                    // image back at once instead of first working off the overshoot. Example: a
                    // raw offset of -550 with minX -500 shifts startPoint.x by -50.
                    startPoint.x += m[2] - minX;
                }
                m[2] = minX;
            }

            if( m[2] > maxX )
            {
                if( adjustStartPoint )
                {
                    startPoint.x += m[2];
                }
                m[2] = maxX;
            }

            if( m[5] < minY )
            {
                if( adjustStartPoint )
                {
                    startPoint.y += m[5] - minY;
                }
                m[5] = minY;
            }

            if( m[5] > maxY )
            {
                if( adjustStartPoint )
                {
                    startPoint.y += m[5];
                }
                m[5] = maxY;
            }

            matrix.setValues( m );
        }
    }

    View.OnTouchListener    touchListener = new View.OnTouchListener()
    {
        @Override
        public boolean onTouch( View view, MotionEvent event )
        {
            // Forwards to onImageTouch, so the gesture code can also be called as an ordinary
            // method.
            return onImageTouch( view, event );
        }
    };

    public boolean onImageTouch( View view, MotionEvent event )
    {
        ImageView   imageView = (ImageView) view;

        // Masking with ACTION_MASK strips the pointer index, so second-finger down and up events
        // match the POINTER cases.
        switch( event.getAction() & MotionEvent.ACTION_MASK )
        {
            case MotionEvent.ACTION_DOWN:
                // Snapshots the current matrix so each move can rebuild from it instead of adding
                // up per-event deltas.
                matrices.savedMatrix.set( matrices.baseMatrix );
                startPoint.set( event.getX(), event.getY() );
                touchMode = 3; /* Assume it will be a tap or scroll (drag) */
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                touchMode = 3; /* Assume it will be a scale (pinch) or scroll (drag) */

                lastDistance = MainActivity.pinchDistance( event );

                /* If far enough apart, this is a pinch */
                if( lastDistance > 10f )
                {
                    // Only fingers more than 10 px apart start a pinch; closer fingers stay
                    // undecided, which keeps a near-zero lastDistance out of the scale division.
                    matrices.savedMatrix.set( matrices.baseMatrix );
                    MainActivity.computeMidpoint( midPoint, event );
                    touchMode = 2; /* Scale (pinch) */
                }
                break;

            case MotionEvent.ACTION_UP:
                touchMode = 0;
                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Lifting either finger ends the gesture, and a remaining finger does nothing
                // until a new ACTION_DOWN starts another one.
                touchMode = 0;
                break;

            case MotionEvent.ACTION_MOVE:
                if( touchMode == 3 )
                {
                    /* Determine if this is a tap or a scroll (drag) */

                    float   dist = MainActivity.distanceBetween( event.getX(),
                                                                 event.getY(),
                                                                 startPoint.x,
                                                                 startPoint.y);
                    // Movement within 10 px of the start counts as a tap and leaves the image
                    // where it is.
                    if( dist > 10.0f )
                    {
                        touchMode = 1; /* Scroll (drag) */
                    }
                    else
                    {
                        imageView.setImageMatrix( matrices.baseMatrix );
                        return true;
                    }
                }

                if( touchMode == 1 )
                {
                    /* Scroll (drag) the picture */
                    matrices.baseMatrix.set( matrices.savedMatrix );
                    matrices.baseMatrix.postTranslate( event.getX() - startPoint.x,
                                                       event.getY() - startPoint.y);
                    constrainImage( view, matrices.baseMatrix, true );
                }
                else if( touchMode == 2 )
                {
                    float   currDistance = MainActivity.pinchDistance( event );

                    /* Zoom/scale (pinch) the picture
                    */
                    if( currDistance != lastDistance )
                    {
                        if(   ((currDistance > lastDistance) && (maxScaleX == matrices.scaleX) )
                           || ((currDistance < lastDistance) && (minScaleX == matrices.scaleX) ))
                        {
                            // At a limit and still pushing past it, savedMatrix, the midpoint and
                            // lastDistance are re-anchored to the present. When the fingers
                            // reverse, scaling then starts from this state instead of jumping.
                            matrices.savedMatrix.set( matrices.baseMatrix );
                            MainActivity.computeMidpoint( midPoint, event );
                            lastDistance = currDistance;
                        }
                        else
                        {
                            if( currDistance > 10.0f )
                            {
                                matrices.baseMatrix.set( matrices.savedMatrix );
                                // lastDistance stays at the pinch start, so the factor is relative
                                // to savedMatrix. Fingers moving from 200 to 300 px apart give
                                // 1.5x about the midpoint. When the fingers are within 10 px, no
                                // scale is applied.
                                float   scale = currDistance / lastDistance;

                                matrices.baseMatrix.postScale( scale, scale, midPoint.x, midPoint.y );
                            }

                            float[] m = new float[9];
                            matrices.baseMatrix.getValues( m );

                            float scaleX;
                            float scaleY;

                            matrices.scaleX = m[Matrix.MSCALE_X];
                            // If the result leaves the zoom range, a correcting factor brings it
                            // back: scale 7.5 gets 6/7.5 = 0.8. That postScale has no pivot, so it
                            // scales about the origin and shifts the image, and constrainImage
                            // then pulls the offset back into range.
                            if( matrices.scaleX > maxScaleX )
                            {
                                scaleX = maxScaleX / matrices.scaleX;
                            }
                            else if( matrices.scaleX < minScaleX )
                            {
                                scaleX = minScaleX / matrices.scaleX;
                            }
                            else
                            {
                                scaleX = 1.0f;
                            }

                            matrices.scaleY = m[Matrix.MSCALE_Y];
                            if( matrices.scaleY > maxScaleY )
                            {
                                scaleY = maxScaleY / matrices.scaleY;
                            }
                            else if( matrices.scaleY < minScaleY )
                            {
                                scaleY = minScaleY / matrices.scaleY;
                            }
                            else
                            {
                                scaleY = 1.0f;
                            }

                            matrices.baseMatrix.postScale( scaleX, scaleY );

                            matrices.baseMatrix.getValues( m );
                            // The stored scales are read back after the correction, so the limit
                            // checks on the next move compare against what is shown.
                            matrices.scaleX = m[Matrix.MSCALE_X];
                            matrices.scaleY = m[Matrix.MSCALE_Y];

                            constrainImage( view, matrices.baseMatrix, false );
                        }
                    }
                }
                break;
        }

        // Reached by every case except the tap branch, which has already applied the unchanged
        // matrix and returned.
        imageView.setImageMatrix( matrices.baseMatrix );

        // Returning true claims the gesture, so move and up events keep arriving after
        // ACTION_DOWN.
        return true; /* indicate event was handled */

    }

    /* Shows the image for the current image type and page
    */
    public void updateImage()
    {
        // si1 is also the fallback for any type and page pair not listed, such as page 1 of the SI
        // target camera.
        int     image = R.drawable.si1;

        Log.i("update Image", "updateImage: " + imageType);


        if( imageType == 0 )        /* SI */
        {
            if( pageIndex == 0 )
            {
                image = R.drawable.si1;
            } else if (pageIndex == 1)
            {
                image = R.drawable.si2;
            }
        }
        else if( imageType == 1 )   /* LR */
        {
            if( pageIndex == 0 )
            {
                image = R.drawable.lr1;
            }
            else if( pageIndex == 1 )
            {
                image = R.drawable.lr2;
            }
        }
        else if( imageType == 2 )   /* SI Target Camera */
        {
            if( pageIndex == 0 )
            {
                image = R.drawable.tgtsr;
            }
        } else                      /* LR Target Camera */
        {
            if( pageIndex == 0 )
            {
                image = R.drawable.tgtlr;
            } else if( pageIndex == 1 )
            {
                image = R.drawable.tgtlr1;
            }
        }

        ImageView   imageView = (ImageView) findViewById( R.id.MyImage );
        imageView.setImageDrawable( ContextCompat.getDrawable( this, image ));

        // Animates from the current pan and zoom back to the identity matrix over 400 ms, so every
        // page or type change starts unzoomed.
        Animation   animation = new MatrixAnimation( imageView, matrices.baseMatrix, new Matrix() );
        animation.setDuration( 400 );
        imageView.startAnimation( animation );
    }

    /* Handle back button press same as DONE button
    */
    @Override
    public void onBackPressed()
    {
        onDoneClick( null );
    }

    /* Handle the close button
    */
    public void onCloseButton( View view )
    {
        onDoneClick( view );
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

        // Re-derives the button states and image after a configuration change, which also resets
        // the zoom through updateImage's animation.
        updateNavButtons();
        updateImage();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate( savedInstanceState );

        /* No title bar on this one
        */
        requestWindowFeature( Window.FEATURE_NO_TITLE );
        setContentView( R.layout.activity_help );

        nextButton = (Button) findViewById( R.id.Button_Next );
        lastButton = (Button) findViewById( R.id.Button_Last );

        pageIndex = 0;
        imageType = 0;

         /* Default is the SI image type */

        String  prefix = null;

        Intent  intent = getIntent();
        if( intent != null )
        {
            TextView    view = (TextView) findViewById( R.id.camerasettinghelp );
            view.setText( "SME-BULLSEYE" );

            // A missing or unrecognised Prefix keeps type 0, and the title text is set only when
            // there is an intent. The SI target camera has a single page, so its navigation
            // buttons are hidden.
            prefix = intent.getStringExtra( "Prefix" );
            if( ( prefix != null ) && prefix.equals( "BULLSEYE-LR" ) )
            {
                imageType = 1;
                view.setText( "SME-BULLSEYE-LR" );
            }
            else if( ( prefix != null ) && prefix.equals( "TGTCAM-SI" ) )
            {
                view.setText( "SME-TGTCAM" );
                imageType = 2;
                nextButton.setVisibility(View.INVISIBLE);
                lastButton.setVisibility(View.INVISIBLE);
            }
            else if( ( prefix != null ) && prefix.equals( "TGTCAM-LR" ) )
            {
                view.setText( "SME-TGTCAM-LR" );
                imageType = 3;
            }
        }

        updateNavButtons();
        updateImage();

        ImageView   imageView = (ImageView) findViewById( R.id.MyImage );
        imageView.setOnTouchListener( touchListener );
    }

    public void onDoneClick( View view )
    {
        finishActivity( RESULT_CANCELED );
        finish();
    }

    /* Handle back buttton and menu button
    */
    @Override
    public boolean onKeyDown( int keyCode, KeyEvent event )
    {
        if( ( keyCode == KeyEvent.KEYCODE_BACK ) || ( keyCode == KeyEvent.KEYCODE_MENU ) )
        {
            if( event.getAction() == KeyEvent.ACTION_DOWN )
            {
                onDoneClick( null );
                return true;
            }
        }

        return super.onKeyDown( keyCode, event );
    }

    public void onLastClick( View view )
    {
        // The guards keep pageIndex in 0..1, and the alpha changes dim the button that has just
        // reached the end. updateNavButtons then sets the enabled states from pageIndex.
        if( pageIndex > 0 )
        {
            pageIndex--;
            nextButton.setAlpha(1.0f);
            nextButton.setEnabled(true);
            lastButton.setAlpha(0.5f);
        }
        updateNavButtons();
        updateImage();
    }

    public void onNextClick( View view )
    {
        if( pageIndex < 1 )
        {
            pageIndex++;
            lastButton.setAlpha(1.0f);
            lastButton.setEnabled(true);
            nextButton.setAlpha(0.5f);
            nextButton.setEnabled(false);
        }
        updateNavButtons();
        updateImage();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        MainActivity.setImmersive(getWindow());
    }

    @Override
    public void onWindowFocusChanged( boolean hasFocus )
    {
        super.onWindowFocusChanged( hasFocus );
        if( ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ) && hasFocus )
        {
            getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                                                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                                                            | View.SYSTEM_UI_FLAG_FULLSCREEN
                                                            | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        }
    }


    /**
     * Blends each of the nine matrix entries linearly from the start matrix to the end matrix over
     * the animation time, writing the result into the view and into matrices on each frame.
     * Because baseMatrix and savedMatrix are overwritten every frame, a drag or pinch during the
     * animation is replaced by the animated values.
     */
    class MatrixAnimation extends Animation
    {
        private float[][]   matrixValues = new float[3][9]; /* start, end and current matrix values */
        private ImageView   imageView;

        MatrixAnimation( ImageView imageView, Matrix starting, Matrix ending )
        {
            super();
            this.imageView = imageView;
            starting.getValues( matrixValues[0] );
            ending.getValues( matrixValues[1] );
        }

        @Override
        protected void applyTransformation( float interpolatedTime, Transformation transformation )
        {
            Matrix  imageMatrix = imageView.getImageMatrix();

            /* current = start + ( ( ending - starting ) * interpolated_time )
            */
            for( int i = 0; i < 9; i++ )
            {
                matrixValues[2][i] = matrixValues[0][i] + ( ( matrixValues[1][i] - matrixValues[0][i] ) * interpolatedTime );
            }

            imageMatrix.setValues( matrixValues[2] );

            /* Synchronize saved and base matrices with the current values
            */
            matrices.baseMatrix.set( imageMatrix );
            matrices.savedMatrix.set( imageMatrix );
            matrices.scaleX = matrixValues[2][Matrix.MSCALE_X];
            matrices.scaleY = matrixValues[2][Matrix.MSCALE_Y];

            // Constraining on every frame keeps the image centred or filling the view as it
            // returns to identity.
            constrainImage( imageView, matrices.baseMatrix, false );
            imageView.setImageMatrix( matrices.baseMatrix );
            imageView.invalidate();
        }
    }
}
