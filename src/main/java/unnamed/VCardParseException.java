/*
 * Thrown by VCardParser with a message naming what was wrong.
 */
package unnamed;

/** A vCard text that cannot be read. */
public class VCardParseException extends Exception {

    public VCardParseException(String reason) {
        super(reason);
    }
}
