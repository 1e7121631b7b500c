/*
 * Lists the available target games in a grid and turns a choice into a game launch. onCreate fills
 * the games list with fixed entries and binds it through GameListAdapter; if BaseActivity's static
 * difficultyPending flag is set, it takes pendingGameId and clears the flag. That path or a tapped
 * grid cell stores selectedGameId and opens GameDifficultyActivity for a result. On RESULT_OK,
 * onActivityResult starts LegacyCamDoneActivity with the game id, the chosen EasyMode and the
 * isLegacyCam flag from the starting intent, then finishes.
 */
package com.teltezo.manager;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class GameSelectActivity extends BaseActivity {
    GameListAdapter adapter;
    /**
     * Backing list that the adapter shares; its order is the grid order, and each index is stored
     * as a cell's tag.
     */
    ArrayList<GameEntry> games = new ArrayList<GameEntry>();
    boolean isLegacyCam = false;
    /**
     * -1 until a game is chosen; it is set before the difficulty screen opens so that
     * onActivityResult can pass it on.
     */
    int selectedGameId = -1;
    boolean easyMode = false;

    @Override
    public void onBackPressed() {
        onCloseClick(null);
    }

    public void onCloseButton(View view) {
        onCloseClick(view);
    }

    public void onCloseClick(View view) {
        Intent intent = new Intent(this, MenuActivity.class);
        startActivity(intent);
        finish();

    }

    private void addGame(int id, int image, String name, String note)
    {
        GameEntry game = new GameEntry();
        game.id = id;
        // Decodes the whole drawable once for each entry, so every thumbnail stays in memory while
        // this screen lives.
        game.thumbnail = BitmapFactory.decodeResource(getResources(), image);
        game.name = name;
        game.note = note;
        games.add(game);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every request code is handled the same way. The only activity started for a result here
        // is GameDifficultyActivity, whose RESULT_OK replies always carry an intent. A cancel
        // leaves the grid on screen.
        if (resultCode == RESULT_OK) {
            easyMode = data.getBooleanExtra("EasyMode", false);

            Intent intent = new Intent(this, LegacyCamDoneActivity.class);
            // Result is the fixed value 1031 whichever game was picked; the chosen game goes in
            // the Game extra.
            intent.putExtra("Result", 1031);
            intent.putExtra("Game", selectedGameId);
            intent.putExtra("EasyMode", easyMode);
            intent.putExtra("isTwoPlayerMode", true);
            intent.putExtra("isLegacyCam", isLegacyCam);
            startActivity(intent);
            // Finishing takes this screen off the back stack, so going back from the launched
            // screen does not return here.
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_game_select);
        if (getIntent() != null) {
            isLegacyCam = getIntent().getBooleanExtra("isLegacyCam", false);
        }
        Log.i("Game select activity ", "onCreate: " + BaseActivity.difficultyPending);

        // Populate the list with the available games
// SME Targets
        addGame(1031, R.drawable.sme_8, "8\" Round Target (5 Shot Game)", "by SME");
        addGame(1032, R.drawable.sme_8, "8\" Round Target (10 Shot Game)", "by SME");
        addGame(1033, R.drawable.sme_12, "12\" Round Target (5 Shot Game)", "by SME");
        addGame(1034, R.drawable.sme_12, "12\" Round Target (10 Shot Game)", "by SME");
        addGame(1035, R.drawable.sme_dia, "12\" Diamond Target (5 Shot Game)", "by SME");
        addGame(1036, R.drawable.sme_dia, "12\" Diamond Target (10 Shot Game)", "by SME");
        addGame(1037, R.drawable.sme_sil, "Silhouette Target (5 Shot Game)", "by SME");
        addGame(1038, R.drawable.sme_sil, "Silhouette Diamond Target (10 Shot Game)", "by SME");
// bullseyecamera Targets
        addGame(1027, R.drawable.point_target_a, "Point Target A (5 Shot Game)", "from Bullseyecamera.com");
        addGame(1028, R.drawable.point_target_a, "Point Target A (10 Shot Game)", "from Bullseyecamera.com");
        addGame(1029, R.drawable.point_target_b, "Point Target B (5 Shot Game)", "from Bullseyecamera.com");
        addGame(1030, R.drawable.point_target_b, "Point Target B (10 Shot Game)", "from Bullseyecamera.com");
// pregame targets
        addGame(1024, R.drawable.battleatsea_vertical, "PREGAME Battle At Sea 12x18", "by Birchwood-Casey");
        addGame(1026, R.drawable.checkered_flag, "PREGAME Checkered Flag 12x18", "by Birchwood-Casey");

        adapter = new GameListAdapter(this, games);
        GridView gameList = (GridView) findViewById(R.id.GameList);
        gameList.setAdapter(adapter);

        // The flag is cleared before the difficulty screen opens, so recreating this activity does
        // not open it again.
        if (BaseActivity.difficultyPending) {
            selectedGameId = BaseActivity.pendingGameId;
            BaseActivity.difficultyPending = false;
            Intent intent = new Intent(this, GameDifficultyActivity.class);
            startActivityForResult(intent, 0);        //Game Mode Selection
        }
    }

    public void onItemClick(View view) {
        // The tag holds the adapter position that getView set, and that position is looked up in
        // the games list.
        GameEntry game = adapter.getItem((Integer) view.getTag());
        if (game != null) {
            selectedGameId = game.id;
            Intent intent = new Intent(this, GameDifficultyActivity.class);
            startActivityForResult(intent, 0);        //Game Mode Selection
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // BACK and MENU on key-down both go to MenuActivity and are consumed.
        if ((keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) && event.getAction() == KeyEvent.ACTION_DOWN) {
            onCloseClick(null);
            return true;  // Consume the keypress so that it won't be sent to other widgets in this window
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Passes this window to GameActivity.setImmersive on every resume.
        GameActivity.setImmersive(getWindow());
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    //Inner class
    public class GameListAdapter extends ArrayAdapter<GameEntry> {
        /**
         * Resource id 0 is passed because getView inflates its own layout and never uses a default
         * one.
         */
        GameListAdapter(Context context, ArrayList<GameEntry> items){
            super(context, 0, items);
        }
        /**
         * There is only one row type, so any recycled view can be reused for any position.
         */
        public int getItemViewType(int position) {
            return  0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

            // Get data item
            GameEntry game = getItem(position);
            // Inflates only when there is no view to recycle; a recycled view keeps its old
            // children, which are overwritten below.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.game_list_item, parent, false);
            }
            TextView tvName = convertView.findViewById(R.id.Name);
            TextView tvNote = convertView.findViewById(R.id.Note);
            ImageView thumbNail = convertView.findViewById(R.id.Thumbnail);

            // The listener and tag are set again on every bind because a recycled view may have
            // shown a different position.
            convertView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onItemClick(v);
                }
            });
            convertView.setTag(position);

            if (game!=null) {
                // A null thumbnail leaves whatever image the view already showed.
                if(game.thumbnail != null)
                    thumbNail.setImageBitmap(game.thumbnail);
                tvName.setText(game.name);
                tvNote.setText(game.note);
            }
            return convertView;
        }

        public int getViewTypeCount() {
            return 1;
        }

    }

    //Inner class
    class GameEntry {
        /**
         * Data for one grid entry; id stays -1 unless addGame sets it.
         */
        Bitmap thumbnail = null;
        String name = null;
        String note = null;
        int id = -1;
    }
}
