/*
 * Finds the app's own launcher activity through the package manager and starts it through the
 * Backend rule. If start.email is set, it signs in and starts the home screen from the intent the
 * app itself fired. The main looper is then run in short rounds so background replies reach the
 * views before anything is read. After that, the visible texts are printed depth first and the
 * decor view is drawn into a PNG. Printing and drawing must come after that loop, or they show the
 * screen before its data arrives.
 */
package ca.zalvorio.hattrick;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.zalvorio.hattrick.ui.SectionActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

/**
 * The start: does the host's part, runs the backend stand-in, opens the manifest's launcher
 * activity, prints the texts on its screen and saves a screenshot to target/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 * With -Dstart.email=... -Dstart.password=... it then signs in and shows the home screen.
 */
@RunWith(HostTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * A JUnit rule field is created anew for each test, so every run gets its own server behind
     * backend.server and backend.start.
     */
    @Rule
    public Backend backend = new Backend();

    @Test
    public void start() throws Exception {
        // setPackage limits the query to this app, so the first match is its own launcher; with no
        // launcher in the manifest, get(0) throws IndexOutOfBoundsException.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        ResolveInfo launcher = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0).get(0);
        // asSubclass throws ClassCastException if the manifest names a class that is not an
        // Activity.
        Class<? extends Activity> activity = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
        // setClassName makes the launcher intent explicit for the resolved component, as the
        // system would deliver it.
        Activity shown = backend.start(activity, main.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name));
        // Without the property the run stops at the launcher screen.
        String email = System.getProperty("start.email");
        if (email != null) {
            // waitForStarted hands back the intent the sign-in flow fired for SectionActivity, so
            // the home screen starts with the extras the app chose.
            Intent home = Backend.waitForStarted(backend.signIn(email, System.getProperty("start.password")), SectionActivity.class);
            shown = backend.start(SectionActivity.class, home);
            // Keeps the printed screen name in step with the screen actually shown.
            activity = shown.getClass();
        }
        View screen = shown.getWindow().getDecorView();
        // Lets what the screen loads in the background (images, replies) arrive.
        for (int i = 0; i < 100; i++) {
            // 100 rounds of idle plus a 20 ms sleep give other threads about two seconds to post
            // their results to the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        System.out.println("Backend stand-in: " + backend.server.getBaseUrl());
        System.out.println("Screen: " + activity.getName());
        printTexts(screen);

        // Bitmap.createBitmap throws IllegalArgumentException if the decor view was never laid out
        // and has zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: target/start.png");
    }

    /**
     * A view that is INVISIBLE or GONE is skipped together with its whole subtree, and empty
     * TextViews print nothing; the rest print in child order.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
