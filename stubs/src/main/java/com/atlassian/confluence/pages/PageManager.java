// Stands in for the host's API: PageManager
package com.atlassian.confluence.pages;

public interface PageManager {
    Page getById(long id);
}
