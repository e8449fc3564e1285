/*
 * Checks that KitApp.exitGame asks before quitting. Declining the prompt must leave the process
 * alive, and confirming it must kill it. Both answers run on one started GameActivity.
 */
package com.lanvirio;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.Process;

import com.example.game.GameActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class KitAppTest {

    /**
     * Calls exitGame, expects the newest AlertDialog to be showing, and clicks the chosen button.
     */
    private static void answerExitPrompt(Activity game, int button) {
        KitApp.getAppInst().exitGame(game);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(prompt.isShowing());
        prompt.getButton(button).performClick();
        // Runs any work the click posted to the main looper, so a kill made from a posted task is
        // recorded before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void exitGameKillsProcessOnlyWhenConfirmed() {
        Activity game = Robolectric.buildActivity(GameActivity.class).setup().get();

        answerExitPrompt(game, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // The confirm case runs last: once a kill is recorded, a later check that the negative
        // answer kills nothing could no longer pass.
        answerExitPrompt(game, DialogInterface.BUTTON_POSITIVE);
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }
}
