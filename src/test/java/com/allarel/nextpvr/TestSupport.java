package com.allarel.nextpvr;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;

import java.util.function.BooleanSupplier;

import nextpvrstub.NextPvrServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the NextPVR stand-in for each test, connects the app's BackendHelper to it and resets the
 * app's process-wide state afterwards.
 */
public abstract class TestSupport {
    static final String PIN = "1234";
    protected NextPvrServer server;

    @Before
    public void startServer() throws Exception {
        server = NextPvrServer.start(PIN, 0);
        EPGData.getInstance().setChannels(null, "");
        IntentHelper.clear();
        EventBus.getInstance().RemoveAllListeners();
    }

    @After
    public void stopServer() {
        BackendHelper.getInstance().disconnect();
        server.stop();
    }

    protected void connect() {
        if (!BackendHelper.getInstance().connect("127.0.0.1", server.getPort(), PIN)) {
            throw new AssertionError("could not connect to the stand-in");
        }
    }

    /** Runs the main looper, letting background work finish, until the condition holds. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
