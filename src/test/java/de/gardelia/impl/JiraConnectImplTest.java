/*
 * Tests JiraConnectImpl.getJiraRequest, which fetches a Jira path through the application link.
 * The Jiras behind it are none at all, a bare server answering 401 to everything, the shared test
 * Jira started without a licence, and hand-built link objects. The cases cover a missing link, a
 * credentials failure, a non-success status, and an image attachment, which comes back as Base64
 * text rather than raw bytes.
 */
package de.gardelia.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.atlassian.upm.api.util.Option;
import com.sun.net.httpserver.HttpServer;

import de.gardelia.StandIns;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.confluence.Confluence;

class JiraConnectImplTest extends StandIns {
    @BeforeAll
    static void startUnlicensed() throws Exception {
        start(Option::none);
    }

    @Test
    void withoutJiraLinkThrows() throws Exception {
        // A Confluence built with an empty Jira URL and no linked spaces, so the component finds
        // no Jira link to use.
        JiraConnectImpl jiraConnect = new Confluence("", List.of(), Option::none).component(JiraConnectImpl.class);
        assertEquals("Jira application link does not exist!",
                assertThrows(RuntimeException.class, () -> jiraConnect.getJiraRequest("rest/api/2/field")).getMessage());
    }

    @Test
    void unauthorizedNeedsCredentials() throws Exception {
        // A throwaway server on a free port that rejects every request with 401 and no body
        // (length -1). It shows that getJiraRequest wraps the resulting
        // CredentialsRequiredException in a ResponseException.
        HttpServer jira = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        jira.createContext("/", exchange -> {
            exchange.sendResponseHeaders(401, -1);
            exchange.close();
        });
        jira.start();
        try {
            JiraConnectImpl jiraConnect = new Confluence("http://localhost:" + jira.getAddress().getPort(), List.of(), Option::none)
                    .component(JiraConnectImpl.class);
            ResponseException e = assertThrows(ResponseException.class, () -> jiraConnect.getJiraRequest("rest/api/2/field"));
            assertInstanceOf(CredentialsRequiredException.class, e.getCause());
        } finally {
            jira.stop(0);
        }
    }

    @Test
    void otherStatusKeepsTheResponse() {
        ResponseStatusException e = assertThrows(ResponseStatusException.class,
                () -> confluence.component(JiraConnectImpl.class).getJiraRequest("/rest/api/2/issue/DEMO-99"));
        assertEquals(404, e.getResponse().getStatusCode());
    }

    @Test
    void imageComesBackBase64Encoded() throws Exception {
        // An absolute URL on the test Jira works as well as a path; the expected text is the
        // file's bytes in standard Base64.
        assertEquals(Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/jira-data/attachments/logo.png"))),
                confluence.component(JiraConnectImpl.class).getJiraRequest(jiraUrl + "/secure/attachment/20001/logo.png"));
    }

    @Test
    void imageArrivingInTwoPartsIsReadWhole() throws Exception {
        byte[] png = Files.readAllBytes(Paths.get("stubs/jira-data/attachments/logo.png"));
        // The stream hands out the PNG as its first 10 bytes and then the rest, so a reader that
        // stops after one read would return a cut-off image.
        InputStream body = new SequenceInputStream(new ByteArrayInputStream(png, 0, 10), new ByteArrayInputStream(png, 10, png.length - 10));
        Response image = new Response() {
            public boolean isSuccessful() { return true; }
            public int getStatusCode() { return 200; }
            public String getStatusText() { return "OK"; }
            public String getHeader(String name) { return "image/png"; }
            // Throws, so the test fails if the image is read as a string instead of from the
            // stream.
            public String getResponseBodyAsString() { throw new UnsupportedOperationException(); }
            public InputStream getResponseBodyAsStream() { return body; }
        };
        ApplicationLinkRequest request = new ApplicationLinkRequest() {
            public void execute(ResponseHandler<? super Response> handler) throws ResponseException {
                handler.handle(image);
            }

            public <R> R execute(ApplicationLinkResponseHandler<R> handler) throws ResponseException {
                return handler.handle(image);
            }
        };
        // A link whose request factory returns the canned request for any method and URL; both
        // execute methods pass the image response straight to the handler.
        ApplicationLink link = () -> (method, url) -> request;
        JiraConnectImpl jiraConnect = new JiraConnectImpl(new ApplicationLinkService() {
            public ApplicationLink getPrimaryApplicationLink(Class<?> type) { return link; }
            public Iterable<ApplicationLink> getApplicationLinks(Class<?> type) { return List.of(link); }
        });
        assertEquals(Base64.getEncoder().encodeToString(png), jiraConnect.getJiraRequest("/secure/attachment/20001/logo.png"));
    }
}
