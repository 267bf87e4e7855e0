/*
 * VVENUE component written as a BEGIN line, its properties and an END line.
 */
package unnamed;

public class VenueComponent extends Component {
    public VenueComponent(final Group parent) {
        super("VVENUE", parent);
    }

    @Override
    public final String toString() {
        StringBuffer b = new StringBuffer();
        // Both delimiter lines end in CRLF.
        b.append("BEGIN").append(':').append(getName()).append(
                "\r\n");
        b.append(getProperties());
        b.append("END").append(':').append(getName()).append("\r\n");
        return b.toString();
    }
}
