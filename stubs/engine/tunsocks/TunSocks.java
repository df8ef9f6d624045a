package tunsocks;

/**
 * Stand-in for the native tun-to-SOCKS engine (not served by any registry for this build): on a
 * phone it moves the game's packets between the VPN interface and the local SOCKS5 server and
 * answers DNS from the mapped range. Here it only keeps what it was handed, so that the launcher
 * and the tests can speak SOCKS5 to that port the way the engine does.
 */
public final class TunSocks {
    private static volatile int socksPort = -1;

    private TunSocks() {
    }

    public static void start(int tunFd, int port) {
        socksPort = port;
    }

    public static void stop() {
        socksPort = -1;
    }

    /** The SOCKS5 port of the running engine, or -1. */
    public static int socksPort() {
        return socksPort;
    }
}
