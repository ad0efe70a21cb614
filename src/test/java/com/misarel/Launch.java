/*
 * Runs the app under Robolectric for a fixed span of real time. It starts one activity, then loops
 * over the main looper, noting started services and switching to each newly started activity until
 * the deadline. The activity in front is held in one ActivityController, replaced each time
 * another activity is started.
 */
package com.misarel;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * The app's start, left out of the normal test run: mvn -q test -Dtest=Launch, or with
 * -Dlaunch=<activity class> to start another activity. Robolectric creates MainApplication with the
 * built resources apk as the installed APK; the launcher activity follows, then every activity
 * started, with the loopers run for -Dlaunch.seconds (10) of real time. Prints the log, the
 * activities started and finished and the views each shows.
 */
@RunWith(BubbleTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        // Logs recorded before the test body ran are printed first; "VDIWEA".charAt(type - 2) maps
        // the Android log priorities 2 to 7 to a letter, so priority 4 prints I.
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
            System.out.println("VDIWEA".charAt(item.type - 2) + "/" + item.tag + ": " + item.msg + (item.throwable == null ? "" : " " + item.throwable));
        // Later log lines go straight to standard output.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("== application " + app.getClass().getName() + ", installed APK " + app.getApplicationInfo().sourceDir);

        String name = System.getProperty("launch", "");
        // An empty launch property means the package's launcher intent; otherwise an explicit
        // intent to the named class.
        Intent intent = name.isEmpty() ? app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())
                : new Intent().setClassName(app, name);
        ActivityController<? extends Activity> current = start(intent);
        long end = System.currentTimeMillis() + 1000L * Integer.getInteger("launch.seconds", 10);
        while (System.currentTimeMillis() < end) {
            // The real sleep lets background threads work, and each pass then runs main-looper
            // tasks due within the next 100 ms of looper time.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // Started services are only printed, never created.
            Intent service = shadowOf(app).getNextStartedService();
            if (service != null)
                System.out.println("== service started: " + service.getComponent());
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null) {
                // The current controller is paused and stopped before the switch; it is destroyed
                // only when its activity has called finish, otherwise it stays stopped as if in
                // the back stack.
                Activity previous = current.get();
                current.pause().stop();
                if (previous.isFinishing()) {
                    current.destroy();
                    System.out.println("== finished " + previous.getClass().getName());
                }
                current = start(next);
            }
        }
        System.out.println("== in front after " + Integer.getInteger("launch.seconds", 10) + " s: "
                + current.get().getClass().getName());
    }

    @SuppressWarnings("unchecked")
    private static ActivityController<? extends Activity> start(Intent intent) throws Exception {
        System.out.println("== start " + intent);
        // The class comes from the intent's component, so the intent must name one.
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup drives the activity through create, start and resume and makes it visible before
        // its views are printed.
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        System.out.println("== started " + type.getName() + (controller.get().isFinishing() ? " (finishing)" : "")
                + ", its screen:");
        print(controller.get().getWindow().getDecorView(), "  ");
        return controller;
    }

    /**
     * Prints one line per view, depth first, indenting two more spaces per level: class, id name,
     * hidden, a solid colour as eight hex ARGB digits (opaque white is ffffffff), image drawable
     * class and text.
     */
    private static void print(View view, String indent) {
        StringBuilder line = new StringBuilder(indent).append(view.getClass().getSimpleName());
        if (view.getId() != View.NO_ID && view.getResources() != null)
            line.append(" #").append(view.getResources().getResourceEntryName(view.getId()));
        if (view.getVisibility() != View.VISIBLE)
            line.append(" hidden");
        if (view.getBackground() instanceof ColorDrawable)
            line.append(String.format(" background #%08x", ((ColorDrawable) view.getBackground()).getColor()));
        if (view instanceof ImageView && ((ImageView) view).getDrawable() != null)
            line.append(" image ").append(((ImageView) view).getDrawable().getClass().getSimpleName());
        if (view instanceof TextView)
            line.append(" \"").append(((TextView) view).getText()).append('"');
        System.out.println(line);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }
}
