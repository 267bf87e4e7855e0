/*
 * Base type for iCalendar components, holding a name and a property Group that subclasses set
 * once.
 */
package unnamed;

/** An iCalendar component: a name and its properties. */
public abstract class Component {
    private final String name;
    private final Group properties;

    public Component(String name, Group properties) {
        this.name = name;
        this.properties = properties;
    }

    public final String getName() {
        return name;
    }

    public final Group getProperties() {
        return properties;
    }
}
