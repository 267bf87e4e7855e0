/*
 * A plain ArrayList of strings; empty() returns a new list on every call.
 */
package unnamed;

import java.util.ArrayList;

/** The parameters of a property, each as NAME=value. */
public class ParameterList extends ArrayList<String> {
    public static ParameterList empty() {
        return new ParameterList();
    }
}
