/*
 * Plays one local video file with ExoPlayer and offers delete and share buttons for it. onCreate
 * reads the file path from the launching intent, connects a SimpleExoPlayer to the PlayerView and
 * prepares an extractor source for that path. The delete button asks for confirmation, removes the
 * file, flags the session list for reload and closes, and both share buttons pass the file to
 * shareVideo. The player created in onCreate is released in onDestroy.
 */
package com.teltezo.manager;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.ExoPlayerLibraryInfo;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

public class VideoExoPlayer extends AppCompatActivity {

    PlayerView playerView;
    /**
     * Filesystem path used for playback, deletion and sharing.
     */
    private String videoPath ;
    private SimpleExoPlayer player;
    ImageButton deleteButton, fbShareButton, instaShareButton ;
    TrackSelector trackSelector;

    /**
     * Sends the file to one fixed app: iType 1 picks one package name, and any other value, such
     * as the 2 from the second button, picks the other. FileProvider turns the path into a content
     * Uri under this authority, which must match the provider the app declares, and the read-grant
     * flag lets the receiving app open it.
     */
    private void shareVideo(int iType, String sType)
    {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        String pac = "com.instagram.android";
        if ( iType == 1 )
            pac = "com.facebook.katana";
        sendIntent.setPackage(pac);
        sendIntent.setType(sType);
        Uri uri = FileProvider.getUriForFile(VideoExoPlayer.this, "com.teltezo.manager.provider", new File(videoPath));
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.putExtra(Intent.EXTRA_STREAM, uri);

        try {
            // When no activity accepts the intent, the exception is caught and ignored.
            startActivity(Intent.createChooser(sendIntent, "Share Video"));
        } catch (ActivityNotFoundException ex) {
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.exo_player);

        playerView = findViewById(R.id.videoview);
        // The selector is handed to the player factory on the next step.
        trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory());

        player = ExoPlayerFactory.newSimpleInstance(this, trackSelector);

        playerView.setPlayer(player);

        Intent intent = getIntent();
        if (intent != null) {
            // The path arrives under the extra key bitmapArray, the same key ViewPagerActivity
            // uses for its image list.
            videoPath = intent.getStringExtra("bitmapArray");
        }

        // A bare path parses to a Uri with no scheme, which ExoPlayer's default data source reads
        // as a local file.
        Uri playerUri = Uri.parse(videoPath);

        // The user agent string is built from the app name resource.
        DefaultDataSourceFactory mediaDataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this, getResources().getString(R.string.app_name)));

        ExtractorMediaSource mediaSource = new ExtractorMediaSource.Factory(mediaDataSourceFactory)
                .createMediaSource(playerUri);

        // prepare() starts loading. playWhenReady is not set here, so starting playback is left to
        // the player's default and the view's controls.
        player.prepare(mediaSource);

        deleteButton = (ImageButton) findViewById(R.id.Delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AlertDialog.Builder builder = new AlertDialog.Builder(VideoExoPlayer.this);
                builder.setTitle("Are you sure you want to delete?");
                builder.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                        Log.i("Delete", "Delete was clicked" + videoPath);

                        File file = new File(videoPath);
                        // A file that is missing or cannot be removed gives the error toast.
                        if (file.delete()) {
                            // Static flag on LoadSessionActivity, raised only after the file is
                            // really gone.
                            LoadSessionActivity.reloadOnRestart = true;
                            Toast.makeText(getApplicationContext(), "Video is Deleted", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(getApplicationContext(), "There was error on deleting video", Toast.LENGTH_LONG).show();
                        }
                    }
                });

                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface arg0, int arg1) {
                    }
                });

                builder.show();
            }
        });

        fbShareButton = (ImageButton) findViewById(R.id.FBShare);
        fbShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Share", "FBShare was clicked" + videoPath);
                shareVideo(1,"video/*");
            }
        });

        instaShareButton = (ImageButton) findViewById(R.id.InsShare);
        instaShareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Log.i("Share", "InsShare was clicked" + videoPath);
                shareVideo(2,"video/*");
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Frees the player built in onCreate; the instance must not be used afterwards.
        player.release();
        Log.v(ExoPlayerLibraryInfo.TAG, "onDestroy()...");
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
