/*
 * Creates a Property for a given name; implementations must be serializable.
 */
package unnamed;

import java.io.Serializable;

public interface PropertyFactory extends Serializable {
    Property createProperty(String name);
}
