// Stands in for the host's API: ContentProperties
package com.atlassian.confluence.content;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContentProperties {
    private final Map<String, String> values = new LinkedHashMap<>();

    public List<ContentProperty> asList() {
        List<ContentProperty> list = new ArrayList<>();
        values.forEach((name, value) -> list.add(new ContentProperty(name, value)));
        return list;
    }

    public void setStringProperty(String name, String value) {
        values.put(name, value);
    }
}
