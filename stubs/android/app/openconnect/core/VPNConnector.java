/*
 * Stand-in for OpenConnect's app.openconnect.core.VPNConnector: binds to the app's VPN service
 * and reports its state and traffic about once a second on the main thread.
 */
package app.openconnect.core;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.tornetia.service.OpenVpnService;

public abstract class VPNConnector {

    public static class DeviceStats {
        public long rxBytes, txBytes;
    }

    public OpenVpnService service;
    public DeviceStats newStats = new DeviceStats();
    public DeviceStats deltaStats = new DeviceStats();
    public boolean statsValid;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean sampled;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            if (binder instanceof OpenVpnService.LocalBinder) {
                service = ((OpenVpnService.LocalBinder) binder).getService();
                update.run();
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            handler.removeCallbacks(update);
            service = null;
        }
    };

    private final Runnable update = new Runnable() {
        @Override
        public void run() {
            sample();
            onUpdate(service);
            handler.postDelayed(this, 1000);
        }
    };

    public VPNConnector(Context context, boolean activityContext) {
        this.context = context;
        context.bindService(new Intent(context, OpenVpnService.class), connection, Context.BIND_AUTO_CREATE);
    }

    public abstract void onUpdate(OpenVpnService service);

    private void sample() {
        if (service.getConnectionState() != VpnEngine.CONNECTED) {
            sampled = statsValid = false;
            return;
        }
        DeviceStats stats = new DeviceStats();
        stats.rxBytes = service.getRxBytes();
        stats.txBytes = service.getTxBytes();
        if (sampled) {
            deltaStats = new DeviceStats();
            deltaStats.rxBytes = stats.rxBytes - newStats.rxBytes;
            deltaStats.txBytes = stats.txBytes - newStats.txBytes;
        }
        statsValid = sampled;
        sampled = true;
        newStats = stats;
    }

    public void stopActiveDialog() {
    }

    public void unbind() {
        handler.removeCallbacks(update);
        context.unbindService(connection);
        service = null;
    }
}
