/* Stands in for the host platform's API: a document's parts or metas, as a live list. */
package com.dalvaza.papi.helper;

import java.util.ArrayList;
import java.util.List;

public class Container<T> {
    private final List<T> list = new ArrayList<>();

    public List<T> getList() {
        return list;
    }
}
