/* Stands in for the host platform's API: a document's directives, each a key with its values. */
package com.dalvaza.papi.helper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DirectiveContainer implements Iterable<Map.Entry<String, List<String>>> {
    private final Map<String, List<String>> directives = new LinkedHashMap<>();

    public void addKeyValues(String key, List<String> values) {
        directives.computeIfAbsent(key, k -> new ArrayList<>()).addAll(values);
    }

    @Override
    public Iterator<Map.Entry<String, List<String>>> iterator() {
        return directives.entrySet().iterator();
    }
}
