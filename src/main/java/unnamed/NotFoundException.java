/*
 * Each getNotFoundInstance call makes a new exception without a message.
 */
package unnamed;

/** No QR code was found in the image. */
public class NotFoundException extends Exception {
    public static NotFoundException getNotFoundInstance() {
        return new NotFoundException();
    }
}
