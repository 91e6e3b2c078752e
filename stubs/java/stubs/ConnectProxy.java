/*
 * Stand-in (test and local-run support only): a small HTTP proxy on 127.0.0.1 for the app's proxy
 * jobs (Settings "Test connection" and playback through the saved proxy). CONNECT host:port opens a
 * tunnel to that address, resolved by the JVM (so -Djdk.net.hosts.file applies). Anything else
 * gets 400: every URL the app uses is https.
 * PanelServer.start() starts one on the data file's proxy_preset port (3128 by default).
 */
package stubs;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class ConnectProxy {
    public static final int DEFAULT_PORT = 3128;

    /** Number of tunnels opened so far (tests can check playback went through here). */
    public final AtomicInteger opened = new AtomicInteger();
    private final ServerSocket server;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "stub-proxy");
        t.setDaemon(true);
        return t;
    });

    private ConnectProxy(ServerSocket server) {
        this.server = server;
    }

    /** Throws java.net.BindException when the port is taken. */
    public static ConnectProxy start(int port) throws IOException {
        ServerSocket ss = new ServerSocket();
        ss.setReuseAddress(true);
        try {
            ss.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (IOException e) {
            ss.close();
            throw e;
        }
        ConnectProxy p = new ConnectProxy(ss);
        p.pool.execute(p::acceptLoop);
        return p;
    }

    public int port() {
        return server.getLocalPort();
    }

    public void stop() {
        try { server.close(); } catch (IOException ignored) { }
        pool.shutdownNow();
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                pool.execute(() -> handle(s));
            } catch (IOException e) {
                if (server.isClosed()) return;
            }
        }
    }

    private void handle(Socket client) {
        Socket up = null;
        try {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            // Header lines after the request line are never examined, so no Proxy-Authorization is
            // ever required, whereas a real HTTP proxy may answer 407 until credentials are sent.
            String[] lines = head.split("\r\n");
            String[] req = lines[0].split(" ");
            if (req.length < 3) { reply(out, "400 Bad Request"); return; }
            if ("CONNECT".equalsIgnoreCase(req[0])) {
                int colon = req[1].lastIndexOf(':');
                String host = colon > 0 ? req[1].substring(0, colon) : req[1];
                // A CONNECT target with no colon uses port 443 here. A port that is not a number
                // throws, and the client is closed with no status line, where a real proxy would
                // send an error reply.
                int port = colon > 0 ? Integer.parseInt(req[1].substring(colon + 1)) : 443;
                up = connect(host, port, out);
                if (up == null) return;
                opened.incrementAndGet();
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                out.flush();
            } else {
                reply(out, "400 Bad Request");
                return;
            }
            Socket upstream = up;
            Future<?> toUp = pool.submit(() -> pump(in, upstream));
            pump(upstream.getInputStream(), client);
            try { toUp.get(10, TimeUnit.SECONDS); } catch (Exception ignored) { }
        } catch (Exception ignored) {
        } finally {
            close(up);
            close(client);
        }
    }

    private static Socket connect(String host, int port, OutputStream out) throws IOException {
        Socket s = new Socket();
        try {
            s.connect(new InetSocketAddress(host, port), 8000);
            return s;
        } catch (IOException e) {
            close(s);
            reply(out, "502 Bad Gateway");
            return null;
        }
    }

    /** Copies until end of stream, then half-closes the other side so it sees the end too. */
    private static void pump(InputStream from, Socket to) {
        byte[] buf = new byte[16384];
        try {
            OutputStream o = to.getOutputStream();
            for (int n; (n = from.read(buf)) > 0; ) {
                o.write(buf, 0, n);
                o.flush();
            }
        } catch (IOException ignored) {
        }
        try { to.shutdownOutput(); } catch (IOException ignored) { }
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int state = 0;
        while (state < 4 && b.size() < 32768) {
            int c = in.read();
            if (c < 0) throw new IOException("eof in request head");
            b.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) || (c == '\n' && (state == 1 || state == 3)) ? state + 1 : (c == '\r' ? 1 : 0);
        }
        return b.toString(StandardCharsets.ISO_8859_1);
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        out.flush();
    }

    private static void close(Socket s) {
        if (s != null) try { s.close(); } catch (IOException ignored) { }
    }
}
