/*
 * Robolectric tests of the server list after a real login. Picking a row saves its position, and
 * the next connect uses that server. A refresh that is due replaces the saved list and reschedules
 * itself, and a refused refresh shows the server's message in the status label. An expired account
 * gets its own label. UserDefaults is read anew for each check, so the values come from what was
 * saved.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.activity.DemoActivity;
import com.tornetia.activity.ServerConnectActivity;
import com.utils.UserDefaults;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    /**
     * This Application resolves to com.tornetia.Application from the same package, not
     * android.app.Application, which is not imported.
     */
    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void pickedServerIsSavedAndUsedByTheNextConnect() throws Exception {
        TestServers.logIn("demo", "demo123");
        ServerConnectActivity activity = Robolectric.buildActivity(ServerConnectActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.rvServerList);
        // Runs the queued main-thread work so the rows are bound before the click. Without it, the
        // view holder lookup could give null.
        shadowOf(Looper.getMainLooper()).idle();
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(1, new UserDefaults(app).getSelectedServerPosition());
        // Runs the main looper again so the redraw after the click can mark row 1 as selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(list.findViewHolderForAdapterPosition(1).itemView.isSelected());

        activity.findViewById(R.id.img_state).performClick();
        // The state button leads to the VPN permission step, so the test waits only until the
        // GrantPermissionsActivity intent appears. By then the chosen server's address must
        // already be saved.
        TestServers.waitFor(() -> TestServers.nextGrant() != null);
        // server 1 is reached through the local TLS tunnel, server 0 directly at 127.0.0.1:18443
        String server = new UserDefaults(app).getAnyConnectServer();
        assertTrue(server, server.startsWith("127.0.0.1:") && !server.equals("127.0.0.1:18443"));
    }

    /**
     * Logs in and then alters the saved state so that the next DemoActivity start refreshes. The
     * password is replaced to test a refusal. The list is emptied so that its refill can be
     * detected. The refresh time is set 1 ms in the past so the refresh is due.
     */
    private DemoActivity refresh(String password) throws Exception {
        TestServers.logIn("demo", "demo123");
        UserDefaults defaults = new UserDefaults(app);
        defaults.setPassword(password);
        defaults.setServerList("");
        defaults.setNextRefreshTime(System.currentTimeMillis() - 1);
        defaults.save();
        return Robolectric.buildActivity(DemoActivity.class).setup().get();
    }

    @Test
    public void dueRefreshSavesThePanelsList() throws Exception {
        refresh("demo123");
        TestServers.waitFor(() -> !new UserDefaults(app).getServerList().isEmpty());
        assertEquals(6, new JSONArray(new UserDefaults(app).getServerList()).length());
        // A successful refresh must move the next refresh time into the future.
        assertTrue(new UserDefaults(app).getNextRefreshTime() > System.currentTimeMillis());
    }

    @Test
    public void refusedRefreshShowsThePanelsMessage() throws Exception {
        DemoActivity activity = refresh("wrong");
        TextView status = activity.findViewById(R.id.tv_status);
        // waitFor throws after its limit, so this wait is itself the assertion that the message
        // appears.
        TestServers.waitFor(() -> status.getText().toString().equals("Invalid username or password"));
    }

    @Test
    public void expiredSubscriptionIsShown() throws Exception {
        TestServers.logIn("expired", "old123");
        DemoActivity activity = Robolectric.buildActivity(DemoActivity.class).setup().get();
        assertEquals("Subscription Expired", ((TextView) activity.findViewById(R.id.tv_remaining_days)).getText().toString());
    }
}
