/* Stands in for the host platform's API: a pushed document, with its parts, metas and directives. */
package com.dalvaza.papi.helper;

import java.util.AbstractMap;
import java.util.Map;

public class Document {
    private final String uri;
    private final Container<Part> parts = new Container<>();
    private final Container<Map.Entry<String, String>> metas = new Container<>();
    private final DirectiveContainer directives = new DirectiveContainer();

    public Document(String uri) {
        this.uri = uri;
    }

    public String getUri() {
        return uri;
    }

    public void addMeta(String name, String value) {
        metas.getList().add(new AbstractMap.SimpleEntry<>(name, value));
    }

    public void addPart(Part part) {
        parts.getList().add(part);
    }

    public Container<Part> getPartContainer() {
        return parts;
    }

    public Container<Map.Entry<String, String>> getMetaContainer() {
        return metas;
    }

    public DirectiveContainer getDirectiveContainer() {
        return directives;
    }
}
