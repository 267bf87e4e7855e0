/*
 * Base of properties: subclasses fix the name and the shared factory at construction and supply
 * getValue.
 */
package unnamed;

/** An iCalendar property: a name and a value. */
public abstract class Property {
    public final String name;
    public final ParameterFactory factory;

    public Property(String name, ParameterFactory factory) {
        this.name = name;
        this.factory = factory;
    }

    public abstract String getValue();
}
