/*
 * Turns each UTF-8 byte that is outside printable ASCII, or is one of a few unsafe characters,
 * into %XX. Decoding keeps '+' as a literal plus.
 */
package unnamed;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/** Percent-encoding of the characters that a URI may not hold, and back. */
public final class UriCodec {
    private UriCodec() {
    }

    public static String encode(String s) {
        StringBuilder b = new StringBuilder();
        for (byte c : s.getBytes(StandardCharsets.UTF_8)) {
            // Bytes are signed, so non-ASCII bytes are negative and get encoded: "é" becomes
            // %C3%A9.
            if (c > ' ' && c < 127 && "\"<>\\^`{|}".indexOf(c) < 0) {
                b.append((char) c);
            } else {
                b.append('%').append(String.format("%02X", c & 0xFF));
            }
        }
        return b.toString();
    }

    public static String decode(String s) {
        // Without this, URLDecoder would turn '+' into a space.
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }
}
