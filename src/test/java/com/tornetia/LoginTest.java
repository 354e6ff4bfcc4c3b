/*
 * Covers login and session handling under Robolectric: the launcher target, the skip when a login
 * is saved, a successful login and its server list, a refusal, local field checks, logging out,
 * and restoring credentials and UDID from written files.
 */
package com.tornetia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tornetia.activity.DemoActivity;
import com.tornetia.activity.LoginActivity;
import com.tornetia.activity.ServerConnectActivity;
import com.utils.UserDefaults;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    private final Application app = (Application) RuntimeEnvironment.getApplication();

    @Test
    public void launcherIsLoginAndSavedLoginGoesStraightToServers() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(LoginActivity.class.getName(), launch.getComponent().getClassName());

        UserDefaults defaults = new UserDefaults(app);
        // Only a committed logged_in flag is seen by the activity's own UserDefaults, so save is
        // required here.
        defaults.setLoggedIn(true);
        defaults.save();
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, launch).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(ServerConnectActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginListsTheServers() throws Exception {
        LoginActivity activity = TestServers.logIn("demo", "demo123");
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ServerConnectActivity.class.getName(), next.getComponent().getClassName());

        ServerConnectActivity servers = Robolectric.buildActivity(ServerConnectActivity.class, next).setup().get();
        RecyclerView list = servers.findViewById(R.id.rvServerList);
        // The demo account's reply carries four servers.
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("demo", ((TextView) servers.findViewById(R.id.username)).getText().toString());
        // Polls until the credentials file can be read, instead of reading it only once.
        TestServers.waitFor(() -> activity.readFile() != null);
        // The stored text ends with a newline, which LoginActivity removes before it splits on
        // "~~".
        assertEquals("demo~~demo123\n", activity.readFile());
        // the credentials stay in the app's own storage, out of other apps' reach
        assertFalse(new File(Environment.getExternalStorageDirectory() + app.getString(R.string.file_path), "cred.txt").exists());
    }

    @Test
    public void refusalShowsThePanelsMessage() throws Exception {
        LoginActivity activity = TestServers.logIn("demo", "wrong");
        assertEquals("Invalid username or password",
                ((TextView) activity.findViewById(R.id.tv_message)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Nothing is committed on refusal, so the server list keeps its "" default.
        assertTrue(new UserDefaults(app).getServerList().isEmpty());
    }

    @Test
    public void emptyFieldIsRefusedBeforeAnyRequest() {
        // No earlier test state is saved here, so the login layout loads rather than the early
        // skip.
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_password)).setText("demo123");
        activity.findViewById(R.id.btn_login).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.et_username)).getError());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // The empty-username check returns before tv_message is cleared or any request is made.
        assertEquals(0, ((TextView) activity.findViewById(R.id.tv_message)).length());
    }

    @Test
    public void logOutClearsTheSessionAndReturnsToLogin() throws Exception {
        Intent next = shadowOf(TestServers.logIn("demo", "demo123")).getNextStartedActivity();
        ServerConnectActivity activity = Robolectric.buildActivity(ServerConnectActivity.class, next).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_log_out);
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_btn).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        // Reads a new UserDefaults, so only a committed change to logged_in can pass this check.
        assertFalse(new UserDefaults(app).isLoggedIn());
    }

    @Test
    public void credentialsAndUdidAreRestoredFromTheSdCardFiles() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // writeCredentialsFile writes to app-private storage and writeUDIDToSDFile to external
        // storage, both under the file_path subdirectory.
        app.writeCredentialsFile("demo", "demo123");
        app.writeUDIDToSDFile("test-udid");
        Robolectric.buildActivity(ServerConnectActivity.class).setup();
        UserDefaults defaults = new UserDefaults(app);
        assertEquals("demo", defaults.getUserName());
        assertEquals("demo123", defaults.getPassword());

        // A refresh time later than any current time, committed before DemoActivity starts.
        defaults.setNextRefreshTime(Long.MAX_VALUE);
        defaults.save();
        Robolectric.buildActivity(DemoActivity.class).setup();
        // Polls because the UDID is only stored at some point after the activity starts.
        TestServers.waitFor(() -> !new UserDefaults(app).getUdid().isEmpty());
        assertEquals("test-udid", new UserDefaults(app).getUdid());
    }
}
