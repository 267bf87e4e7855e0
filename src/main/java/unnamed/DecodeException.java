/*
 * Folds the source id, line, message and recent input into one message, e.g. a.xml(12): bad tag;
 * last read: <b>.
 */
package unnamed;

/** An XML document that cannot be read, with where reading stopped. */
public class DecodeException extends Exception {
    public DecodeException(String systemId, int lineNumber, int lastChar, String history, String message) {
        super(systemId + "(" + lineNumber + "): " + message + "; last read: " + history);
    }
}
