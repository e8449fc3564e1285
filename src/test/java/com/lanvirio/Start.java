/*
 * Prints each step instead of asserting, so the run reads as a walkthrough. It registers the game
 * class, launches StartupActivity, prints the privacy text and agrees to it, then builds the game
 * from the intent that startup recorded.
 */
package com.lanvirio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.lanvirio.activity.StartupActivity;
import com.lanvirio.kit.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * Starts the kit in Robolectric as a game embeds it and walks the first launch to the game:
 * mvn -B -ntp test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void firstLaunch() {
        // Registered before the launch, so the agreed path has a game class to start.
        KitApp.getAppInst().setStartGameActivity(GameActivity.class);
        StartupActivity startup = Robolectric.buildActivity(StartupActivity.class).setup().get();

        Dialog privacy = ShadowDialog.getLatestDialog();
        System.out.println("privacy dialog: " + ((TextView) privacy.findViewById(R.id.tv_content)).getText());
        privacy.findViewById(R.id.btn_confirm).performClick();

        // Robolectric records started intents instead of launching them, so the game is built from
        // this one by hand.
        Intent game = shadowOf(startup).getNextStartedActivity();
        // Printed, not asserted: true means startup closed itself after handing over to the game.
        System.out.println("signed in, startup finishing: " + startup.isFinishing());
        GameActivity running = Robolectric.buildActivity(GameActivity.class, game).setup().get();
        System.out.println("game started: " + running.getClass().getName());
    }
}
