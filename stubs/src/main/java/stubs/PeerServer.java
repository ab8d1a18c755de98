package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for a payment server that CommunicationManager links to: plain servers on loopback that
 * answer from what they received. HTTP: a POST is answered 200 with its body. TCP: the bytes read
 * are answered with a two-byte length (high byte first) and the same bytes. TLS: the bytes read
 * are answered as they came, over a TLS server socket whose key comes from the given key store.
 */
public class PeerServer {
    public final int httpPort;
    public final int tcpPort;
    public final int tlsPort;
    private final HttpServer http;
    private final ServerSocket tcp;
    private final ServerSocket tls;

    public PeerServer(KeyStore keyStore, String password) throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 10);
        http.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        httpPort = http.getAddress().getPort();

        tcp = new ServerSocket(0, 10, loopback);
        tcpPort = tcp.getLocalPort();
        serve(tcp, true);

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        tls = context.getServerSocketFactory().createServerSocket(0, 10, loopback);
        tlsPort = tls.getLocalPort();
        serve(tls, false);
    }

    public void stop() throws Exception {
        http.stop(0);
        tcp.close();
        tls.close();
    }

    private static void serve(final ServerSocket server, final boolean lengthPrefix) {
        Thread thread = new Thread(() -> {
            while (!server.isClosed()) {
                try (Socket socket = server.accept()) {
                    byte[] buf = new byte[4096];
                    int n = socket.getInputStream().read(buf);
                    OutputStream out = socket.getOutputStream();
                    if (lengthPrefix) {
                        out.write(new byte[]{(byte) (n >> 8), (byte) n});
                    }
                    out.write(buf, 0, Math.max(n, 0));
                    out.flush();
                    socket.getInputStream().read(); // until the client closes
                } catch (Exception e) {
                    if (!server.isClosed()) {
                        e.printStackTrace();
                    }
                }
            }
        }, "peer-" + server.getLocalPort());
        thread.setDaemon(true);
        thread.start();
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[1024];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
