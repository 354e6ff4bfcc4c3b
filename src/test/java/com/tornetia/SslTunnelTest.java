/*
 * Robolectric tests of connecting through the TLS server entry, with TestServers logging in,
 * hosting the VPN service and granting the VPN permission. The first test connects through row 1,
 * checks that the saved address is a local tunnel port rather than the direct one, then
 * disconnects and waits for that port to be free again. The second test selects position 3 and
 * expects the attempt to end with a toast.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.activity.ServerConnectActivity;
import com.utils.UserDefaults;

import java.net.BindException;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SslTunnelTest {

    @Test
    public void tlsServerConnectsThroughTheTunnelUntilDisconnected() throws Exception {
        ServerConnectActivity activity = TestServers.open("demo", "demo123", ServerConnectActivity.class);
        View tls = ((RecyclerView) activity.findViewById(R.id.rvServerList)).getChildAt(1);
        assertEquals("TLS Gateway", ((TextView) tls.findViewById(R.id.tv_server_name)).getText().toString());
        tls.performClick();
        activity.findViewById(R.id.img_state).performClick();
        TestServers.allowVpn();
        TestServers.waitFor(() -> TestServers.status(activity).equals(activity.getString(R.string.connected)));

        String server = new UserDefaults(activity).getAnyConnectServer();
        int port = Integer.parseInt(server.substring("127.0.0.1:".length()));
        assertNotEquals(18443, port);

        activity.findViewById(R.id.img_state).performClick();
        // A second press on the state button asks for confirmation, and the latest dialog's yes
        // button confirms the disconnect.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        // the listener's port is released once its accepting thread has woken up
        for (long end = System.currentTimeMillis() + 2000; ; Thread.sleep(50)) {
            // Binding succeeds only once nothing holds the port. A BindException before the
            // two-second deadline means another try after 50 ms. After the deadline the exception
            // is rethrown and the test fails.
            try (ServerSocket free = new ServerSocket(port)) {
                break;
            } catch (BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    @Test
    public void tlsServerWithoutPortEndsTheAttemptWithAMessage() throws Exception {
        ServerConnectActivity activity = TestServers.open("demo", "demo123", ServerConnectActivity.class);
        UserDefaults defaults = new UserDefaults(activity);
        // Selects position 3 through the saved settings instead of clicking a row, so the next
        // connect uses that entry.
        defaults.setSelectedServerPosition(3);
        defaults.save();
        activity.findViewById(R.id.img_state).performClick();
        TestServers.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Could not connect to the server", ShadowToast.getTextOfLatestToast());
        // Besides showing the toast, the failed attempt must leave no connect marked as attempted.
        assertFalse(Application.isConnectAttempted);
    }
}
