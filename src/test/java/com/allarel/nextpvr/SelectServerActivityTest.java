package com.allarel.nextpvr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SelectServerActivityTest extends TestSupport {

    private SharedPreferences settings() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    @Test
    public void discoveryAddsTheStandInAndConnectsToIt() {
        settings().edit().putString("discovery_address", "127.0.0.1").commit();
        SelectServerActivity activity = Robolectric.buildActivity(SelectServerActivity.class).setup().get();
        ListView list = activity.findViewById(R.id.serverListView);
        await("the discovered server", () -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
        assertEquals("127.0.0.1", list.getAdapter().getItem(0));
        await("the connection", () -> ShadowToast.showedToast("Connected to NextPVR"));
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainTabsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("127.0.0.1:" + server.getPort() + ":" + PIN, settings().getString("last_server", null));
    }
}
