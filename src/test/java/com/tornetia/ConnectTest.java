/*
 * Drives connection flows end to end under Robolectric. After logging in through TestServers, it
 * taps the state control, grants VPN consent and polls until the UI or the service reaches a
 * state. It then checks the status text, toolbar menu, statistics formats and the static flags in
 * Application. The third test connects and disconnects through the list Switch bound by
 * ServerListAdapter.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import app.openconnect.core.VpnEngine;

import com.tornetia.activity.DemoActivity;
import com.tornetia.activity.ServerConnectActivity;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void connectShowsLiveStatsAndDisconnectEndsIt() throws Exception {
        // Each test logs in with its own account: demo/demo123 connects, and expired/old123 is
        // refused by the gateway.
        ServerConnectActivity activity = TestServers.open("demo", "demo123", ServerConnectActivity.class);
        activity.findViewById(R.id.img_state).performClick();
        TestServers.allowVpn();
        TestServers.waitFor(() -> activity.findViewById(R.id.stats).getVisibility() == View.VISIBLE);

        assertEquals(activity.getString(R.string.connected), TestServers.status(activity));
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_disconnect));
        // Matches formatElapsedTime output during the first hours, for example "0:00:07".
        assertTrue(((TextView) activity.findViewById(R.id.tv_session_time)).getText().toString().matches("\\d:\\d\\d:\\d\\d"));
        // A plain "N B" means under 1024 bytes had been sent, per humanReadableByteCount's first
        // branch.
        assertTrue(((TextView) activity.findViewById(R.id.tv_up_vol)).getText().toString().matches("\\d+ B"));
        // The download field shows a total, so it must lack the "/s" suffix that per-second values
        // get.
        assertFalse(((TextView) activity.findViewById(R.id.tv_down_vol)).getText().toString().endsWith("/s"));

        View network = activity.findViewById(R.id.networkbtn);
        TestServers.waitFor(() -> network.getVisibility() == View.VISIBLE);
        network.performClick();
        // The network button's tag must equal the message shown in the dialog it opens.
        assertEquals(network.getTag(), ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString());

        activity.findViewById(R.id.img_state).performClick();
        // Disconnecting goes through a confirmation dialog, and only its yes button ends the
        // session.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        TestServers.waitFor(() -> TestServers.status(activity).equals(activity.getString(R.string.disconnected)));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.stats).getVisibility());
        assertNull(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.menu_disconnect));
    }

    @Test
    public void expiredAccountIsRefusedByTheGateway() throws Exception {
        ServerConnectActivity activity = TestServers.open("expired", "old123", ServerConnectActivity.class);
        activity.findViewById(R.id.img_state).performClick();
        TestServers.allowVpn();
        // getRxBytes is 0 once stopVPN has cleared the engine, so this condition only holds when
        // the engine received data and then reached DISCONNECTED through onStateChanged.
        TestServers.waitFor(() -> TestServers.service().getConnectionState() == VpnEngine.DISCONNECTED && TestServers.service().getRxBytes() > 0);
        // Lets queued main-thread work run for one second before the status text and flags are
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(activity.getString(R.string.disconnected), TestServers.status(activity));
        assertFalse(Application.isConnected || Application.isConnectAttempted);
    }

    @Test
    public void demoListToggleConnectsAndDisconnects() throws Exception {
        DemoActivity activity = TestServers.open("demo", "demo123", DemoActivity.class);
        assertTrue(((TextView) activity.findViewById(R.id.tv_remaining_days)).getText().toString().matches("Expiry: \\d+ Days"));
        RecyclerView list = activity.findViewById(R.id.recycleView);
        // sw_server is the Switch that ServerListAdapter binds; turning it on reports action 1,
        // and the second click below reports action 2.
        list.getChildAt(0).findViewById(R.id.sw_server).performClick();
        TestServers.allowVpn();
        TestServers.waitFor(() -> TestServers.status(activity).equals(activity.getString(R.string.connected)));

        list.getChildAt(0).findViewById(R.id.sw_server).performClick();
        TestServers.waitFor(() -> TestServers.status(activity).equals(activity.getString(R.string.disconnected)));
    }
}
