/*
 * Helpers for one WebSocket upgrade. readHeader takes exactly one HTTP header off a stream,
 * rewrite turns the game's request into one aimed at the route's host and path, and verify checks
 * the entry's 101 answer against the key the client sent. copy then pumps bytes one way until end
 * of stream. Headers are decoded as ISO-8859-1, so every byte maps to one char and back unchanged.
 */
package cn.selvizo.canary;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/** The game's WebSocket upgrade, carried over to the entry and checked on the way back. */
public final class Handshake {
    /**
     * The fixed GUID that RFC 6455 appends to the client key before hashing.
     */
    private static final String GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    private Handshake() {
    }

    /** Reads byte by byte so nothing past the blank line is taken from the stream. */
    public static byte[] readHeader(InputStream in) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        int matched = 0;
        while (matched < 4) {
            int b = in.read();
            if (b < 0) throw new EOFException("HEADER_INCOMPLETE");
            header.write(b);
            // matched counts how much of CR LF CR LF has been seen: even counts expect CR, odd
            // counts expect LF, and a stray CR restarts at 1. Example "\r\n\r\r\n\r\n": after
            // "\r\n\r" matched is 3, the next CR resets it to 1, then LF CR LF reach 4.
            matched = b == (matched % 2 == 0 ? '\r' : '\n') ? matched + 1 : b == '\r' ? 1 : 0;
        }
        return header.toByteArray();
    }

    public static byte[] rewrite(byte[] clientRecord, RouteConfig route) throws IOException {
        // The -1 limit keeps trailing empty strings, so "...\r\n\r\n" ends in two empty elements
        // and the loop below re-emits the closing blank line.
        String[] lines = new String(clientRecord, StandardCharsets.ISO_8859_1).split("\r\n", -1);
        String[] request = lines[0].split(" ");
        if (request.length != 3 || !"GET".equals(request[0]) || !"websocket".equalsIgnoreCase(field(lines, "Upgrade"))
                || field(lines, "Sec-WebSocket-Key") == null) {
            throw new IOException("GAME_HANDSHAKE_INVALID");
        }
        // Only the request target changes: "GET /game HTTP/1.1" becomes "GET " + route.path + "
        // HTTP/1.1".
        StringBuilder out = new StringBuilder("GET ").append(route.path).append(' ').append(request[2]);
        for (int i = 1; i < lines.length; i++) {
            // Any Host line, matched without regard to case, is replaced. Every other line,
            // Sec-WebSocket-Key included, passes through so verify can check the answer.
            out.append("\r\n").append(lines[i].regionMatches(true, 0, "Host:", 0, 5) ? "Host: " + route.host : lines[i]);
        }
        return out.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    public static void verify(byte[] clientRecord, byte[] serverRecord) throws IOException {
        String[] response = new String(serverRecord, StandardCharsets.ISO_8859_1).split("\r\n");
        String[] status = response[0].split(" ");
        String key = field(new String(clientRecord, StandardCharsets.ISO_8859_1).split("\r\n"), "Sec-WebSocket-Key");
        // The status code must be exactly 101, and Sec-WebSocket-Accept must equal
        // Base64(SHA-1(key + GUID)) for the key the client sent.
        if (status.length < 2 || !"101".equals(status[1]) || key == null
                || !accept(key).equals(field(response, "Sec-WebSocket-Accept"))) {
            throw new IOException("ENTRY_HANDSHAKE_REJECTED");
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[16384];
        // Flushes after every chunk so relayed bytes are never held back, and returns at end of
        // stream without closing either side.
        for (int count; (count = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, count);
            out.flush();
        }
    }

    private static String field(String[] lines, String name) {
        // Starts at 1 to skip the request or status line; the first matching header wins, and
        // lines without a name before the colon are skipped.
        for (int i = 1; i < lines.length; i++) {
            int colon = lines[i].indexOf(':');
            if (colon > 0 && lines[i].substring(0, colon).trim().equalsIgnoreCase(name)) return lines[i].substring(colon + 1).trim();
        }
        return null;
    }

    private static String accept(String key) throws IOException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + GUID).getBytes(StandardCharsets.ISO_8859_1));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("ENTRY_HANDSHAKE_DIGEST", e);
        }
    }
}
