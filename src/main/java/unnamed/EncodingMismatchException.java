/*
 * Decode error for a declared character encoding that differs from the expected one; it keeps the
 * declared encoding.
 */
package unnamed;

public class EncodingMismatchException extends DecodeException {

    public String encoding;
    // 一致性 编码
    public EncodingMismatchException(String expected, String encoding, String context) {
        // encoding must be non-empty, because its last character is passed on.
        super(expected, 0, encoding.charAt(encoding.length() - 1), encoding, "encoding '" + encoding + "' declared instead of of " + context + " as expected");
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }
}
