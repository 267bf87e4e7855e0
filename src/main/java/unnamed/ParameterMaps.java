/*
 * Groups indexed name/value pairs from a ParameterSource into an immutable map keyed
 * case-insensitively, with the extra value kept under a null key. NULL_SAFE_COMPARATOR is what
 * lets the TreeMap hold that null key beside ordinary names.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public final class ParameterMaps {
    public static final Comparator<String> NULL_SAFE_COMPARATOR = new Comparator<String>() {
        @Override
        public final int compare(final String a, final String b) {
            // Equal references, including two nulls, give 0, and null sorts before every string,
            // so the value entry comes first in iteration.
            return a == b ? 0 : a == null ? -1 : (b == null ? 1 :
                    String.CASE_INSENSITIVE_ORDER.compare(a, b));
        }
    };

    public static Map<String, List<String>> buildParameterMap(
            final ParameterSource parameterSource,
            final String value) {
        Map<String, List<String>> paramMap = new TreeMap<String, List<String>>(
                NULL_SAFE_COMPARATOR);
        // Names that repeat, equal ignoring case, collect their values in order: "A"=1 then "a"=2
        // give the key "A" mapped to [1, 2].
        for (int i = 0, size = parameterSource.size(); i < size; i++) {
            String key = parameterSource.name(i);
            String entry = parameterSource.value(i);
            List<String> entries = new ArrayList<String>();
            List<String> oldEntries = paramMap.get(key);
            if (oldEntries != null) {
                entries.addAll(oldEntries);
            }
            entries.add(entry);
            paramMap.put(key, Collections.unmodifiableList(entries));
        }
        // the value is stored under the null key
        if (value != null) {
            paramMap.put(null, Collections.unmodifiableList(Collections
                    .singletonList(value)));
        }
        return Collections.unmodifiableMap(paramMap);
    }
}
