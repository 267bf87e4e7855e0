/*
 * Small parsing helpers for header-style text: an integer parse that clamps its result, and two
 * scans that return the index where a run of characters ends.
 */
package unnamed;

public final class ParseUtils {
    public static int parseIntOrDefault(final String value,
                                 final int defaultValue) {
        int result;

        try {
            // Parsing as long lets large inputs clamp instead of failing: "3000000000" gives
            // Integer.MAX_VALUE and "-5" gives 0, while null, "abc" or a number beyond long range
            // gives defaultValue.
            long longValue = Long.parseLong(value);
            if (longValue > Integer.MAX_VALUE) {
                result = Integer.MAX_VALUE;
            } else if (longValue < 0) {
                result = 0;
            } else {
                result = (int) longValue;
            }
        } catch (NumberFormatException nfe) {
            result = defaultValue;
        }

        return result;
    }

    public static int skipUntilAny(final String value, final int start,
                            final String chars) {
        int index = start;

        // Stops at the first character found in chars, or at value.length() if none occurs from
        // start on.
        while ((index < value.length())
                && (chars.indexOf(value.charAt(index)) == -1)) {
            index += 1;
        }

        return index;
    }

    public static int skipWhitespace(final String value, final int start) {
        int index = start;

        while (index < value.length()) {
            final char ch = value.charAt(index);
            if ((ch != ' ') && (ch != '\t')) {
                break;
            }
            index += 1;
        }

        return index;
    }

}
