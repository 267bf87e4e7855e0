/*
 * Serializes properties in list order, each as its name, a colon and getValue() ending in CRLF,
 * e.g. SUMMARY with value Lunch gives SUMMARY:Lunch.
 */
package unnamed;

import java.util.ArrayList;

/** The properties of a component, written one NAME:value line each. */
public class Group extends ArrayList<Property> {
    @Override
    public String toString() {
        StringBuilder b = new StringBuilder();
        for (Property p : this) {
            b.append(p.name).append(':').append(p.getValue()).append("\r\n");
        }
        return b.toString();
    }
}
