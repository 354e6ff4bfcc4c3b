/*
 * Runs the VPN tunnel as a started service. onStartCommand checks the profile UUID, parses the
 * stored host:port and starts a VpnEngine on a new thread. The engine reports progress through
 * onStateChanged, which records the state and the connect time. Bound clients reach the service
 * through LocalBinder to poll the state and byte counters, and the static helpers format those
 * values for display.
 */
package com.tornetia.service;

import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.IBinder;

import app.openconnect.core.ProfileManager;
import app.openconnect.core.VpnEngine;

import com.utils.UserDefaults;

import java.util.Date;
import java.util.Locale;

public class OpenVpnService extends VpnService implements VpnEngine.Listener {

    public Date startTime;
    /**
     * volatile so that a state written on another thread, such as the engine's, is seen by callers
     * of getConnectionState.
     */
    private volatile int state = VpnEngine.DISCONNECTED;
    private VpnEngine engine;
    private final IBinder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public OpenVpnService getService() {
            return OpenVpnService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding with VpnService.SERVICE_INTERFACE goes to the platform's implementation; all
        // other bindings get the in-process binder.
        if (SERVICE_INTERFACE.equals(intent.getAction())) {
            return super.onBind(intent);
        }
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ProfileManager.get(intent.getStringExtra(getPackageName() + ".UUID")) == null) {
            stopVPN();
            return START_NOT_STICKY;
        }
        // Any running engine is stopped first, so a repeated start never leaves two engines
        // running.
        if (engine != null) {
            engine.stop();
        }
        UserDefaults defaults = new UserDefaults(this);
        String server = defaults.getAnyConnectServer();
        int colon = server.lastIndexOf(':');
        String host = colon < 0 ? server : server.substring(0, colon);
        int port = colon < 0 ? 443 : Integer.parseInt(server.substring(colon + 1));
        // Set before the thread starts, so any state the engine reports afterwards overwrites this
        // value instead of being overwritten by it.
        state = 1;
        engine = new VpnEngine(host, port, defaults.getUserName(), defaults.getPassword(), this);
        new Thread(engine).start();
        return START_NOT_STICKY;
    }

    @Override
    public void onStateChanged(int newState) {
        if (newState == VpnEngine.CONNECTED) {
            startTime = new Date(System.currentTimeMillis());
        }
        state = newState;
    }

    public int getConnectionState() {
        return state;
    }

    public long getRxBytes() {
        // Reports 0 once stopVPN has cleared engine, even if traffic flowed earlier.
        return engine == null ? 0 : engine.rxBytes;
    }

    public long getTxBytes() {
        return engine == null ? 0 : engine.txBytes;
    }

    public void stopVPN() {
        if (engine != null) {
            engine.stop();
            engine = null;
        }
        state = VpnEngine.DISCONNECTED;
        stopSelf();
    }

    public static String formatElapsedTime(long startMillis) {
        long seconds = (System.currentTimeMillis() - startMillis) / 1000;
        // Hours are not wrapped: 3725 seconds gives "1:02:05" and 360000 seconds gives
        // "100:00:00".
        return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }

    public static String humanReadableByteCount(long bytes, boolean perSecond) {
        String suffix = perSecond ? "/s" : "";
        // Values under 1024 are printed as whole bytes, for example "512 B" or "512 B/s"; a
        // negative count also takes this branch.
        if (bytes < 1024) {
            return bytes + " B" + suffix;
        }
        double value = bytes;
        int unit = -1;
        // Starting from -1, each division by 1024 moves one step along "KMGTPE": 1536 becomes 1.5
        // at index 0, giving "1.5 KB". unit stops at 5, the last letter.
        while (value >= 1024 && unit < 5) {
            value /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %cB%s", value, "KMGTPE".charAt(unit), suffix);
    }
}
