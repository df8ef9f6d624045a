/*
 * Runs a local SOCKS5 proxy for an Android VpnService, handing each accepted client to serve on a
 * bounded pool. serve parses the SOCKS5 greeting and request, then takes one of three paths. UDP
 * associations go through udp. Routes RoutePolicy marks CANARY_TLS read the client's first
 * handshake record, rewrite it with the RouteConfig, send it over TLS to the configured entry
 * host, and verify the reply before piping. Other allowed routes connect directly through a
 * protected socket bound to the given Network. Open sockets sit in one shared set and the volatile
 * running flag, so close can stop every loop and connection.
 */
package cn.selvizo.canary;

import android.net.Network;
import android.net.VpnService;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSocket;

/**
 * Must be closed to stop the accept thread, sockets and both pools; the constructor starts serving
 * at once.
 */
public final class LocalSocks implements AutoCloseable {
    private final VpnService vpn;
    private final Network network;
    /**
     * Passed to RoutePolicy.route for both TCP requests and each UDP datagram.
     */
    private final Set<InetAddress> targets;
    private final RouteConfig route;
    private final Consumer<String> status;
    private final ServerSocket listener;
    /**
     * Volatile so the accept, relay and serve threads see close promptly and skip reporting errors
     * that closing itself causes.
     */
    private volatile boolean running = true;
    /**
     * Concurrent set of client and upstream TCP sockets still open; close walks it to unblock
     * every copy and read.
     */
    private final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    /**
     * A SynchronousQueue holds no tasks, so work beyond 64 busy threads is rejected instead of
     * queued; idle threads end after 30 s.
     */
    private final ExecutorService pool = new ThreadPoolExecutor(0, 64, 30L, TimeUnit.SECONDS, new SynchronousQueue<>());
    // Datagrams waiting for answers get their own threads, so they never crowd out the connections.
    private final ExecutorService datagrams = new ThreadPoolExecutor(0, 64, 30L, TimeUnit.SECONDS, new SynchronousQueue<>());
    /**
     * One permit per client being served, taken in the accept loop and given back in serve's
     * finally block, so at most 16 clients run together.
     */
    private final Semaphore capacity = new Semaphore(16);

    /**
     * Uses RouteConfig.firstParty() and port 0, so the system picks a free port that port()
     * reports.
     */
    public LocalSocks(VpnService vpn, Network network, Set<InetAddress> targets, Consumer<String> status) throws IOException {
        this(vpn, network, targets, RouteConfig.firstParty(), status, 0);
    }

    public LocalSocks(VpnService vpn, Network network, Set<InetAddress> targets, RouteConfig route, Consumer<String> status) throws IOException {
        this(vpn, network, targets, route, status, 0);
    }

    /**
     * The listener is bound before the accept thread starts, so port() is valid as soon as this
     * returns.
     */
    public LocalSocks(VpnService vpn, Network network, Set<InetAddress> targets, RouteConfig route, Consumer<String> status, int port) throws IOException {
        this.vpn = vpn;
        this.network = network;
        this.targets = targets;
        this.route = route;
        this.status = status;
        listener = new ServerSocket(port, 16, InetAddress.getByName(""));
        new Thread(() -> {
            while (running) {
                try {
                    Socket accepted = listener.accept();
                    // When all 16 permits are taken the new client is closed at once rather than
                    // left waiting.
                    if (!capacity.tryAcquire()) {
                        accepted.close();
                        continue;
                    }
                    sockets.add(accepted);
                    pool.execute(() -> serve(accepted));
                } catch (Exception e) {
                    // An accept failure while running is reported and the loop keeps accepting;
                    // after close the failure is expected and stays silent.
                    if (running) status.accept("本地转发失败；请停止后重连");
                }
            }
        }, "canary-socks").start();
    }

    /**
     * Needed by callers that passed port 0.
     */
    public int port() {
        return listener.getLocalPort();
    }

    /**
     * readFully throws EOFException if the stream ends early, which callers treat as a malformed
     * request.
     */
    private static byte[] bytes(DataInputStream in, int count) throws IOException {
        byte[] value = new byte[count];
        in.readFully(value);
        return value;
    }

    /**
     * The socket is bound, protected so it bypasses the VPN's own tunnel, bound to the chosen
     * network, then connected with a 7 s timeout, in that order. It joins the tracked set only
     * after connecting; any failure closes it here and rethrows.
     */
    private Socket connect(InetAddress address, int port) throws IOException {
        Socket socket = new Socket();
        try {
            socket.bind(new InetSocketAddress(0));
            if (!vpn.protect(socket)) throw new IOException("VPN_PROTECT_FAILED");
            try {
                network.bindSocket(socket);
            } catch (Exception e) {
                throw new IOException("VPN_NETWORK_BIND_FAILED", e);
            }
            socket.connect(new InetSocketAddress(address, port), 7000);
            sockets.add(socket);
            return socket;
        } catch (IOException error) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
            throw error;
        }
    }

    /**
     * Resolves the entry host on the chosen network and keeps only public answers, dropping
     * loopback, link-local and site-local ones. It then tries the kept addresses in order, up to
     * route.maxAttempts of them, all within route.maxTotalMs.
     */
    private SSLSocket connectEntry() throws IOException {
        InetAddress[] resolved = network.getAllByName(route.host);
        if (resolved.length == 0) throw new IOException("ENTRY_DNS_EMPTY");
        List<InetAddress> accepted = new ArrayList<>();
        for (InetAddress address : resolved) {
            if (!address.isLoopbackAddress() && !address.isLinkLocalAddress() && !address.isSiteLocalAddress()) {
                accepted.add(address);
            }
        }
        if (accepted.isEmpty()) throw new IOException("ENTRY_DNS_REJECTED");
        int limit = Math.min(route.maxAttempts, accepted.size());
        long deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(route.maxTotalMs);
        IOException lastFailure = null;
        for (int index = 0; index < limit; index++) {
            Socket tcp = null;
            SSLSocket tls = null;
            try {
                long remaining = deadline - System.nanoTime();
                // Once the overall deadline has passed no further address is tried.
                if (remaining <= 0) break;
                // With connectTimeoutMs 5000, 2500 ms left gives 2500 ms, and 300 ms left gives
                // 1000 ms, so the floor lets the last attempt run past the deadline.
                int timeout = (int) Math.max(1000, Math.min(route.connectTimeoutMs, TimeUnit.NANOSECONDS.toMillis(remaining)));
                status.accept("" + (index + 1) + "/" + limit + "");
                tcp = new Socket();
                tcp.bind(new InetSocketAddress(0));
                if (!vpn.protect(tcp)) throw new IOException("VPN_PROTECT_FAILED");
                try {
                    network.bindSocket(tcp);
                } catch (Exception e) {
                    throw new IOException("VPN_NETWORK_BIND_FAILED", e);
                }
                tcp.connect(new InetSocketAddress(accepted.get(index), route.port), timeout);
                // The TLS handshake gets the same budget, capped at 10 s.
                tls = Tls.connect(tcp, Math.min(timeout, 10000));
                // A close that happened during connecting discards the finished connection instead
                // of returning it.
                if (!running) {
                    tls.close();
                    throw new IOException("STOPPED");
                }
                status.accept("TLS 已建立，正在准备游戏会话");
                return tls;
            } catch (IOException error) {
                lastFailure = error;
                if (tls != null) {
                    try {
                        tls.close();
                    } catch (Exception ignored) {
                    }
                }
                // The raw TCP socket is closed here only when no TLS socket was produced.
                if (tcp != null && tls == null) {
                    try {
                        tcp.close();
                    } catch (Exception ignored) {
                    }
                }
            }
        }
        // The cause is the last attempt's failure, or null when no attempt began.
        throw new IOException("ENTRY_CONNECT_EXHAUSTED", lastFailure);
    }

    private void udp(Socket control, DataInputStream in, OutputStream out) throws IOException {
        DatagramSocket relay = new DatagramSocket(new InetSocketAddress("", 0));
        Future<?> loop = null;
        try {
            int relayPort = relay.getLocalPort();
            out.write(new byte[]{5, 0, 0, 1, 127, 0, 0, 1, (byte) (relayPort >> 8), (byte) relayPort});
            // The control connection may stay idle for the whole association, so the 10 s
            // handshake timeout is cleared.
            control.setSoTimeout(0);
            loop = pool.submit(() -> {
                // 65507 bytes is the largest UDP payload over IPv4.
                byte[] request = new byte[65507];
                while (running && !relay.isClosed()) {
                    try {
                        DatagramPacket packet = new DatagramPacket(request, request.length);
                        relay.receive(packet);
                        DataInputStream datagram = new DataInputStream(new ByteArrayInputStream(packet.getData(), 0, packet.getLength()));
                        // The SOCKS5 UDP header starts with two reserved zero bytes and a fragment
                        // number; fragmented datagrams are dropped.
                        if (datagram.readUnsignedShort() != 0 || datagram.readUnsignedByte() != 0) continue;
                        // Only IPv4 (1) and IPv6 (4) destinations are relayed; domain-name
                        // datagrams (3) are dropped.
                        int atyp = datagram.readUnsignedByte(), length = atyp == 1 ? 4 : atyp == 4 ? 16 : -1;
                        if (length < 0) continue;
                        byte[] rawAddress = bytes(datagram, length);
                        InetAddress address = InetAddress.getByAddress(rawAddress);
                        int port = datagram.readUnsignedShort();
                        // Denied destinations are dropped silently; every other route, CANARY_TLS
                        // included, is sent directly.
                        if (RoutePolicy.route(targets, address, address.getHostAddress(), port) == RoutePolicy.Route.DENY) continue;
                        // For a ByteArrayInputStream, available() is exactly the bytes left, which
                        // are the payload.
                        byte[] payload = new byte[datagram.available()];
                        datagram.readFully(payload);
                        // Each datagram waits for its answers on its own thread, so a slow or silent
                        // destination holds up no other; answers are relayed until 3 s pass without one.
                        datagrams.execute(() -> {
                            try (DatagramSocket upstream = new DatagramSocket()) {
                                if (!vpn.protect(upstream)) return;
                                network.bindSocket(upstream);
                                upstream.connect(address, port);
                                upstream.setSoTimeout(3000);
                                upstream.send(new DatagramPacket(payload, payload.length));
                                // The loop ends when a 3 s receive timeout throws or the relay has
                                // been closed.
                                while (!relay.isClosed()) {
                                    DatagramPacket reply = new DatagramPacket(new byte[65000], 65000);
                                    upstream.receive(reply);
                                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                                    // Each answer is wrapped in the same header form as the
                                    // request, with the original destination address and port, so
                                    // the client can tell which destination it came from.
                                    buffer.write(new byte[]{0, 0, 0, (byte) atyp});
                                    buffer.write(rawAddress);
                                    buffer.write(new byte[]{(byte) (port >> 8), (byte) port});
                                    buffer.write(reply.getData(), 0, reply.getLength());
                                    byte[] response = buffer.toByteArray();
                                    // Answers go back to wherever the client's datagram came from.
                                    relay.send(new DatagramPacket(response, response.length, packet.getSocketAddress()));
                                }
                            } catch (Exception ignored) {
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            });
            // Blocks until the client closes the control connection or it fails; the finally block
            // then closes the relay, which ends the receive loop and the answer loops.
            while (in.read() != -1) {
            }
        } finally {
            relay.close();
            if (loop != null) loop.cancel(true);
        }
    }

    /**
     * Runs on a pool thread for one client.
     */
    private void serve(Socket client) {
        Socket upstream = null;
        RoutePolicy.Route selected = null;
        try {
            // The 10 s timeout covers the greeting and request only and is cleared before piping.
            client.setSoTimeout(10000);
            DataInputStream in = new DataInputStream(client.getInputStream());
            OutputStream out = client.getOutputStream();
            if (in.readUnsignedByte() != 5) throw new IOException();
            int methods = in.readUnsignedByte();
            // One to eight offered methods are accepted, and the client must offer
            // no-authentication (0).
            if (methods < 1 || methods > 8) throw new IOException();
            byte[] offered = bytes(in, methods);
            boolean noAuth = false;
            for (byte method : offered) noAuth |= method == 0;
            if (!noAuth) throw new IOException();
            out.write(new byte[]{5, 0});
            if (in.readUnsignedByte() != 5) throw new IOException();
            int command = in.readUnsignedByte();
            // Reserved byte of the request, ignored.
            in.readUnsignedByte();
            int type = in.readUnsignedByte();
            InetAddress destination;
            String host;
            if (type == 1) {
                destination = InetAddress.getByAddress(bytes(in, 4));
                host = destination.getHostAddress();
            } else if (type == 4) {
                destination = InetAddress.getByAddress(bytes(in, 16));
                host = destination.getHostAddress();
            } else if (type == 3) {
                int length = in.readUnsignedByte();
                // An unsigned byte is at most 255, so in practice only a zero length is rejected
                // here.
                if (length < 1 || length > 255) throw new IOException("DOMAIN_LENGTH_INVALID");
                host = new String(bytes(in, length), StandardCharsets.US_ASCII);
                InetAddress[] resolved = network.getAllByName(host);
                if (resolved.length == 0) throw new IOException("DOMAIN_DNS_EMPTY");
                // Only the first resolved address is used; the name itself is kept in host for
                // RoutePolicy.
                destination = resolved[0];
            } else throw new IOException("ADDRESS_TYPE_REJECTED");
            int port = in.readUnsignedShort();
            // UDP ASSOCIATE ignores the requested address and port; policy is applied to each
            // datagram instead, and selected stays null, so its failures are never reported.
            if (command == 3) {
                udp(client, in, out);
                return;
            }
            selected = RoutePolicy.route(targets, destination, host, port);
            // Apart from UDP, only CONNECT (1) is served; BIND (2) is rejected.
            if (command != 1 || selected == RoutePolicy.Route.DENY) throw new IOException("DESTINATION_REJECTED");
            Socket remote;
            if (selected == RoutePolicy.Route.CANARY_TLS) {
                // Success with a zero address is sent before the entry connection exists so the
                // client goes on to send its handshake; any later failure reaches the client only
                // as a closed connection.
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
                byte[] clientRecord = Handshake.readHeader(in);
                byte[] rewritten = Handshake.rewrite(clientRecord, route);
                remote = connectEntry();
                if (!running) {
                    remote.close();
                    throw new IOException("STOPPED");
                }
                upstream = remote;
                sockets.add(remote);
                remote.getOutputStream().write(rewritten);
                // The entry gets 15 s to send its first record, which must pass Handshake.verify
                // before it is forwarded to the client.
                remote.setSoTimeout(15000);
                byte[] serverRecord = Handshake.readHeader(remote.getInputStream());
                Handshake.verify(clientRecord, serverRecord);
                remote.setSoTimeout(0);
                out.write(serverRecord);
                status.accept("");
            } else {
                // Direct path: the reply is sent only after connecting, and a failed connect
                // closes the client with no SOCKS error reply.
                remote = connect(destination, port);
                upstream = remote;
                out.write(new byte[]{5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            }
            client.setSoTimeout(0);
            remote.setSoTimeout(0);
            // Client-to-remote runs on a pool thread while this thread copies remote-to-client.
            // Ending normally half-closes the remote output, and an error closes the remote, which
            // also ends the copy here.
            Future<?> transfer = pool.submit(() -> {
                try {
                    Handshake.copy(client.getInputStream(), remote.getOutputStream());
                    remote.shutdownOutput();
                } catch (Exception ignored) {
                    try {
                        remote.close();
                    } catch (Exception ignored2) {
                    }
                }
            });
            Handshake.copy(remote.getInputStream(), client.getOutputStream());
            client.shutdownOutput();
            transfer.cancel(true);
        } catch (SSLException failure) {
            if (running && selected == RoutePolicy.Route.CANARY_TLS) {
                reportFailure("", failure);
            }
        } catch (IOException failure) {
            if (running && selected == RoutePolicy.Route.CANARY_TLS) {
                reportFailure(failureStatus(failure), failure);
            }
        } catch (Exception failure) {
            if (running && selected == RoutePolicy.Route.CANARY_TLS) {
                reportFailure("本地转发失败", failure);
            }
        } finally {
            // Both sockets are closed and dropped from the set, closed leftovers are pruned, and
            // the permit is always released.
            try {
                client.close();
            } catch (Exception ignored) {
            }
            if (upstream != null) {
                sockets.remove(upstream);
                try {
                    upstream.close();
                } catch (Exception ignored) {
                }
            }
            sockets.remove(client);
            sockets.removeIf(Socket::isClosed);
            capacity.release();
        }
    }

    /**
     * Maps a failure to a status line by message substring and type, first match wins. For
     * example, ENTRY_CONNECT_EXHAUSTED matches before the timeout check even when its cause was a
     * timeout. ConnectException is tested before SocketException, which it extends.
     */
    private String failureStatus(IOException failure) {
        String text = failure.getMessage();
        if (text != null && text.contains("GAME_HANDSHAKE")) return "";
        if (text != null && text.contains("ENTRY_HANDSHAKE")) return "";
        if (text != null && text.contains("ENTRY_CONNECT")) return "";
        if (text != null && text.contains("ENTRY_DNS")) return "";
        if (failure instanceof SocketTimeoutException || text != null && text.toLowerCase(Locale.ROOT).contains("timed out")) return "服务入口响应超时";
        if (failure instanceof EOFException) return "服务入口握手未完成";
        if (text != null && text.contains("DOMAIN")) return "";
        if (text != null && text.contains("DESTINATION")) return "";
        if (text != null && text.contains("VPN_PROTECT")) return "";
        if (failure instanceof ConnectException) return "本地直连失败";
        if (failure instanceof SocketException) return "本地连接被关闭";
        return "本地转发失败";
    }

    /**
     * Logs the exception's simple class name and message, cut to 120 characters, to stderr, then
     * passes the status on.
     */
    private void reportFailure(String status, Exception error) {
        String detail = error.getClass().getSimpleName() + ":" + (error.getMessage() == null ? "" : error.getMessage());
        detail = detail.replaceAll("", "_");
        if (detail.length() > 120) detail = detail.substring(0, 120);
        System.err.println("AirCanaryConnection 转发异常:" + detail);
        this.status.accept(status);
    }

    /**
     * running is cleared first so failures caused by closing go unreported. Closing the listener
     * ends the accept loop, and closing the tracked sockets unblocks copies and control reads,
     * which in turn close UDP relays. The pools are then interrupted.
     */
    @Override
    public void close() {
        running = false;
        try {
            listener.close();
        } catch (Exception ignored) {
        }
        for (Socket socket : sockets) {
            try {
                socket.close();
            } catch (Exception ignored) {
            }
        }
        pool.shutdownNow();
        datagrams.shutdownNow();
    }
}
