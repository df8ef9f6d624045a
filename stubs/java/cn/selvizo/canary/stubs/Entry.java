/*
 * Listens for TLS on local port 443, one thread per accepted connection. Only a GET to
 * RouteConfig.firstParty().path that carries a Sec-WebSocket-Key receives the 101 answer and the
 * echo; any other request, an upgrade to another path included, receives the fixed 200 body.
 */
package cn.selvizo.canary.stubs;

import cn.selvizo.canary.Handshake;
import cn.selvizo.canary.RouteConfig;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * Stand-in for the entry gateway.example:443, which can't be had here, and for the game's server
 * behind it: a WebSocket upgrade to RouteConfig's path gets 101 and then its bytes echoed back;
 * any other GET gets 200. Its certificate is the keystore that the build makes in target/.
 */
public final class Entry implements AutoCloseable {
    private static final Pattern KEY = Pattern.compile("(?im)^Sec-WebSocket-Key:\\s*(\\S+)");
    private final ServerSocket server;

    public Entry() throws IOException {
        server = SSLServerSocketFactory.getDefault().createServerSocket(443);
        Thread accepting = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket socket = server.accept();
                    new Thread(() -> serve(socket), "entry").start();
                } catch (IOException ignored) {
                }
            }
        }, "entry-accept");
        accepting.setDaemon(true);
        accepting.start();
    }

    private static void serve(Socket socket) {
        try (socket) {
            String header = new String(Handshake.readHeader(socket.getInputStream()), StandardCharsets.ISO_8859_1);
            OutputStream out = socket.getOutputStream();
            Matcher key = KEY.matcher(header);
            if (header.startsWith("GET " + RouteConfig.firstParty().path + " ") && key.find()) {
                byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                        (key.group(1) + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.ISO_8859_1));
                out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
                        + "Sec-WebSocket-Accept: " + Base64.getEncoder().encodeToString(digest) + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                Handshake.copy(socket.getInputStream(), out);
            } else {
                out.write("HTTP/1.1 200 OK\r\nContent-Length: 2\r\nConnection: close\r\n\r\nok".getBytes(StandardCharsets.ISO_8859_1));
            }
        } catch (Exception ignored) {
        }
    }

    @Override
    public void close() throws IOException {
        server.close();
    }
}
