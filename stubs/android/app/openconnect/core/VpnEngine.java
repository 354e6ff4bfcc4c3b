/*
 * Stand-in for OpenConnect's native library and the device's tun interface, which can't run here:
 * logs in to the gateway over a plain TCP line protocol and keeps the link going with pings,
 * counting the bytes sent and received.
 */
package app.openconnect.core;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class VpnEngine implements Runnable {

    public static final int AUTHENTICATING = 3, CONNECTING = 4, CONNECTED = 5, DISCONNECTED = 6;

    public interface Listener {
        void onStateChanged(int state);
    }

    private final String host, user, password;
    private final int port;
    private final Listener listener;
    private final Socket socket = new Socket();
    private volatile boolean stopped;
    public volatile long rxBytes, txBytes;

    public VpnEngine(String host, int port, String user, String password, Listener listener) {
        this.host = host;
        this.port = port;
        this.user = user;
        this.password = password;
        this.listener = listener;
    }

    @Override
    public void run() {
        try {
            socket.connect(new InetSocketAddress(host, port), 10000);
            socket.setSoTimeout(10000);
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            OutputStream out = socket.getOutputStream();
            report(AUTHENTICATING);
            send(out, "AUTH " + URLEncoder.encode(user, "UTF-8") + " " + URLEncoder.encode(password, "UTF-8"));
            if (!"OK".equals(receive(in))) {
                return;
            }
            report(CONNECTING);
            for (int n = 1; ; n++) {
                send(out, "PING " + n);
                if (receive(in) == null) {
                    return;
                }
                if (n == 1) {
                    report(CONNECTED);
                }
                Thread.sleep(500);
            }
        } catch (IOException | InterruptedException e) {
            // gateway unreachable, or the link was closed
        } finally {
            stop();
        }
    }

    public void stop() {
        synchronized (this) {
            report(DISCONNECTED);
            stopped = true;
        }
        try {
            socket.close();
        } catch (IOException e) {
            // already closed
        }
    }

    private synchronized void report(int state) {
        if (!stopped) {
            listener.onStateChanged(state);
        }
    }

    private void send(OutputStream out, String line) throws IOException {
        byte[] bytes = (line + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(bytes);
        out.flush();
        txBytes += bytes.length;
    }

    private String receive(BufferedReader in) throws IOException {
        String line = in.readLine();
        if (line != null) {
            rxBytes += line.getBytes(StandardCharsets.UTF_8).length + 1;
        }
        return line;
    }
}
