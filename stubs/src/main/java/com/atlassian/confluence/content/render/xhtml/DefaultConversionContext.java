// Stands in for the host's API: DefaultConversionContext
package com.atlassian.confluence.content.render.xhtml;

import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.PageContext;

public class DefaultConversionContext implements ConversionContext {
    private final PageContext pageContext;

    public DefaultConversionContext(PageContext pageContext) {
        this.pageContext = pageContext;
    }

    public String getSpaceKey() {
        Page page = pageContext.getEntity();
        return page.getSpace() == null ? null : page.getSpace().getKey();
    }

    public ContentEntityObject getEntity() {
        return pageContext.getEntity();
    }
}
