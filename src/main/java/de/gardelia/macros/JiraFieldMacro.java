/*
 * Renders one Jira issue field inline on a Confluence page, either by fetching the issue itself or
 * by passing a Jira source reference to the template. execute resolves the page's space and its
 * primary entity link to a Jira project, and collects HTML error fragments when both key and
 * source are missing or the link is absent. With a source selected, it fills the context with an
 * empty value and a timestamp. With an issue key, it GETs the issue REST resource through the
 * link, then extracts and encodes the requested field. Any collected error replaces the rendered
 * template with a red error box.
 */
package de.gardelia.macros;

import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.atlassian.webresource.api.assembler.PageBuilderService;

import de.gardelia.api.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.Map;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JiraFieldMacro implements Macro {

    private static final Logger log = LoggerFactory.getLogger(JiraFieldMacro.class);

    private final Common common;

    private final PageBuilderService pageBuilderService;

    private final SpaceManager spaceManager;

    private final EntityLinkService entityLinkService;

    @Autowired
    public JiraFieldMacro(
            @Nonnull Common common,
            @ComponentImport final PageBuilderService pageBuilderService,
            @ComponentImport final EntityLinkService entityLinkService,
            @ComponentImport final SpaceManager spaceManager
    ) {
        this.common = common;
        this.pageBuilderService = pageBuilderService;
        this.spaceManager = spaceManager;
        this.entityLinkService = entityLinkService;
    }


    public String execute(Map<String, String> params, String bodyContent, ConversionContext conversionContext) throws MacroExecutionException {

        String html = "";
        String error = "";

        Map<String, Object> context = MacroUtils.defaultVelocityContext();

        // contextSpace is dereferenced only when the entity link is missing, to name the space in
        // the error.
        Space contextSpace = spaceManager.getSpace(conversionContext.getSpaceKey());

        String source = params.get("JiraSource");
        String field = params.get("FieldName") ;
        String css = params.get("CSS-Field") ;

        String showFieldName = params.get("ShowFieldName") ;
        String cssFieldName = params.get("CSS-FieldName") ;

        String key = params.get("IssueKey");


        // Unlicensed renders make no Jira request; they put only the field name and the license
        // details into the context.
        if (!common.isLicensed()) {
            context.put("field", field);
            context.put("isLicensed", common.isLicensed());
            context.put("licenseError", common.getLicenseError());
        } else {
            EntityLink entityLink = entityLinkService.getPrimaryEntityLink(contextSpace, JiraProjectEntityType.class);

            // Both checks run before any request, so every missing prerequisite is reported
            // together. A key or source made only of whitespace counts as missing.
            if ((source == null || source.trim().length() == 0) && (key == null || key.trim().length() == 0)) {
                error += "<div class=\"missingKeyOrSource\" style=\"padding-bottom:10px;\">Issue Key <b>OR</b> Jira Source ID is required: please enter a valid issue key or select a specified Jira Source of this page.</div>";
            }

            if (entityLink == null) {
                log.error("[JiraFieldsInConfluence] Missing AppLink between Confluence space and Jira project");
                error += "<div style=\"padding-bottom:10px;\">No AppLink to a Jira Project for this space " + contextSpace.getName() + "(" + contextSpace.getKey() + ") configured, but this is a prerequisite for Jira integration</div>";
            }

            // The request factory is built only when no error was collected, which also guarantees
            // that entityLink is non-null here.
            if (error.length() == 0) {
                final ApplicationLinkRequestFactory requestFactory = entityLink.getApplicationLink().createAuthenticatedRequestFactory();
                try {
                    // The same timestamp string goes into the context on both branches.
                    Long timestamp = new Date().getTime();

                    // A chosen source takes precedence over an issue key. The template rendered
                    // here is rendered again after the try with the same context, so this html is
                    // replaced.
                    if (source != null && source.trim().length() > 0 && !"None".equals(source)) {
                        context.put("source", source);
                        context.put("field", field);
                        context.put("css", css);
                        context.put("showFieldName", showFieldName);
                        context.put("cssFieldName", cssFieldName);
                        context.put("value", "");
                        context.put("timestamp", timestamp.toString());
                        context.put("isLicensed", true);
                        context.put("licenseError", "");

                        html = VelocityUtils.getRenderedTemplate("/templates/jiraField-view.vm", context);
                    } else if (key != null) {
                        // The key becomes one encoded path segment, so ABC-1 requests
                        // /rest/api/2/issue/ABC-1?expand=all,changelog, while a slash in a key is
                        // sent as %2F and cannot add path steps.
                        ApplicationLinkRequest request = requestFactory.createRequest(Request.MethodType.GET, "/rest/api/2/issue/" + encodePathSegment(key) + "?expand=all,changelog");

                        // Only a successful response's body goes on to JSON parsing; a credentials-required
                        // or failed response throws and is reported below.
                        String responseBody = request.execute(
                                (new ApplicationLinkResponseHandler<String>() {
                                    // Called when the link needs user authorization. Throwing a
                                    // status exception sends this case to the catch below, like
                                    // any other failure.
                                    public String credentialsRequired(Response response) throws ResponseException {
                                        throw new ResponseStatusException(response.getStatusText(), response);
                                    }

                                    public String handle(Response response) throws ResponseException {
                                        if (!response.isSuccessful()) {
                                            throw new ResponseStatusException(response.getStatusText(), response);
                                        }
                                        return response.getResponseBodyAsString();
                                    }
                                })
                        );

                        JSONObject issue = new JSONObject(responseBody);
                        String self = issue.getString("self");

                        context.put("source", "None");
                        context.put("field", field);
                        context.put("css", css);
                        context.put("showFieldName", showFieldName);
                        context.put("cssFieldName", cssFieldName);
                        // Parses the same response body again to pick out the field. Spaces are
                        // doubly encoded as in the list macro, so a value In Progress becomes
                        // In%2520Progress.
                        context.put("value", encodeValue(getIssueFieldContent(responseBody, field), true));
                        context.put("timestamp", timestamp.toString());
                        context.put("jiraBaseurl", self);
                        context.put("isLicensed", common.isLicensed());
                        context.put("licenseError", common.getLicenseError());
                    }
                } catch (CredentialsRequiredException | ResponseException e) {
                    e.printStackTrace();
                    error += "<div style=\"padding-bottom:10px;\">Cannot retrieve data from Jira.</div>";
                }

                // Reached whenever validation passed, even after a failed fetch.
                pageBuilderService.assembler().resources().requireWebResource("de.gardelia.confluence.plugins.jiraFieldsInConfluence:resources");
            }
        }

        // Rendered on every path, including the unlicensed one; the check below decides whether
        // this output is returned.
        html = VelocityUtils.getRenderedTemplate("/templates/jiraField-view.vm", context);

        // Collected errors replace the template output entirely with one red box that lists each
        // message.
        if (error.length() > 0) {
            return "<div style=\"padding:10px;border:1px solid red;border-radius:4px;background-color:#ffd1d1\"><p><b>Jira Field</b></p>" + error + "</div>";
        }

        return html;
    }

    private static String encodeValue(String value, Boolean treatSpaceAsPercent20) {
        try {
            if (treatSpaceAsPercent20) {
                value = value.replaceAll(" ", "%20");
            }
            return URLEncoder.encode(value, StandardCharsets.UTF_8.toString());
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Encodes a value as a single URL path segment. Spaces become %20 rather than +, and a literal
     * plus is already %2B, so only spaces change. A bare . or .. becomes %2E or %2E%2E so that it
     * cannot act as a relative path step.
     */
    private static String encodePathSegment(String segment) {
        try {
            String encoded = URLEncoder.encode(segment, StandardCharsets.UTF_8.toString()).replace("+", "%20");
            if (".".equals(encoded) || "..".equals(encoded)) {
                encoded = encoded.replace(".", "%2E");
            }
            return encoded;
        } catch (UnsupportedEncodingException ex) {
            throw new RuntimeException(ex.getCause());
        }
    }

    /**
     * Reads fields as a string and parses it again as an object. issuekey is answered from the
     * issue's top-level key, not from fields. Any parse or lookup failure, including a missing
     * field, prints the stack trace and returns an empty string.
     */
    private String getIssueFieldContent(String issueAsString, String fieldId) {
        try {
            JSONObject issue = new JSONObject(issueAsString);
            JSONObject fields = new JSONObject(issue.getString("fields"));

            if (fields == null) {
                return "";
            } else {
                if ("issuekey".equals(fieldId)) {
                    return issue.getString("key");
                } else {
                    return fields.getString(fieldId);
                }
            }
        } catch (Exception err) {
            err.printStackTrace();
            return "";
        }
    }

    /**
     * This macro takes no body, and its output is placed inline within the surrounding text.
     */
    public BodyType getBodyType() {
        return BodyType.NONE;
    }

    public OutputType getOutputType() {
        return OutputType.INLINE;
    }
}
