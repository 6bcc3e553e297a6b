/*
 * Runs the app by hand in real time. Every 50 ms the loop advances the main looper by the time
 * that really passed. If the application's next started intent names a component, it builds that
 * activity; otherwise it prints the intent's action and data. It then prints the visible texts of
 * the topmost unfinished activity whenever they change. The loop never ends by itself; it stops
 * only when the app calls System.exit, and a shutdown hook then prints the last toast.
 */
package com.allarel.nextpvr;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import nextpvrstub.NextPvrServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (see README): the NextPVR stand-in on 127.0.0.1:8866 and the launcher activity under
 * Robolectric in real time, printing each screen, until the licence stand-in's refusal exits.
 * Not a test: `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Kept in start order; the last one not finishing counts as the screen on top.
     */
    private final List<Activity> activities = new ArrayList<>();
    private String lastScreen = "";
    private int toasts = 0;

    @Test
    public void run() throws Exception {
        // Fixed port 8866 with PIN "0000", instead of the free port and PIN the tests use.
        NextPvrServer.start("0000", 8866);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            printToast();
            System.out.println("[exit] the app has exited");
        }));
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit()
                .putString("discovery_address", "127.0.0.1").commit();
        activities.add(Robolectric.buildActivity(SelectServerActivity.class).setup().get());
        long last = System.currentTimeMillis();
        while (true) {
            Thread.sleep(50);
            long now = System.currentTimeMillis();
            // Advancing by the real elapsed time makes delayed work, such as the licence check,
            // fire at real-time pace.
            shadowOf(Looper.getMainLooper()).idleFor(now - last, java.util.concurrent.TimeUnit.MILLISECONDS);
            last = now;
            Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            ComponentName component = next == null ? null : next.getComponent();
            if (component != null) {
                // asSubclass throws ClassCastException for a component that is not an Activity.
                Class<? extends Activity> type = Class.forName(component.getClassName()).asSubclass(Activity.class);
                activities.add(Robolectric.buildActivity(type, next).setup().get());
            } else if (next != null) {
                // An intent with no component, such as the store's ACTION_VIEW, is printed instead
                // of opened.
                System.out.println("[intent] " + next.getAction() + " " + next.getData());
            }
            printScreen();
        }
    }

    private void printToast() {
        // The counter prints each new toast once, but only the latest text, so two toasts within
        // one tick show only the second.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("[toast] " + ShadowToast.getTextOfLatestToast());
        }
    }

    private void printScreen() {
        printToast();
        Activity top = null;
        for (Activity activity : activities) {
            if (!activity.isFinishing()) {
                top = activity;
            }
        }
        if (top == null) {
            return;
        }
        // Depth-first: the activity's name, then each visible non-empty text on its own line.
        StringBuilder screen = new StringBuilder("== " + top.getClass().getSimpleName() + " ==\n");
        collect(top.getWindow().getDecorView(), screen);
        // Printed only when it differs from the last output, so an unchanged screen is not
        // repeated every 50 ms.
        if (!screen.toString().equals(lastScreen)) {
            lastScreen = screen.toString();
            System.out.print(lastScreen);
        }
    }

    private static void collect(View view, StringBuilder screen) {
        // Views that are INVISIBLE or GONE are skipped together with all their children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
