/*
 * Classifies a destination as going through the canary TLS tunnel or staying direct. Only port
 * 8080 is tunnelled, and only when the address is among the caller's resolved addresses or in the
 * mapped DNS block; the host-aware overload also accepts a first-party host name. All methods are
 * static and stateless.
 */
package cn.selvizo.canary;

import java.net.InetAddress;
import java.util.Locale;
import java.util.Set;

/**
 * Decides whether a destination goes through the canary tunnel or stays direct.
 */
public final class RoutePolicy {
    public enum Route { CANARY_TLS, DIRECT, DENY }

    // Package of the official game.
    public static String allowedPackage() { return "com.nordcurrent.flyingfever"; }

    /** True for IPv4 addresses in 198.18.0.0/24, the range of mapped DNS answers. */
    public static boolean isMappedDnsAddress(InetAddress address) {
        // Masking with 0xff turns signed bytes into 0–255, so 198, stored as -58, compares equal.
        // IPv6 addresses fail the length check.
        byte[] b = address == null ? null : address.getAddress();
        return b != null && b.length == 4
                && (b[0] & 0xff) == 198 && (b[1] & 0xff) == 18 && (b[2] & 0xff) == 0;
    }

    public static Route route(Set<InetAddress> resolved, InetAddress destination, int port) {
        return port == 8080 && (resolved.contains(destination) || isMappedDnsAddress(destination))
                ? Route.CANARY_TLS : Route.DIRECT;
    }

    public static boolean isFirstPartyHost(String host) {
        String h = host == null ? "" : host.trim().toLowerCase(Locale.ROOT);
        // A trailing root dot is dropped, so "a.example." matches like "a.example".
        if (h.endsWith(".")) h = h.substring(0, h.length() - 1);
        return "ff.nordcurrent.com".equals(h) || h.endsWith(".nordcurrent.com");
    }

    public static Route route(Set<InetAddress> resolved, InetAddress destination, String host, int port) {
        boolean firstParty = isFirstPartyHost(host) || resolved.contains(destination)
                || isMappedDnsAddress(destination);
        return port == 8080 && firstParty ? Route.CANARY_TLS : Route.DIRECT;
    }
}
