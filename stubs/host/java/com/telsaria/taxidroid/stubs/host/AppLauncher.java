/*
 * Starts the app's launcher activity under Robolectric with a local BookingServer on the port of
 * the first serverUris entry, then saves the first screen. That screen is laid out and drawn at a
 * fixed 480 by 800 pixels, not at the size of a real device's display.
 */
package com.telsaria.taxidroid.stubs.host;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telsaria.taxidroid.client.R;
import com.telsaria.taxidroid.stubs.server.BookingServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.net.URI;

/**
 * Starts the app as its host does: Robolectric stands in for the Android device. The launcher
 * activity of the manifest is started, with the booking server stand-in listening at the app's
 * default server address (the first of serverUris), and the screen is written to target/screen.png with its
 * visible texts in target/screen.txt. Run with mvn test -Dtest=AppLauncher (see README).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppLauncher {
    private static final int WIDTH = 480, HEIGHT = 800;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        BookingServer server = new BookingServer(URI.create(app.getResources().getStringArray(R.array.serverUris)[0]).getPort());
        server.start();
        try {
            launch(app);
        } finally {
            server.stop();
        }
    }

    private void launch(Application app) throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        ShadowLooper.idleMainLooper();
        writeScreen(activity.getWindow().getDecorView(), new File("target"));
    }

    static void writeScreen(View root, File dir) throws Exception {
        dir.mkdirs();
        root.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, WIDTH, HEIGHT);
        Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream png = new FileOutputStream(new File(dir, "screen.png"));
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        png.close();
        PrintWriter texts = new PrintWriter(new File(dir, "screen.txt"), "UTF-8");
        writeTexts(root, texts);
        texts.close();
    }

    private static void writeTexts(View view, PrintWriter out) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                writeTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
