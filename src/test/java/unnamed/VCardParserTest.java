/*
 * Feeds raw vCard text to VCardParser with a VCardHandler and checks the properties of the single
 * entry it produces. Version 2.1 covers line unfolding, quoted-printable and base64; version 3.0
 * covers groups, parameter lists and backslash escapes.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class VCardParserTest {

    private static List<VCardProperty> parse(String text) throws Exception {
        VCardHandler handler = new VCardHandler();
        // Fails unless parse reports success and exactly one entry was handed to the handler.
        assertTrue(new VCardParser().parse(text, "UTF-8", handler));
        assertEquals(1, handler.entries.size());
        return handler.entries.get(0).properties;
    }

    @Test
    public void version21FoldedQuotedPrintableAndPhoto() throws Exception {
        List<VCardProperty> p = parse("BEGIN:VCARD\r\nVERSION:2.1\r\n"
                + "N;CHARSET=UTF-8;ENCODING=QUOTED-PRINTABLE:=E5=BC=A0;=E4=B8=\r\n=89\r\n"
                + "NOTE:first part\r\n second part\r\n"
                + "PHOTO;ENCODING=BASE64;JPEG:AQID\r\n BAU=\r\n\r\n"
                + "END:VCARD\r\n");
        // The soft line break falls inside one character's bytes, so the lines must be joined
        // before UTF-8 decoding. Exactly one line before N is stored as a property, so N sits at
        // index 1.
        assertEquals("张;三", p.get(1).value);
        // In 2.1 the continuation line's leading space is kept, giving one space between the two
        // parts.
        assertEquals("first part second part", p.get(2).value);
        assertEquals("PHOTO", p.get(3).name);
        assertArrayEquals(new byte[] {1, 2, 3, 4, 5}, p.get(3).data);
    }

    @Test
    public void version30Parameters() throws Exception {
        List<VCardProperty> p = parse("BEGIN:VCARD\nVERSION:3.0\n"
                + "item1.TEL;TYPE=HOME,VOICE:456\n"
                + "NOTE:a\\, b\\nc\n"
                + "END:VCARD\n");
        // The item1. group is dropped from the name, and TYPE's comma list becomes separate
        // parameters.
        assertEquals("TEL", p.get(1).name);
        assertTrue(p.get(1).params.contains("HOME") && p.get(1).params.contains("VOICE"));
        assertEquals("a, b\nc", p.get(2).value);
    }
}
