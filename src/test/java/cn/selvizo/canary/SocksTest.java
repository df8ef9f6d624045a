/*
 * Speaks SOCKS5 to the port that CanaryVpnService handed the engine, after starting the VPN
 * through the screen as a user would. It covers a CONNECT by name to the game host on 8080, which
 * must pass the WebSocket upgrade through to Entry and echo bytes, and a non-upgrade record there,
 * which must be closed. It also covers a CONNECT to a loopback echo server and a UDP ASSOCIATE,
 * which must return each datagram with its SOCKS header.
 */
package cn.selvizo.canary;

import static cn.selvizo.canary.stubs.Launcher.consent;
import static cn.selvizo.canary.stubs.Launcher.installGame;
import static cn.selvizo.canary.stubs.Launcher.tap;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import cn.selvizo.canary.stubs.Entry;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import tunsocks.TunSocks;

/** Jobs 6 to 8: SOCKS5 to the service's LocalSocks, at the port the engine was handed. */
@RunWith(RobolectricTestRunner.class)
public class SocksTest {
    private static final byte[] PING = "ping".getBytes(StandardCharsets.US_ASCII);

    /** Starts the VPN from the screen and opens a SOCKS5 session, method chosen. */
    private static Socket socks() throws Exception {
        installGame();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        tap(screen, "启动");
        consent(screen, true);
        // The port read from the engine is the one CanaryVpnService passed in, so the test reaches
        // the service's own LocalSocks.
        Socket socket = new Socket(InetAddress.getLoopbackAddress(), TunSocks.socksPort());
        // A 10 s read timeout makes a stalled relay fail the test instead of hanging it.
        socket.setSoTimeout(10000);
        // Greeting: version 5, one method offered, method 0 (no authentication); the reply {5, 0}
        // means that method was chosen.
        socket.getOutputStream().write(new byte[]{5, 1, 0});
        byte[] choice = new byte[2];
        new DataInputStream(socket.getInputStream()).readFully(choice);
        assertArrayEquals(new byte[]{5, 0}, choice);
        return socket;
    }

    private static byte[] read(Socket socket, int count) throws Exception {
        byte[] value = new byte[count];
        new DataInputStream(socket.getInputStream()).readFully(value);
        return value;
    }

    private static void connectByName(Socket socket, String host, int port) throws Exception {
        OutputStream out = socket.getOutputStream();
        // CONNECT request: version 5, command 1, reserved 0, address type 3 (domain), a length
        // byte, the name, then the port big-endian, so 8080 is sent as 0x1F, 0x90.
        out.write(new byte[]{5, 1, 0, 3, (byte) host.length()});
        out.write(host.getBytes(StandardCharsets.US_ASCII));
        out.write(new byte[]{(byte) (port >> 8), (byte) port});
        // Reading 10 bytes assumes the reply carries an IPv4 bound address (4 header + 4 address +
        // 2 port); byte 1 is the reply code, 0 for success.
        assertEquals(0, read(socket, 10)[1]);
    }

    @Test
    public void gameWebSocketGoesThroughTheEntry() throws Exception {
        try (Entry entry = new Entry(); Socket socket = socks()) {
            connectByName(socket, "ff.nordcurrent.com", 8080);
            socket.getOutputStream().write(("GET /game HTTP/1.1\r\nHost: ff.nordcurrent.com:8080\r\nUpgrade: websocket\r\n"
                    + "Connection: Upgrade\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            String answer = new String(Handshake.readHeader(socket.getInputStream()), StandardCharsets.US_ASCII);
            // Only the status line is checked; readHeader leaves any bytes after the header on the
            // socket for the echo below.
            assertTrue(answer, answer.startsWith("HTTP/1.1 101"));
            socket.getOutputStream().write(PING);
            assertArrayEquals(PING, read(socket, 4));
        }
    }

    @Test
    public void gameRecordThatIsNotAnUpgradeIsClosed() throws Exception {
        try (Entry entry = new Entry(); Socket socket = socks()) {
            connectByName(socket, "ff.nordcurrent.com", 8080);
            // A GET without an Upgrade header fails the rewrite, so the relay closes the
            // connection and read sees end of stream.
            socket.getOutputStream().write("GET / HTTP/1.1\r\nHost: ff.nordcurrent.com\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            assertEquals(-1, socket.getInputStream().read());
        }
    }

    @Test
    public void directConnectRelaysBothWays() throws Exception {
        try (ServerSocket echo = new ServerSocket(0, 1, InetAddress.getLoopbackAddress()); Socket socket = socks()) {
            new Thread(() -> {
                try (Socket peer = echo.accept()) {
                    Handshake.copy(peer.getInputStream(), peer.getOutputStream());
                } catch (Exception ignored) {
                }
            }).start();
            socket.getOutputStream().write(new byte[]{5, 1, 0, 1, 127, 0, 0, 1, (byte) (echo.getLocalPort() >> 8), (byte) echo.getLocalPort()});
            assertEquals(0, read(socket, 10)[1]);
            socket.getOutputStream().write(PING);
            assertArrayEquals(PING, read(socket, 4));
        }
    }

    @Test
    public void udpAssociateRelaysDatagrams() throws Exception {
        try (DatagramSocket echo = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket silent = new DatagramSocket(0, InetAddress.getLoopbackAddress());
             DatagramSocket game = new DatagramSocket(); Socket socket = socks()) {
            new Thread(() -> {
                try {
                    DatagramPacket packet = new DatagramPacket(new byte[512], 512);
                    echo.receive(packet);
                    echo.send(packet);
                    echo.send(packet);
                } catch (Exception ignored) {
                }
            }).start();
            socket.getOutputStream().write(new byte[]{5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            byte[] reply = read(socket, 10);
            // The reply's bytes 4 to 7 hold the relay's IPv4 address and bytes 8 and 9 its port,
            // big-endian.
            int relay = (reply[8] & 0xff) << 8 | reply[9] & 0xff;
            int port = echo.getLocalPort();
            // SOCKS5 UDP header: two reserved zero bytes, fragment 0, address type 1, the echo
            // server's address and port, then the payload.
            byte[] datagram = {0, 0, 0, 1, 127, 0, 0, 1, (byte) (port >> 8), (byte) port, 'p', 'i', 'n', 'g'};
            byte[] unanswered = datagram.clone();
            unanswered[8] = (byte) (silent.getLocalPort() >> 8);
            unanswered[9] = (byte) silent.getLocalPort();
            InetAddress relayHost = InetAddress.getByAddress(new byte[]{reply[4], reply[5], reply[6], reply[7]});
            // A destination that never answers holds up no other, and every answer comes back.
            game.send(new DatagramPacket(unanswered, unanswered.length, relayHost, relay));
            game.send(new DatagramPacket(datagram, datagram.length, relayHost, relay));
            game.setSoTimeout(2000);
            // The echo server sends the datagram back twice, so two answers are awaited within the
            // 2 s timeout, each wrapped in a header naming the echo server.
            for (int answers = 0; answers < 2; answers++) {
                DatagramPacket answer = new DatagramPacket(new byte[512], 512);
                game.receive(answer);
                assertArrayEquals(datagram, java.util.Arrays.copyOf(answer.getData(), answer.getLength()));
            }
        }
    }
}
