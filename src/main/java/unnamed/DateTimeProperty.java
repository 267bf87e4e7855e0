/*
 * Gives a date-valued property its text form. getValue renders dateTime through a UTC formatter
 * with the US locale, so the output does not depend on the device's time zone or language. A null
 * dateTime gives a null value.
 */
package unnamed;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/** A property whose value is a date-time in UTC, written as yyyyMMdd'T'HHmmss'Z'. */
public abstract class DateTimeProperty extends Property {
    public Date dateTime;

    public DateTimeProperty(String name, ParameterFactory factory) {
        super(name, factory);
    }

    @Override
    public String getValue() {
        if (dateTime == null) {
            return null;
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(dateTime);
    }
}
