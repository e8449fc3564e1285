/*
 * Robolectric tests of the startup flow. On first launch a privacy dialog appears, with a colored,
 * clickable policy name and an age icon. Agreeing stores privacy_has_agreed and starts the
 * registered game, refusing finishes and kills the process, and stored consent skips the dialog.
 * Each test resets the static hasStart flag and registers GameActivity, then reaches the dialog
 * through ShadowDialog's latest dialog.
 */
package com.lanvirio.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Process;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.game.GameActivity;
import com.lanvirio.KitApp;
import com.lanvirio.kit.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class StartupActivityTest {
    /**
     * Character bounds of the policy name inside privacy_msg: 18 to 22 spans four characters, the
     * length of the name the tests compare against.
     */
    private static final int POLICY_START = 18;
    private static final int POLICY_END = 22;

    @Before
    public void setUp() throws Exception {
        // hasStart is static and stays set by an activity that is not destroyed: each test starts as a new process would
        Field hasStart = StartupActivity.class.getDeclaredField("hasStart");
        hasStart.setAccessible(true);
        // The target is null because the field is static.
        hasStart.setBoolean(null, false);
        // Registered for every test, because assertGameStarted expects this class as the next
        // started activity.
        KitApp.getAppInst().setStartGameActivity(GameActivity.class);
    }

    /**
     * The preferences file is named after the package and opened in private mode; the tests expect
     * the consent flag there.
     */
    private static SharedPreferences prefs() {
        Application app = RuntimeEnvironment.getApplication();
        return app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE);
    }

    /**
     * setup() runs create, start and resume, so whatever the activity does when first shown has
     * already happened when this returns.
     */
    private static StartupActivity launch() {
        return Robolectric.buildActivity(StartupActivity.class).setup().get();
    }

    /**
     * The cast to Spanned is needed to reach the color and click spans; plain String text would
     * throw ClassCastException here.
     */
    private static Spanned privacyText(Dialog dialog) {
        return (Spanned) ((TextView) dialog.findViewById(R.id.tv_content)).getText();
    }

    /**
     * Counts as started when the next recorded intent names GameActivity and startup is finishing.
     * If nothing was started, next is null and the check fails with a NullPointerException.
     */
    private static void assertGameStarted(StartupActivity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(GameActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void startupScreenIsFullScreenWithoutActionBar() {
        StartupActivity activity = launch();

        // The kit's application instance must be the very application Robolectric created.
        assertSame(RuntimeEnvironment.getApplication(), KitApp.getAppInst());
        ViewGroup content = activity.findViewById(android.R.id.content);
        View expected = LayoutInflater.from(activity).inflate(R.layout.activity_startup, null);
        // Only the root view classes are compared, because a fresh inflation is always a different
        // instance.
        assertEquals(expected.getClass(), content.getChildAt(0).getClass());
        // Any nonzero result of the mask means FLAG_FULLSCREEN is set.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        ActionBar bar = activity.getActionBar();
        // Passes either with no action bar at all or with a hidden one.
        assertTrue(bar == null || !bar.isShowing());
    }

    @Test
    public void firstLaunchShowsPrivacyDialogWithPolicyLink() {
        StartupActivity activity = launch();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        Spanned text = privacyText(dialog);
        // The whole text must equal the resource unchanged, so the fixed span bounds stay valid.
        assertEquals(activity.getString(R.string.privacy_msg), text.toString());
        assertEquals("隐私政策", text.subSequence(POLICY_START, POLICY_END).toString());
        // [0] takes the first span in the range; an empty array fails with an index error.
        ForegroundColorSpan blue = text.getSpans(POLICY_START, POLICY_END, ForegroundColorSpan.class)[0];
        assertEquals(activity.getColor(R.color.blue_font), blue.getForegroundColor());
        ClickableSpan link = text.getSpans(POLICY_START, POLICY_END, ClickableSpan.class)[0];
        // getSpans also returns spans that merely overlap the range, so each span must start and
        // end exactly on the bounds.
        for (Object span : new Object[]{blue, link}) {
            assertEquals(POLICY_START, text.getSpanStart(span));
            assertEquals(POLICY_END, text.getSpanEnd(span));
        }
        // Only presence is checked: a drawable on the age icon and non-empty button labels.
        assertNotNull(((ImageView) dialog.findViewById(R.id.iv_age)).getDrawable());
        assertFalse(((Button) dialog.findViewById(R.id.btn_cancel)).getText().toString().isEmpty());
        assertFalse(((Button) dialog.findViewById(R.id.btn_confirm)).getText().toString().isEmpty());
    }

    @Test
    public void agreeSavesConsentSignsInAndStartsGame() {
        StartupActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.btn_confirm).performClick();

        assertFalse(dialog.isShowing());
        // The default is false, so a missing key counts as not agreed.
        assertTrue(prefs().getBoolean("privacy_has_agreed", false));
        assertGameStarted(activity);
    }

    @Test
    public void disagreeFinishesAndKillsProcess() {
        StartupActivity activity = launch();
        Dialog dialog = ShadowDialog.getLatestDialog();

        dialog.findViewById(R.id.btn_cancel).performClick();

        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
        // ShadowProcess records the kill instead of ending the test JVM.
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertFalse(prefs().getBoolean("privacy_has_agreed", false));
    }

    @Test
    public void laterLaunchSkipsDialogAndStartsGame() {
        // apply() is enough: later reads see the value at once, even though the disk write runs
        // asynchronously.
        prefs().edit().putBoolean("privacy_has_agreed", true).apply();

        StartupActivity activity = launch();

        // Null only when no dialog at all was shown during this test.
        assertNull(ShadowDialog.getLatestDialog());
        assertGameStarted(activity);
    }

    @Test
    public void resumingAgainShowsNoSecondDialogButRelaunchDoes() {
        ActivityController<StartupActivity> controller = Robolectric.buildActivity(StartupActivity.class).setup();

        // A pause/resume cycle must not bring back the dialog, so the shown count stays 1 and
        // nothing is started.
        controller.pause().resume();

        assertEquals(1, ShadowDialog.getShownDialogs().size());
        assertNull(shadowOf(controller.get()).getNextStartedActivity());

        // the activity goes away without starting the game (rotation, closed from recents), the process lives on
        controller.pause().stop().destroy();
        // A fresh activity in the same process must show the dialog again, making two shown in
        // total.
        launch();

        assertEquals(2, ShadowDialog.getShownDialogs().size());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void policyNameOpensPolicyPage() {
        StartupActivity activity = launch();
        TextView content = ShadowDialog.getLatestDialog().findViewById(R.id.tv_content);

        // Invokes the link span directly, as a tap on its characters would.
        privacyText(ShadowDialog.getLatestDialog()).getSpans(POLICY_START, POLICY_END, ClickableSpan.class)[0].onClick(content);

        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), next.getComponent().getClassName());
        String url = activity.getString(R.string.privacy_policy);
        assertEquals(url, next.getStringExtra("url"));
        WebActivity page = Robolectric.buildActivity(WebActivity.class, next).setup().get();
        // The first child of the content root is taken to be the WebView.
        WebView webView = (WebView) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        // The shadow records the URL given to loadUrl, so this proves the extra reaches the
        // WebView unchanged.
        assertEquals(url, shadowOf(webView).getLastLoadedUrl());
    }

    @Test
    public void ageIconShowsAgeNoteThatClosesItself() {
        StartupActivity activity = launch();
        Dialog privacy = ShadowDialog.getLatestDialog();

        privacy.findViewById(R.id.iv_age).performClick();

        Dialog age = ShadowDialog.getLatestDialog();
        // A different dialog object, so the age note opens as its own dialog over the privacy one.
        assertNotEquals(privacy, age);
        String note = ((TextView) age.findViewById(R.id.tv_detail)).getText().toString();
        assertEquals(activity.getString(R.string.age_detail), note);
        // The note must run over more than one line.
        assertTrue(note.contains("\n"));
        age.findViewById(R.id.btn_confirm).performClick();
        assertFalse(age.isShowing());
        // Closing the note must leave the privacy dialog open.
        assertTrue(privacy.isShowing());
    }
}
