/* Stands in for the host platform's API: access to the configuration registry.
 * A key is read from the JVM's system properties, its values separated by commas, e.g.
 * -Dconvert.address=localhost:10010,otherhost:10010. The two flags are not used here. */
package com.dalvaza.bee;

import java.util.ArrayList;
import java.util.List;

public class Queen {

    public static <T> List<IBeegistry.Entry<T>> listKeyValues(String key, boolean recursive, boolean required,
                                                           Class<T> type) {
        List<IBeegistry.Entry<T>> entries = new ArrayList<>();
        String property = System.getProperty(key);
        if (property != null) {
            for (String value : property.split(",")) {
                IBeegistry.Entry<T> entry = new IBeegistry.Entry<>();
                entry.value = type.cast(value.trim());
                entries.add(entry);
            }
        }
        return entries;
    }
}
