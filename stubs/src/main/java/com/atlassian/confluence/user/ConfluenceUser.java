// Stands in for the host's API: ConfluenceUser
package com.atlassian.confluence.user;

public interface ConfluenceUser {
}
