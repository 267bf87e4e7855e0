/*
 * A pair is read by passing the same index to name and value; size tells how many pairs there are.
 */
package unnamed;

/** Name/value pairs read by index, such as the header lines of an HTTP message. */
public interface ParameterSource {
    int size();

    String name(int index);

    String value(int index);
}
