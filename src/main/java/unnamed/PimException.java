/*
 * Unchecked exception carrying either a message or a wrapped cause.
 */
package unnamed;

public class PimException extends RuntimeException {

    public PimException(String reason) {
        super(reason);
    }

    public PimException(Throwable cause) {
        super(cause);
    }

}
