/*
 * Holds a comma-separated list of URIs, parsed from text on construction and written back the same
 * way by toString. Each token is unescaped and then encoded before it becomes a URI, and toString
 * undoes both steps.
 */
package unnamed;

import java.io.Serializable;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

public class UriList implements Serializable {
    public List uris = new SafeList();

    public UriList(final String urisStr) throws URISyntaxException {
        // StringTokenizer drops empty tokens, so "a,,b" yields two URIs.
        final StringTokenizer t = new StringTokenizer(urisStr, ",");
        while (t.hasMoreTokens()) {
            try {
                uris.add(new URI(UriCodec.encode(StringEscaper.unescape(t.nextToken()))));
            } catch (URISyntaxException use) {
                // With relaxed parsing enabled a bad token is skipped; otherwise the first bad
                // token aborts construction.
                if (!Config.isEnabled("ical4j.parsing.relaxed")) {
                    throw use;
                }
            }
        }
    }

    @Override
    public final String toString() {
        final StringBuffer b = new StringBuffer();
        for (Iterator i = uris.iterator(); i.hasNext();) {
            final String value = UriCodec.decode(StringEscaper.asString(i.next()));
            b.append(StringEscaper.escape(value));
            if (i.hasNext()) {
                b.append(',');
            }
        }
        return b.toString();
    }
}
