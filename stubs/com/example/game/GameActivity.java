// Stand-in for the game's own activity, which a game registers with KitApp.setStartGameActivity.
package com.example.game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Game");
        setContentView(view);
    }
}
