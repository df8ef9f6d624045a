package cn.selvizo.canary;

/** The only ingress route accepted by the app. */
public final class RouteConfig {
    public final String host;
    public final String path;
    public final int port;
    public final int maxAttempts;
    public final int connectTimeoutMs;
    public final int maxTotalMs;

    /**
     * Private so every instance comes from firstParty or the checks in of.
     */
    private RouteConfig(String host, String path, int port, int maxAttempts, int connectTimeoutMs, int maxTotalMs) {
        this.host = host;
        this.path = path;
        this.port = port;
        this.maxAttempts = maxAttempts;
        this.connectTimeoutMs = connectTimeoutMs;
        this.maxTotalMs = maxTotalMs;
    }

    public static RouteConfig firstParty() {
        // The bounds are 3 attempts, 7 s per connect and 20 s in total.
        return new RouteConfig("gateway.example", "/air-canary-20260919/android/ws", 443, 3, 7000, 20000);
    }

    /** Accepts only the one bundled first-party ingress; other values are rejected. */
    public static RouteConfig of(String host, String path, int port, int maxAttempts, int connectTimeoutMs) {
        // Reject, never clamp: an invalid value cannot silently choose
        // another endpoint or alter the path/retry bounds.
        if (!"gateway.example".equals(host) || !"/air-canary-20260919/android/ws".equals(path) || port != 443
                || maxAttempts < 1 || maxAttempts > 8 || connectTimeoutMs < 1000 || connectTimeoutMs > 15000) {
            throw new IllegalArgumentException("ENTRY_ROUTE_NOT_ALLOWED");
        }
        // The total limit is always 20000 ms and cannot be set by callers.
        return new RouteConfig(host, path, port, maxAttempts, connectTimeoutMs, 20000);
    }
}
