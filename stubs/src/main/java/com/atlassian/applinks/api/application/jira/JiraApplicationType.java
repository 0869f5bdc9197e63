// Stands in for the host's API: JiraApplicationType
package com.atlassian.applinks.api.application.jira;

public interface JiraApplicationType {
}
