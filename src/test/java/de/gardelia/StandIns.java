/*
 * Starts a Jira server fed from stubs/jira-data and a Confluence server whose space DEMO is linked
 * to it. Subclasses get helpers that send plain HTTP requests to Confluence and return the
 * response body. A subclass calls start from its own @BeforeAll and chooses the licence manager
 * there. The inherited @AfterAll stop shuts both servers down after that class's tests. The
 * servers and URLs sit in static fields, so all tests of one class share one pair of servers, and
 * what one test stores in Confluence is still there for the next.
 */
package de.gardelia;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseError;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.util.Option;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.List;

import org.junit.jupiter.api.AfterAll;

import standin.confluence.Confluence;
import standin.jira.Jira;

/** The Jira stand-in with the sample data and a Confluence stand-in linked to it for space DEMO, on free ports. */
public abstract class StandIns {
    protected static final String REST = "/rest/jiraFieldsInConfluence/1.0/";
    protected static String jiraUrl;
    protected static Confluence confluence;
    private static Jira jira;
    private static String confluenceUrl;

    /** A licence of the test's own: with that error, or none, and that validity. */
    public static PluginLicense license(LicenseError error, boolean valid) {
        return new PluginLicense() {
            public Option<LicenseError> getError() {
                return error == null ? Option.none() : Option.some(error);
            }

            public boolean isValid() {
                return valid;
            }
        };
    }

    protected static void start(PluginLicenseManager licenseManager) throws Exception {
        jira = new Jira(Paths.get("stubs/jira-data"));
        jiraUrl = "http://localhost:" + jira.start(0);
        confluence = new Confluence(jiraUrl, List.of("DEMO"), licenseManager);
        confluenceUrl = "http://localhost:" + confluence.start(0);
    }

    @AfterAll
    static void stop() {
        confluence.stop();
        jira.stop();
    }

    protected static String get(String path) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(confluenceUrl + path)));
    }

    protected static String post(String path, String form) throws Exception {
        return send(HttpRequest.newBuilder(URI.create(confluenceUrl + path))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)));
    }

    private static String send(HttpRequest.Builder request) throws Exception {
        // A new client is made per request and the status code is not looked at, so an error
        // answer comes back as its body text like any other.
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString()).body();
    }
}
