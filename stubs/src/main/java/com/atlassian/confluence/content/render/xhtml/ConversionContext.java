// Stands in for the host's API: ConversionContext
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;

public interface ConversionContext {
    String getSpaceKey();

    ContentEntityObject getEntity();
}
