/*
 * VCardParser appends properties here in the order of the card's lines.
 */
package unnamed;

import java.util.ArrayList;

/** One card: its properties in the order they appear. */
public class VCardEntry {
    public ArrayList<VCardProperty> properties = new ArrayList<VCardProperty>();
}
