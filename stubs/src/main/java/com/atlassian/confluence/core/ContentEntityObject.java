// Stands in for the host's API: ContentEntityObject
package com.atlassian.confluence.core;

import com.atlassian.confluence.content.ContentProperties;

public abstract class ContentEntityObject {
    private final ContentProperties properties = new ContentProperties();

    public ContentProperties getProperties() {
        return properties;
    }
}
