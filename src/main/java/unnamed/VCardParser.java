/*
 * Reads the whole text into lines first, so that folding, quoted-printable soft breaks and base64
 * runs can look ahead. Each card line is unfolded, split at its first ':' into a head with
 * parameters and a value, and decoded by its encoding. The result is collected into an entry that
 * reaches the handler only at END:VCARD. A card's VERSION line decides whether 2.1 or 3.0 rules
 * apply to folding and escapes in the lines after it.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;

/** Reads vCard 2.1 and 3.0 text into a VCardHandler. */
public class VCardParser {

    /**
     * Adds one VCardEntry to handler.entries for each card in text. Quoted-printable values are
     * decoded with their CHARSET parameter, or with charset when there is none; base64 values are
     * decoded into VCardProperty.data. Returns false when the text holds no card.
     */
    public boolean parse(String text, String charset, VCardHandler handler) throws VCardParseException, IOException {
        final List<String> lines = new ArrayList<String>();
        final BufferedReader reader = new BufferedReader(new StringReader(text));
        String raw;
        while ((raw = reader.readLine()) != null) {
            lines.add(raw);
        }
        int cards = 0;
        VCardEntry entry = null;
        // Each card starts as 2.1 until a VERSION line says otherwise, so lines before VERSION
        // follow 2.1 rules.
        boolean v21 = true;
        int i = 0;
        while (i < lines.size()) {
            String line = lines.get(i++);
            // A line starting with a space or tab continues the previous one. 3.0 drops that one
            // white space character, 2.1 keeps it.
            while (i < lines.size() && (lines.get(i).startsWith(" ") || lines.get(i).startsWith("\t"))) {
                line += v21 ? lines.get(i) : lines.get(i).substring(1);
                i++;
            }
            if (line.trim().isEmpty()) {
                continue;
            }
            // Only the first ':' splits head from value, so a value may hold colons: NOTE:a:b
            // keeps "a:b".
            final int colon = line.indexOf(':');
            if (colon < 0) {
                if (entry != null) {
                    throw new VCardParseException("No value in line: " + line);
                }
                continue;
            }
            final String[] head = line.substring(0, colon).split(";");
            String value = line.substring(colon + 1);
            // The group prefix up to the last '.' is dropped: "item1.TEL" gives TEL.
            final String name = head[0].substring(head[0].lastIndexOf('.') + 1).trim().toUpperCase(Locale.ROOT);
            if (name.equals("BEGIN") && value.trim().equalsIgnoreCase("VCARD")) {
                entry = new VCardEntry();
                v21 = true;
                continue;
            }
            if (entry == null) {
                continue;
            }
            // Only a closed card goes to the handler and counts; a card still open at the end of
            // the text makes parse throw.
            if (name.equals("END") && value.trim().equalsIgnoreCase("VCARD")) {
                handler.entries.add(entry);
                entry = null;
                cards++;
                continue;
            }
            final VCardProperty property = new VCardProperty();
            property.name = name;
            String encoding = "";
            // A CHARSET parameter overrides the caller's charset for this property only.
            String cs = charset;
            for (int k = 1; k < head.length; k++) {
                final int eq = head[k].indexOf('=');
                // A parameter without '=' is taken as a TYPE value, as 2.1 writes them.
                // substring(eq + 1) is then the whole part, so TEL;HOME;VOICE gives HOME and
                // VOICE, the same as TEL;TYPE=home,voice.
                final String pname = eq < 0 ? "TYPE" : head[k].substring(0, eq).trim().toUpperCase(Locale.ROOT);
                final String pvalue = head[k].substring(eq + 1).replace("\"", "").trim().toUpperCase(Locale.ROOT);
                // A bare QUOTED-PRINTABLE or BASE64 counts as the encoding even without ENCODING=;
                // 3.0 writes ENCODING=b, hence the "B" case below.
                if (pname.equals("ENCODING") || pvalue.equals("QUOTED-PRINTABLE") || pvalue.equals("BASE64")) {
                    encoding = pvalue;
                } else if (pname.equals("CHARSET")) {
                    cs = pvalue;
                } else if (pname.equals("TYPE")) {
                    for (String type : pvalue.split(",")) {
                        property.params.add(type.trim());
                    }
                }
            }
            if (encoding.equals("QUOTED-PRINTABLE")) {
                // A soft line break: a value ending with '=' goes on in the next line.
                while (value.endsWith("=") && i < lines.size()) {
                    // Joins the raw next line, which was not unfolded: "a=" followed by "=42"
                    // becomes "a=42", which decodes to "aB".
                    value = value.substring(0, value.length() - 1) + lines.get(i++);
                }
                property.value = decodeQuotedPrintable(value, cs);
            } else if (encoding.equals("BASE64") || encoding.equals("B")) {
                // 2.1 writers may go on with base64 lines that are not indented, up to a blank
                // line; base64 has no ':', so a line with one is the next property.
                while (i < lines.size() && !lines.get(i).trim().isEmpty() && lines.get(i).indexOf(':') < 0) {
                    value += lines.get(i++);
                }
                property.value = value;
                try {
                    // The MIME decoder passes over characters outside the base64 alphabet, such as
                    // white space left by folding.
                    property.data = Base64.getMimeDecoder().decode(value);
                } catch (IllegalArgumentException e) {
                    throw new VCardParseException("Bad base64 in " + name);
                }
            } else {
                // 2.1 values are kept as written; only 3.0 backslash escapes are undone.
                property.value = v21 ? value : unescape(value);
            }
            if (name.equals("VERSION")) {
                // Set after the VERSION line is handled, so it governs the lines that follow; any
                // value other than "2.1" turns 2.1 handling off.
                v21 = value.trim().equals("2.1");
            }
            entry.properties.add(property);
        }
        if (entry != null) {
            throw new VCardParseException("END:VCARD missing");
        }
        return cards > 0;
    }

    private static String decodeQuotedPrintable(String value, String charset) throws VCardParseException, IOException {
        // getBytes with an unknown charset name throws UnsupportedEncodingException, an
        // IOException, which is why parse declares IOException.
        final byte[] in = value.getBytes(charset);
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int k = 0; k < in.length; k++) {
            if (in[k] != '=') {
                out.write(in[k]);
                continue;
            }
            // An '=' needs two hex digits after it, so "=4" at the end or "=G1" throws. E.g.
            // "A=3D" gives "A=": at k = 1, hi 3 and lo 13 make 61.
            final int hi = k + 2 < in.length ? Character.digit(in[k + 1], 16) : -1;
            final int lo = k + 2 < in.length ? Character.digit(in[k + 2], 16) : -1;
            if (hi < 0 || lo < 0) {
                throw new VCardParseException("Bad quoted-printable: " + value);
            }
            out.write(hi * 16 + lo);
            k += 2;
        }
        // The bytes are read back in the same charset, so a multi-byte sequence such as =C3=A9 in
        // UTF-8 becomes one character.
        return new String(out.toByteArray(), charset);
    }

    /** 3.0 text escapes: \n or \N is a line break, \, and \\ stand for the character; \; stays so structured parts keep apart. */
    private static String unescape(String value) {
        final StringBuilder sb = new StringBuilder();
        for (int k = 0; k < value.length(); k++) {
            final char c = value.charAt(k);
            // 0 stands for no next character, so a trailing backslash is copied as is.
            final char next = k + 1 < value.length() ? value.charAt(k + 1) : 0;
            if (c == '\\' && (next == 'n' || next == 'N')) {
                sb.append('\n');
                k++;
            } else if (c == '\\' && (next == ',' || next == '\\')) {
                sb.append(next);
                k++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
