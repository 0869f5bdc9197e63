/*
 * Declares a named service that fetches Jira URLs as text through a Jira application link and
 * exposes that link.
 */
package de.gardelia.api;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.sal.api.net.ResponseException;

public interface JiraConnect {

    String getName();

    public String getJiraRequest(String url) throws ResponseException;

    public ApplicationLink getJiraApplicationLink() throws ResponseException;
}
