/*
 * Reads on/off switches from JVM system properties; only the text "true", in any case, turns one
 * on.
 */
package unnamed;

/** Switches turned on by setting a system property of the same name to "true". */
public final class Config {
    private Config() {
    }

    public static boolean isEnabled(String key) {
        return Boolean.getBoolean(key);
    }
}
