/*
 * Quotes parameter values that hold a delimiter, strips such quotes again, and turns null into
 * empty text.
 */
package unnamed;

/** Double quotes around iCalendar parameter values that hold ':', ';' or ','. */
public final class StringEscaper {
    private StringEscaper() {
    }

    public static String escape(String s) {
        if (s.indexOf(':') < 0 && s.indexOf(';') < 0 && s.indexOf(',') < 0) {
            return s;
        }
        return '"' + s + '"';
    }

    public static String unescape(String s) {
        // A lone quote character is kept, since the length must be above one and both ends must be
        // quotes.
        if (s.length() > 1 && s.startsWith("\"") && s.endsWith("\"")) {
            return s.substring(1, s.length() - 1);
        }
        return s;
    }

    public static String asString(Object o) {
        return o == null ? "" : o.toString();
    }
}
