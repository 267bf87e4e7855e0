/*
 * Keeps a single instance, made when the class loads; getInstance always returns it and the
 * private constructor allows no other.
 */
package unnamed;

/** The one factory that the properties share. */
public final class ParameterFactory {
    private static final ParameterFactory INSTANCE = new ParameterFactory();

    private ParameterFactory() {
    }

    public static ParameterFactory getInstance() {
        return INSTANCE;
    }
}
