/*
 * VCardParser appends each finished card to entries; nothing is cleared between parses.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** Receives the cards that VCardParser reads, one entry per BEGIN:VCARD ... END:VCARD. */
public class VCardHandler {
    public List<VCardEntry> entries = new ArrayList<VCardEntry>();
}
