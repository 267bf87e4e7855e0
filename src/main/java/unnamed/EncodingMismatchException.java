package unnamed;

public class EncodingMismatchException extends DecodeException {

    public String encoding;
    // 一致性 编码
    public EncodingMismatchException(String expected, String encoding, String context) {
        super(expected, 0, encoding.charAt(encoding.length() - 1), encoding, new StringBuffer().append("encoding '").append(encoding).append("' declared instead of of ").append(context).append(" as expected").toString());
        this.encoding = encoding;
    }

    public String getEncoding() {
        return encoding;
    }
}
