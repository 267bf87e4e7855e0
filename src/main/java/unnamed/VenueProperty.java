/*
 * Text property named VVENUE whose value is unescaped once, at construction.
 */
package unnamed;

public class VenueProperty extends TextProperty {
    public String venueName;

    public VenueProperty(final String venueValue) {
        super("VVENUE", ParameterList.empty());
        // getValue returns this unescaped form, not the raw input.
        this.venueName = StringEscaper.unescape(venueValue);
    }

    @Override
    public final String getValue() {
        return this.venueName;
    }
}
