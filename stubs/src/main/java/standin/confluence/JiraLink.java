// Stand-in for the host's application link to Jira: real HTTP GETs to the Jira address, relative URLs joined to it.
package standin.confluence;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

class JiraLink implements ApplicationLink, ApplicationLinkRequestFactory {
    private final String jiraUrl;

    JiraLink(String jiraUrl) {
        this.jiraUrl = jiraUrl.replaceAll("/+$", "");
    }

    /**
     * No credentials are added and requests go out anonymously, unlike the host's authenticated
     * factory, which applies the link's authentication.
     */
    public ApplicationLinkRequestFactory createAuthenticatedRequestFactory() {
        return this;
    }

    public ApplicationLinkRequest createRequest(Request.MethodType methodType, String url) {
        String target = url.matches("^[a-zA-Z][a-zA-Z0-9+.-]*://.*") ? url : jiraUrl + "/" + url.replaceFirst("^/+", "");
        return new ApplicationLinkRequest() {
            public void execute(ResponseHandler<? super Response> handler) throws ResponseException {
                handler.handle(fetch(methodType, target));
            }

            public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException {
                Response response = fetch(methodType, target);
                return response.getStatusCode() == 401 ? handler.credentialsRequired(response) : handler.handle(response);
            }
        };
    }

    private static Response fetch(Request.MethodType methodType, String url) throws ResponseException {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setRequestMethod(methodType.name());
            int status = connection.getResponseCode();
            String statusText = connection.getResponseMessage();
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            byte[] body = in == null ? new byte[0] : in.readAllBytes();
            return new Response() {
                public boolean isSuccessful() {
                    return status / 100 == 2;
                }

                public int getStatusCode() {
                    return status;
                }

                public String getStatusText() {
                    return statusText;
                }

                public String getHeader(String name) {
                    return connection.getHeaderField(name);
                }

                public String getResponseBodyAsString() {
                    return new String(body, StandardCharsets.UTF_8);
                }

                public InputStream getResponseBodyAsStream() {
                    return new ByteArrayInputStream(body);
                }
            };
        } catch (IOException e) {
            throw new ResponseException(e);
        }
    }
}
