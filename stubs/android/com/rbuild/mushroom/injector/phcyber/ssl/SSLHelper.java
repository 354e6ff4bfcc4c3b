/*
 * Stand-in for the SSL-tunnel library com.rbuild.mushroom.injector.phcyber.ssl, which no registry
 * serves: listens on 127.0.0.1:localPort and carries each connection over TLS to host:port.
 */
package com.rbuild.mushroom.injector.phcyber.ssl;

import android.content.Context;

import java.io.Closeable;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.net.ssl.SNIHostName;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class SSLHelper {

    private static final List<Closeable> open = new ArrayList<>();

    public static void runSSL(Context context, int localPort, String host, int port, String sni) throws Exception {
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, new TrustManager[]{new X509TrustManager() {
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        }}, null);
        ServerSocket listener = keep(new ServerSocket(localPort, 50, InetAddress.getByName("127.0.0.1")));
        start(() -> {
            try {
                while (true) {
                    Socket local = keep(listener.accept());
                    start(() -> tunnel(ssl, local, host, port, sni));
                }
            } catch (Exception listenerClosed) {
            }
        });
    }

    public static synchronized void stop() {
        for (Closeable c : open) {
            close(c);
        }
        open.clear();
    }

    private static void tunnel(SSLContext ssl, Socket local, String host, int port, String sni) {
        try {
            SSLSocket remote = keep((SSLSocket) ssl.getSocketFactory().createSocket(host, port));
            if (!sni.isEmpty()) {
                SSLParameters params = remote.getSSLParameters();
                params.setServerNames(Collections.singletonList(new SNIHostName(sni)));
                remote.setSSLParameters(params);
            }
            remote.startHandshake();
            start(() -> pipe(remote, local));
            pipe(local, remote);
        } catch (Exception e) {
            close(local);
        }
    }

    private static void pipe(Socket from, Socket to) {
        try {
            from.getInputStream().transferTo(to.getOutputStream());
        } catch (Exception sideClosed) {
        }
        close(from);
        close(to);
    }

    private static synchronized <T extends Closeable> T keep(T c) {
        open.add(c);
        return c;
    }

    private static void close(Closeable c) {
        try {
            c.close();
        } catch (Exception alreadyClosed) {
        }
    }

    private static void start(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }
}
