/*
 * Implemented by properties that can take a new value parsed from its text form.
 */
package unnamed;

/** A property whose value can be set from its text. */
public interface Settable {
    void setValue(String value);
}
