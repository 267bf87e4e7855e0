/*
 * Property holding the TZID text; the value stays null until setValue is called.
 */
package unnamed;

public class TimeZoneIdProperty extends Property implements Settable {
    public String tzid;

    public TimeZoneIdProperty() {
        super("TZID", ParameterFactory.getInstance());
    }

    @Override
    public final String getValue() {
        return tzid;
    }

    @Override
    public final void setValue(final String aTzid) {
        this.tzid = aTzid;
    }
}
