/*
 * Declares the LAST-MODIFIED date-time property with the shared parameter factory.
 */
package unnamed;

public class LastModifiedProperty extends DateTimeProperty {
    public LastModifiedProperty() {
        super("LAST-MODIFIED", ParameterFactory.getInstance());
    }
}
