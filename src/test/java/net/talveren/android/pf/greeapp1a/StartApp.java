package net.talveren.android.pf.greeapp1a;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.talveren.stub.SignedIn;
import net.talveren.stub.StandInServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;

/**
 * Starts the app as a device would (mvn -Pstart test; not a test): the manifest's launcher
 * activity under Robolectric, the stand-in server running, a user signed in earlier, the main
 * looper and the screens' frames run on as time passes, each activity the app starts started in
 * turn. Saves a PNG of each screen half a second after it opens under target/screens/ and prints
 * the activities that opened.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Length of the run in seconds of looper time; each tick is 100 ms, so 20 s gives 200 ticks.
     */
    private static final int SECONDS = 20;

    @Test
    public void start() throws Exception {
        StandInServer.start();
        SignedIn.as("1001", 2);
        // Frames come as time passes, not whenever the looper idles: the loading screen's 1 ms
        // animation loop would keep it from ever idling.
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        List<String> opened = new ArrayList<String>();
        Activity current = open(intent, opened);
        int openedAt = 0;
        // Ticks count from 1, so a screen opened at tick 0 (the launcher) is saved at tick 5.
        for (int tick = 1; tick <= SECONDS * 10; tick++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Five ticks of 100 ms is the half second after the screen opened. A screen replaced
            // within that half second is never saved.
            if (tick - openedAt == 5) {
                // The index is the number of activities opened so far, so the launcher's file is
                // 1-<Name>.png.
                save(current, opened.size());
            }
            // This call takes the intent off Robolectric's list. Only one new activity opens per
            // tick; any others wait for later ticks.
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                current = open(next, opened);
                // Restarts the half-second count for the new screen.
                openedAt = tick;
            }
        }
        System.out.println("activities opened: " + opened);
    }

    private static Activity open(Intent intent, List<String> opened) throws ClassNotFoundException {
        Activity activity = Robolectric.buildActivity(activityClass(intent), intent).setup().get();
        opened.add(activity.getClass().getSimpleName());
        System.out.println("opened: " + activity.getClass().getName());
        return activity;
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        ComponentName component = intent.getComponent();
        // An intent without an explicit component is resolved through the package manager. If
        // nothing resolves, the lookup below throws.
        if (component == null) {
            component = intent.resolveActivity(RuntimeEnvironment.getApplication().getPackageManager());
        }
        return Class.forName(component.getClassName()).asSubclass(Activity.class);
    }

    private static void save(Activity activity, int index) throws Exception {
        View view = activity.getWindow().getDecorView();
        // A window that has not been laid out yet has zero width, and a zero-sized bitmap cannot
        // be made, so that screen is skipped.
        if (view.getWidth() == 0) {
            return;
        }
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, index + "-" + activity.getClass().getSimpleName() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }
}
