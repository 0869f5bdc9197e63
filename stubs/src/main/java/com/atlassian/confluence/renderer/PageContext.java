// Stands in for the host's API: PageContext
package com.atlassian.confluence.renderer;

import com.atlassian.confluence.pages.Page;

public class PageContext {
    private final Page entity;

    public PageContext(Page entity) {
        this.entity = entity;
    }

    public Page getEntity() {
        return entity;
    }
}
