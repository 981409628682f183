/*
 * Helpers for the Robolectric screen tests: they start the launcher activity, follow the intents a
 * screen starts, look views up by tag and read dialogs by collecting their texts. Background work
 * in the app runs on real threads, so every wait goes through waitFor. waitFor alternates between
 * draining the main looper and sleeping until a condition holds or ten seconds pass. started,
 * next, dialogAfter and dialogWith are all built on it.
 */
package com.telsaria.taxidroid.client.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Drives the app's screens in tests: starts the launcher, finds views by tag, waits for the
 * background tasks, reads dialogs.
 */
public final class Screens {

    /**
     * Builds the main activity from the package's launch intent, as the launcher would, and takes
     * it through setup.
     */
    public static MainActivity main() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        return Robolectric.buildActivity(MainActivity.class, launch).setup().get();
    }

    /** Waits until the screen starts another one and builds that one from the intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T next(Activity from) throws Exception {
        Intent intent = started(from);
        // The class is loaded by name from the intent's component, so the activity built is
        // whichever subclass the app started. A T that does not match fails with a cast error at
        // the caller.
        return Robolectric.buildActivity((Class<T>) Class.forName(intent.getComponent().getClassName()), intent).setup().get();
    }

    /** The device's configuration turned to landscape, for ActivityController.configurationChange. */
    public static Configuration landscape() {
        Configuration portrait = RuntimeEnvironment.getApplication().getResources().getConfiguration();
        Configuration landscape = new Configuration(portrait);
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // Width and height swap with the orientation. For example, a portrait screen of 320 by 480
        // dp becomes 480 by 320.
        landscape.screenWidthDp = portrait.screenHeightDp;
        landscape.screenHeightDp = portrait.screenWidthDp;
        return landscape;
    }

    /** Waits until the screen starts another one and returns its intent. */
    public static Intent started(final Activity from) throws Exception {
        // peek leaves the intent queued while waiting, and get then removes it, so each started
        // intent is returned once.
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return shadowOf(from).getNextStartedActivity();
    }

    @SuppressWarnings("unchecked")
    public static <T extends View> T view(Activity activity, String tag) {
        // Returns null when no view carries the tag.
        return (T) activity.getWindow().getDecorView().findViewWithTag(tag);
    }

    /** Clicks a dialog button; the dialog hands the click on through the main looper. */
    public static void click(Dialog dialog, int button) {
        ((AlertDialog) dialog).getButton(button).performClick();
        // Without idling, the click's message would stay queued and nothing the button does would
        // have happened yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (background tasks run on real threads). */
    public static void waitFor(BooleanSupplier condition) {
        // The ten-second deadline turns a condition that never holds into a failed assertion
        // instead of a hung test.
        long end = System.currentTimeMillis() + 10000;
        // Idling once before the first check lets a condition met by work that is already posted
        // pass without sleeping.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Waits until a dialog other than the given one shows, and returns it. */
    public static Dialog dialogAfter(final Dialog before) throws Exception {
        // The dialog is compared by identity, so the given dialog shown again does not count.
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Waits until a dialog that shows the text is up, and returns it. */
    public static Dialog dialogWith(final String text) throws Exception {
        // The null check comes first because no dialog may have been shown yet in this test.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog()).contains(text));
        return ShadowDialog.getLatestDialog();
    }

    /** All texts a dialog shows: title, message, items. */
    public static String text(Dialog dialog) {
        StringBuilder texts = new StringBuilder();
        collect(dialog.getWindow().getDecorView(), texts);
        return texts.toString();
    }

    private static void collect(View view, StringBuilder texts) {
        // A bar follows every text, even an empty one, so empty views show up as bars next to each
        // other. Children are visited depth first, in order.
        if (view instanceof TextView)
            texts.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collect(((ViewGroup) view).getChildAt(i), texts);
    }
}
