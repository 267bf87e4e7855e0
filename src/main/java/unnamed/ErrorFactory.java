/*
 * Hands out a new DataFormatException on each call; the private constructor prevents instances.
 */
package unnamed;

import java.util.zip.DataFormatException;

/** Makes the error for a QR code whose structure cannot be read. */
public final class ErrorFactory {
    private ErrorFactory() {
    }

    public static Exception getInstance() {
        return new DataFormatException("QR code cannot be read");
    }
}
