/*
 * Shared helpers for the Robolectric tests. start() launches the server program at most once and
 * treats a reachable local port as proof that it runs. logIn drives LoginActivity through its
 * form. open also creates OpenVpnService and registers its binder, so the screen's bind succeeds.
 * allowVpn then completes the consent step and starts that same service. The static service field
 * links open to allowVpn and service(), so open must run first. waitFor moves the main looper's
 * clock forward while the background threads work.
 */
package com.tornetia;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.tornetia.activity.GrantPermissionsActivity;
import com.tornetia.activity.LoginActivity;
import com.tornetia.service.OpenVpnService;

import java.io.File;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** Starts the stand-in servers of stubs/servers once, logs in as a user would, and plays the host's part for the VPN. */
public class TestServers {

    /**
     * Null until open runs, so allowVpn and service() throw NullPointerException before that.
     */
    private static ServiceController<OpenVpnService> service;

    /**
     * Synchronized so that concurrent callers do not each launch a server process. The program
     * runs as a single source file with the current JDK's java, which needs source-file launch
     * (Java 11 or later) and a working directory that contains stubs/servers.
     */
    public static synchronized void start() throws Exception {
        if (listening()) {
            return;
        }
        Process process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "stubs/servers/StubServers.java").inheritIO().start();
        // The shutdown hook ends the child process when the test JVM exits. If the port already
        // answered, this JVM started nothing and registers no hook.
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        // Polls every 100 ms for up to 60 s, which leaves time for the source file to be compiled
        // and for the servers to bind.
        long end = System.currentTimeMillis() + 60000;
        while (!listening()) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("stand-in servers did not start");
            }
            Thread.sleep(100);
        }
    }

    private static boolean listening() {
        // Any failure to connect counts as not listening, not just a refused connection.
        try (Socket ignored = new Socket("127.0.0.1", 18444)) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Runs the main looper, half a second of its clock a step, until the condition holds; ten seconds at most. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The condition is checked before each step, so a condition that is already true runs
        // nothing. Each step sleeps 50 ms of real time so background threads can progress, and
        // moves the looper 500 ms forward. Over 200 steps that is about 10 s of real time but up
        // to 100 s of looper time, so repeating posts such as once-a-second updates fire many
        // times while waiting.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i == 200) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
    }

    /** Logs in through LoginActivity; returns the activity, whose next started activity tells the outcome. */
    public static LoginActivity logIn(String name, String password) throws Exception {
        start();
        // Resets the app's static connection flags so that each login starts from a not-connected
        // state, whatever ran before in this JVM.
        Application.isConnected = Application.isConnectAttempted = false;
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.et_username)).setText(name);
        ((EditText) activity.findViewById(R.id.et_password)).setText(password);
        activity.findViewById(R.id.btn_login).performClick();
        // The wait ends when the form either finishes or shows a message, whichever happens first.
        waitFor(() -> activity.isFinishing() || activity.<TextView>findViewById(R.id.tv_message).length() > 0);
        return activity;
    }

    /** Logs in, then plays the host's part for the VPN service: created and bindable before the screen resumes. */
    public static <T extends Activity> T open(String name, String password, Class<T> screen) throws Exception {
        logIn(name, password);
        Application app = (Application) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, OpenVpnService.class);
        // The service is only created here; it is started later in allowVpn with the consent
        // intent. Registering its binder makes Robolectric hand that binder to any bindService
        // call for this component, so a bind from the screen gets the service's real LocalBinder.
        service = Robolectric.buildService(OpenVpnService.class, intent).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, OpenVpnService.class), service.get().onBind(intent));
        return Robolectric.buildActivity(screen).setup().get();
    }

    /** The user allows the VPN, and the host starts the service with the intent GrantPermissionsActivity sent. */
    public static void allowVpn() throws Exception {
        Application app = (Application) RuntimeEnvironment.getApplication();
        Intent[] grant = new Intent[1];
        // A one-element array lets the lambda keep the intent it found. waitFor keeps the looper
        // turning until the screen has started the consent activity.
        waitFor(() -> (grant[0] = nextGrant()) != null);
        GrantPermissionsActivity activity = Robolectric.buildActivity(GrantPermissionsActivity.class, grant[0]).setup().get();
        // Answers the system VPN consent request with RESULT_OK, as if the user had accepted it.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertTrue(activity.isFinishing());
        // binding records a start too: the last start is GrantPermissionsActivity's
        List<Intent> started = shadowOf(app).getAllStartedServices();
        // Delivers that intent with no flags and start ID 1.
        service.withIntent(started.get(started.size() - 1)).startCommand(0, 1);
    }

    /** The GrantPermissionsActivity intent among the activities started since the last look, or null. */
    public static Intent nextGrant() {
        Intent grant = null;
        // Drains the whole queue of started activities and keeps the last matching intent. Later
        // calls therefore see only activities started after this one, and other intents taken from
        // the queue are no longer there for other checks.
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
            if (i.getComponent().getClassName().equals(GrantPermissionsActivity.class.getName())) {
                grant = i;
            }
        }
        return grant;
    }

    public static OpenVpnService service() {
        return service.get();
    }

    public static String status(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_status)).getText().toString();
    }
}
