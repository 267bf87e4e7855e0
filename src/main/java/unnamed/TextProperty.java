/*
 * Passes the one shared ParameterFactory up to Property and keeps the given parameter list.
 */
package unnamed;

/** A property whose value is text, with its parameters. */
public abstract class TextProperty extends Property {
    public final ParameterList parameters;

    public TextProperty(String name, ParameterList parameters) {
        super(name, ParameterFactory.getInstance());
        this.parameters = parameters;
    }
}
