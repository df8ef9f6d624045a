/*
 * Pins the checks on which the SOCKS and VPN paths rest. RouteConfig.of must refuse any host, path
 * or port but the entry's, and any out-of-range fourth or fifth argument. RoutePolicy.route must
 * tunnel only port 8080 traffic to the game's own domains or addresses. Handshake.verify must
 * reject a wrong status or accept value.
 */
package cn.selvizo.canary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.util.Set;

import org.junit.Test;

/** Job 9: the rules that jobs 6 to 8 rest on. */
public class RulesTest {
    private static final String PATH = "/air-canary-20260919/android/ws";

    @Test
    public void routeConfigRefusesAnythingButTheEntry() {
        // Eight and 15000 are accepted, and the test fixes the derived maxTotalMs at 20000 for
        // them.
        assertEquals(20000, RouteConfig.of("gateway.example", PATH, 443, 8, 15000).maxTotalMs);
        assertThrows(IllegalArgumentException.class, () -> RouteConfig.of("evil.example", PATH, 443, 3, 7000));
        assertThrows(IllegalArgumentException.class, () -> RouteConfig.of("gateway.example", "/ws", 443, 3, 7000));
        assertThrows(IllegalArgumentException.class, () -> RouteConfig.of("gateway.example", PATH, 8443, 3, 7000));
        // The fourth argument is bounded: 0 and 9 are refused, while 8 passed above.
        assertThrows(IllegalArgumentException.class, () -> RouteConfig.of("gateway.example", PATH, 443, 0, 7000));
        assertThrows(IllegalArgumentException.class, () -> RouteConfig.of("gateway.example", PATH, 443, 9, 7000));
        // The fifth argument is bounded too: 999 and 15001 are refused, while 15000 passed above.
        assertThrows(IllegalArgumentException.class, () -> RouteConfig.of("gateway.example", PATH, 443, 3, 999));
        assertThrows(IllegalArgumentException.class, () -> RouteConfig.of("gateway.example", PATH, 443, 3, 15001));
    }

    @Test
    public void routePolicyTunnelsOnlyFirstPartyOn8080() throws Exception {
        InetAddress resolved = InetAddress.getByName("203.0.113.7");
        InetAddress mapped = InetAddress.getByName("198.18.0.9");
        InetAddress other = InetAddress.getByName("198.18.1.9");
        Set<InetAddress> targets = Set.of(resolved);
        assertEquals(RoutePolicy.Route.CANARY_TLS, RoutePolicy.route(targets, other, "ff.nordcurrent.com", 8080));
        // Subdomains match regardless of case and of a trailing dot, but a name that merely ends
        // in the same letters does not.
        assertEquals(RoutePolicy.Route.CANARY_TLS, RoutePolicy.route(targets, other, "cdn.NordCurrent.com.", 8080));
        assertEquals(RoutePolicy.Route.DIRECT, RoutePolicy.route(targets, other, "evilnordcurrent.com", 8080));
        // The right name on any port but 8080 goes direct.
        assertEquals(RoutePolicy.Route.DIRECT, RoutePolicy.route(targets, other, "ff.nordcurrent.com", 443));
        // A name that is a literal address counts when that address is among the resolved targets.
        assertEquals(RoutePolicy.Route.CANARY_TLS, RoutePolicy.route(targets, resolved, "203.0.113.7", 8080));
        assertEquals(RoutePolicy.Route.CANARY_TLS, RoutePolicy.route(targets, mapped, 8080));
        assertEquals(RoutePolicy.Route.DIRECT, RoutePolicy.route(targets, other, 8080));
        assertEquals(RoutePolicy.Route.DIRECT, RoutePolicy.route(targets, mapped, 443));
    }

    @Test
    public void verifyRefusesAWrongAcceptOrStatus() throws Exception {
        // The key and accept value are the sample pair from RFC 6455, so the first verify must
        // pass.
        byte[] client = "GET / HTTP/1.1\r\nSec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\n\r\n".getBytes(StandardCharsets.US_ASCII);
        String accept = "Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n\r\n";
        Handshake.verify(client, ("HTTP/1.1 101 Switching Protocols\r\n" + accept).getBytes(StandardCharsets.US_ASCII));
        // A correct accept value does not rescue a status other than 101.
        assertThrows(java.io.IOException.class, () -> Handshake.verify(client,
                ("HTTP/1.1 200 OK\r\n" + accept).getBytes(StandardCharsets.US_ASCII)));
        assertThrows(java.io.IOException.class, () -> Handshake.verify(client,
                "HTTP/1.1 101 Switching Protocols\r\nSec-WebSocket-Accept: AAAA\r\n\r\n".getBytes(StandardCharsets.US_ASCII)));
    }
}
