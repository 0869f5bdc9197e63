/*
 * Fetches content from a linked Jira instance with authenticated GET requests and returns it as a
 * string. getJiraRequest delegates to executeRequest, which picks a Jira application link via
 * getJiraApplicationLink and builds a request from its authenticated factory. It runs that request
 * through a fresh JiraResponseHandler that stores the body. Unsuccessful responses surface as
 * ResponseException, and a 401 is rewrapped so that callers can see credentials are needed. Image
 * bodies are Base64-encoded so that binary data fits in the returned string.
 */
package de.gardelia.impl;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.google.common.collect.Iterables;

import de.gardelia.api.JiraConnect;

import java.util.Base64;

import javax.inject.Inject;
import javax.inject.Named;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Exported under the implementation class itself rather than under the JiraConnect interface.
 */
@ExportAsService(JiraConnectImpl.class)
@Named ("psitJiraConnect")
public class JiraConnectImpl implements JiraConnect
{
    private static final Logger log = LoggerFactory.getLogger(JiraConnectImpl.class);

    private final ApplicationLinkService applicationLinkService;

    @Inject
    public JiraConnectImpl(@ComponentImport final ApplicationLinkService applicationLinkService)
    {
        this.applicationLinkService = applicationLinkService;
    }

    public String getJiraRequest(String url) throws ResponseException {
        return executeRequest(url).getResponse();
    }

    // Returns the handler rather than the string, so callers read the stored body after execution.
    // By then the handler has already thrown for any unsuccessful response.
    public JiraResponseHandler executeRequest(String requestUrl) throws ResponseException {
        ApplicationLink jiraApplicationLink = getJiraApplicationLink();
        // The factory is created outside the try so that the unauthorized branch can hand it to
        // CredentialsRequiredException.
        final ApplicationLinkRequestFactory requestFactory = jiraApplicationLink.createAuthenticatedRequestFactory();
        try {
            ApplicationLinkRequest request = requestFactory.createRequest(Request.MethodType.GET, requestUrl);
            JiraResponseHandler jiraResponseHandler = new JiraResponseHandler();
            request.execute(jiraResponseHandler);
            return jiraResponseHandler;
        } catch (CredentialsRequiredException e) {
            // Missing user authorization is converted into a ResponseException, so callers only
            // have to handle that checked type.
            throw new ResponseException(e);
        } catch (ResponseException e) {
            log.error("Error getting Application Links", e);
            // A 401 from the handler becomes a ResponseException whose cause is a
            // CredentialsRequiredException carrying the request factory. Every other failure is
            // logged and rethrown unchanged.
            if (e instanceof ResponseStatusException) {
                if (isUnauthorized((ResponseStatusException) e)) {
                    throw new ResponseException(new CredentialsRequiredException(requestFactory, "Authentication necessary"));
                }
            }
            throw e;
        }
    }

    // Prefers the primary Jira link and falls back to the first Jira link listed. When none exists
    // it throws an unchecked RuntimeException, not ResponseException.
    public ApplicationLink getJiraApplicationLink() throws ResponseException {
        ApplicationLink applicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);
        if(applicationLink == null) {
            applicationLink = Iterables.getFirst(applicationLinkService.getApplicationLinks(JiraApplicationType.class), null);
        }
        if (applicationLink == null) {
            throw new RuntimeException("Jira application link does not exist!");
        }
        return applicationLink;
    }

    // Holds the body of one response; executeRequest creates a new instance for each request.
    private static class JiraResponseHandler implements ResponseHandler<Response>
    {
        private String response;

        public void handle(Response response) throws ResponseException {
            // Throws a ResponseStatusException carrying the response, which executeRequest then
            // inspects for status 401.
            if(!response.isSuccessful()) {
                log.error(response.getStatusText());
                throw new ResponseStatusException(response.getStatusText(), response);
            }
            try {
                final String mimeType = response.getHeader("Content-Type");
                // A Content-Type such as image/png selects Base64 so that the bytes survive
                // conversion to a String. Every other type is read as text, and any failure while
                // reading is wrapped in a ResponseException.
                if(mimeType.startsWith("image/")) {
                    final byte[] byteArray = response.getResponseBodyAsStream().readAllBytes();
                    this.response = Base64.getEncoder().encodeToString(byteArray);
                }
                else
                {
                    this.response = response.getResponseBodyAsString();
                }
            } catch (Exception e) {
                throw new ResponseException(e);
            }
        }

        public String getResponse() {
            return response;
        }
    }

    private boolean isUnauthorized(ResponseStatusException e) {
        // Only status 401 counts; a 403 or any other status is rethrown as it is.
        return e.getResponse().getStatusCode() == 401;
    }

    @Override
    public String getName()
    {
        return "jiraConnect";
    }
}
