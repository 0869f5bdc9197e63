// Stands in for the host's API: JiraProjectEntityType
package com.atlassian.applinks.api.application.jira;

public interface JiraProjectEntityType {
}
