// Stands in for the host's API: CredentialsRequiredException
package com.atlassian.applinks.api;

public class CredentialsRequiredException extends Exception {
    public CredentialsRequiredException(ApplicationLinkRequestFactory requestFactory, String message) {
        super(message);
    }
}
