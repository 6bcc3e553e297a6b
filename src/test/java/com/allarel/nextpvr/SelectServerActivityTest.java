/*
 * Robolectric tests of SelectServerActivity, each run against the NextPvrServer that TestSupport
 * starts on a free port with PIN "1234". A test seeds the "settings" preferences before start().
 * It then drives the activity by idling the main looper, sending touch events and clicking
 * dialogs. Finally it checks the list adapter, the toasts, the saved preferences and the next
 * activity the app started. Saved servers are "host:port:pin" entries, each ended by "~".
 */
package com.allarel.nextpvr;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.Permission;
import java.time.Duration;

import nextpvrstub.NextPvrServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectServerActivityTest extends TestSupport {
    /**
     * Must match the activity's failure toast word for word, since showedToast compares the whole
     * text.
     */
    private static final String FAILED = "Failed to connect to NextPVR. Check NextPVR is running, and restart the application.";

    /**
     * Mode 0 is MODE_PRIVATE; tests write here before start() so the values are in place when the
     * activity is created.
     */
    private SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    private String standIn() {
        return "127.0.0.1:" + server.getPort() + ":" + PIN;
    }

    private SelectServerActivity start() {
        // setup() runs create, start and resume, so the activity's startup work has been queued
        // before the test goes on.
        return Robolectric.buildActivity(SelectServerActivity.class).setup().get();
    }

    private static void assertOpened(SelectServerActivity activity, Class<?> type) {
        // Takes the intent off the shadow's queue, so a later call sees the next started activity,
        // not this one again.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(type.getName(), next.getComponent().getClassName());
    }

    private static void touch(ListView list, int row, float dx) {
        // Lets the list lay out its rows first; without it getChildAt can return null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        View child = list.getChildAt(row);
        float y = child.getTop() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A down at x=150 and an up 100 ms later at 150+dx with no moves between: dx 0 is a tap,
        // -200 a leftward swipe.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 150, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 150 + dx, y, 0));
    }

    @Test
    public void licenceRefusalShowsToastOpensStoreAndExits() {
        SelectServerActivity activity = start();
        SecurityManager before = System.getSecurityManager();
        // checkExit throws so the app's System.exit unwinds into the catch below instead of
        // stopping the test JVM; the empty checkPermission allows everything else, including
        // restoring the old manager in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }

            @Override
            public void checkPermission(Permission perm) {
            }
        });
        try {
            // Ten seconds of looper time give the activity's delayed licence work time to run.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
            fail("the app did not exit");
        } catch (SecurityException expected) {
            assertEquals("exit 0", expected.getMessage());
        } finally {
            System.setSecurityManager(before);
        }
        assertEquals("Hmmm, can't find Play Store license...", ShadowToast.getTextOfLatestToast());
        Intent market = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        // The store page for this app's package id.
        assertEquals("https://play.google.com/store/apps/details?id=com.allarel.nextpvr", market.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void discoveryAddsTheStandInAndConnectsToIt() {
        // Points the discovery request at loopback, so the test server can answer it.
        settings().edit().putString("discovery_address", "127.0.0.1").commit();
        SelectServerActivity activity = start();
        ListView list = activity.findViewById(R.id.serverListView);
        // Discovery and connection run off the main thread, so await keeps idling the looper until
        // the row appears; the row shows only the host part.
        await("the discovered server", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("127.0.0.1", list.getAdapter().getItem(0));
        await("the connection", () -> ShadowToast.showedToast("Connected to NextPVR"));
        assertTrue(BackendHelper.getInstance().isConnected());
        assertOpened(activity, MainTabsActivity.class);
        // The full host:port:pin entry is stored as the last server.
        assertEquals(standIn(), settings().getString("last_server", null));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBarServerSelect).getVisibility());
    }

    @Test
    public void aServerAnsweringTwiceWithoutAZeroIsListedAndConnectedOnce() throws Exception {
        // As a server does that hears both the default broadcast and its interface's
        try (DatagramSocket answer = new DatagramSocket(new InetSocketAddress("127.0.0.2", NextPvrServer.DISCOVERY_PORT))) {
            // Matches await's 15 s limit; if no request comes, receive throws and the test fails.
            answer.setSoTimeout(15000);
            settings().edit().putString("discovery_address", "127.0.0.2").commit();
            SelectServerActivity activity = start();
            // Only the sender's address is used, so a request longer than 100 bytes being cut
            // short does not matter.
            DatagramPacket request = new DatagramPacket(new byte[100], 100);
            answer.receive(request);
            byte[] reply = standIn().getBytes();
            answer.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            answer.send(new DatagramPacket(reply, reply.length, request.getSocketAddress()));
            // A hidden progress bar marks the end of discovery.
            await("the discovery", () -> activity.findViewById(R.id.progressBarServerSelect).getVisibility() == View.INVISIBLE);
            assertEquals(1, activity.<ListView>findViewById(R.id.serverListView).getAdapter().getCount());
            // One row and one toast show that the second, identical reply was merged with the
            // first.
            assertEquals(1, ShadowToast.shownToastCount());
            await("the connection", () -> ShadowToast.showedToast("Connected to NextPVR"));
            assertOpened(activity, MainTabsActivity.class);
        }
    }

    @Test
    public void savedServersFillTheListAndTheLastUsedOneIsConnected() {
        settings().edit().putString("servers", "127.0.0.2:8866:0000~" + standIn() + "~")
                .putString("last_server", standIn()).commit();
        SelectServerActivity activity = start();
        ListView list = activity.findViewById(R.id.serverListView);
        assertEquals(2, list.getAdapter().getCount());
        // Rows keep the stored order and show the host alone.
        assertEquals("127.0.0.2", list.getAdapter().getItem(0));
        await("the connection", () -> ShadowToast.showedToast("Connected to NextPVR"));
        assertOpened(activity, MainTabsActivity.class);
        // The base URL is built from host and port only; the PIN is left out.
        assertEquals("http://127.0.0.1:" + server.getPort(), BackendHelper.getInstance().getBaseUrl());
    }

    @Test
    public void addServerSavesItWithTheDefaultPortAndAWrongPinFails() {
        SelectServerActivity activity = start();
        ListView list = activity.findViewById(R.id.serverListView);

        // An empty PIN and then a non-numeric port are both refused, so nothing is listed or
        // saved.
        addServer(activity, "127.0.0.1", "");
        addServer(activity, "127.0.0.1:port", "0000");
        assertEquals(0, list.getAdapter().getCount());
        assertEquals("", settings().getString("servers", ""));

        // The right port with a wrong PIN; the failure toast and no started activity show the
        // login was refused.
        addServer(activity, "127.0.0.1:" + server.getPort(), "9999");
        await("the failure", () -> ShadowToast.showedToast(FAILED));
        assertNull(shadowOf(activity).getNextStartedActivity());

        addServer(activity, "127.0.0.3", "0000");
        // The refused server was still saved. The address without a port got 8866. Entries are
        // appended in the order they were added.
        assertEquals("127.0.0.1:" + server.getPort() + ":9999~127.0.0.3:8866:0000~", settings().getString("servers", ""));
        assertEquals("127.0.0.3", list.getAdapter().getItem(1));
    }

    private static void addServer(SelectServerActivity activity, String address, String pin) {
        // Assumes the dialog's view is a LinearLayout whose first two children are the address and
        // PIN fields, in that order; otherwise the casts fail.
        activity.findViewById(R.id.buttonAddServer).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Add Server", shadowOf(dialog).getTitle().toString());
        LinearLayout layout = (LinearLayout) shadowOf(dialog).getView();
        ((EditText) layout.getChildAt(0)).setText(address);
        ((EditText) layout.getChildAt(1)).setText(pin);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs what the positive button posted, such as saving and refreshing the list.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void touchTapConnectsAndSwipeRemovesTheServer() {
        // "elsewhere" matches no entry, so nothing connects at start; that is why isConnected is
        // still false after the swipe.
        settings().edit().putString("servers", "127.0.0.2:8866:0000~" + standIn() + "~")
                .putString("last_server", "elsewhere").commit();
        SelectServerActivity activity = start();
        ListView list = activity.findViewById(R.id.serverListView);

        touch(list, 0, -200);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals(standIn() + "~", settings().getString("servers", ""));
        assertFalse(BackendHelper.getInstance().isConnected());

        // A tap on the remaining row connects and records it as the last server.
        touch(list, 0, 0);
        await("the connection", () -> ShadowToast.showedToast("Connected to NextPVR"));
        assertOpened(activity, MainTabsActivity.class);
        assertEquals(standIn(), settings().getString("last_server", null));
    }

    @Test
    @Config(qualifiers = "+notouch-dpad")
    public void tvBoxItemClickConnects() {
        settings().edit().putString("servers", standIn() + "~").putString("last_server", "elsewhere").commit();
        SelectServerActivity activity = start();
        ListView list = activity.findViewById(R.id.serverListView);
        // Lays out the rows so getChildAt(0) is not null.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.performItemClick(list.getChildAt(0), 0, 0);
        await("the connection", () -> ShadowToast.showedToast("Connected to NextPVR"));
        assertOpened(activity, MainTabsActivity.class);
    }
}
