/*
 * Launches the app under Robolectric with native graphics, as a home launcher would, and reports
 * what shows. It starts GoogleApiServer on a free loopback port and points the api_root_url
 * preference at it. It builds the activity named by the package's launch intent and runs the main
 * looper for about five seconds so background loads can post their results. It then walks the view
 * tree, prints the visible text and draws the root view into target/start.png. The server is
 * stopped in finally, even when a step throws.
 */
package net.zaldatec.encircle_calendar_neo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

import standin.GoogleApiServer;

/**
 * Starts the app as Android would: the stand-in Google API server on loopback, then the activity
 * that the manifest's launcher intent names. Prints the screen's visible text and writes a PNG of
 * it to target/start.png. An example that does the host's part, not a test:
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port; the real one is read back from getAddress for
        // the preference. The server is given the directory target/drive.
        HttpServer server = GoogleApiServer.start(0, new File("target/drive"));
        try {
            Context context = RuntimeEnvironment.getApplication();
            PreferenceManager.getDefaultSharedPreferences(context).edit()
                    .putString("api_root_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
            Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // The class is loaded by the name in the launch intent, so the test follows whichever
            // activity the manifest marks as launcher. setup takes it through create, start and
            // resume.
            Activity activity = Robolectric.buildActivity(Activity.class.getClassLoader()
                    .loadClass(launcher.getComponent().getClassName()).asSubclass(Activity.class), launcher).setup().get();
            // 50 rounds of a 100 ms sleep and a looper idle give about five seconds for other
            // threads to post work, which each idle then runs.
            for (int i = 0; i < 50; i++) {
                Thread.sleep(100);
                ShadowLooper.idleMainLooper();
            }
            View root = activity.getWindow().getDecorView().getRootView();
            StringBuilder text = new StringBuilder();
            collectText(root, text);
            System.out.println(text);
            // Math.max keeps the bitmap at least 1 by 1, because createBitmap refuses a zero width
            // or height if layout never sized the root.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start.png");
            png.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(png)) {
                // Quality 100 is passed; PNG is lossless either way.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screenshot: " + png.getAbsolutePath());
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            server.stop(0);
        }
    }

    private static void collectText(View view, StringBuilder text) {
        // Views off the screen (the pager's neighbouring months) are left out.
        if (view.getVisibility() != View.VISIBLE || !view.getGlobalVisibleRect(new Rect())) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            // Plain TextViews are followed by " | ", so each label shows separately in the printed
            // line. A TextView that is also a ViewGroup gets no separator, and its children are
            // walked below.
            text.append(((TextView) view).getText()).append(view instanceof ViewGroup ? "" : " | ");
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectText(group.getChildAt(i), text);
            }
        }
    }
}
