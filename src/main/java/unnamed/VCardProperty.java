package unnamed;

import java.util.HashSet;
import java.util.Set;

/** One property line of a card. */
public class VCardProperty {
    /** The property name without its group prefix, e.g. TEL. */
    public String name;
    /** The decoded text value; structured parts stay separated by ";". */
    public String value;
    /** The TYPE values in upper case, e.g. HOME, VOICE (2.1 bare parameters and 3.0 TYPE=a,b). */
    public Set<String> params = new HashSet<String>();
    /** The decoded bytes of a base64 value (e.g. PHOTO), otherwise null. */
    public byte[] data;
}
