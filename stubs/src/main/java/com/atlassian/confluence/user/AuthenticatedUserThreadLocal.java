// Stands in for the host's API: AuthenticatedUserThreadLocal. The stand-in host has no sign-in: every request is anonymous.
package com.atlassian.confluence.user;

public class AuthenticatedUserThreadLocal {
    public static ConfluenceUser get() {
        return null;
    }
}
