/*
 * Renders a Confluence macro that pulls issues from Jira and embeds them in the page as hidden,
 * URL-encoded metadata for client-side scripts. execute checks the licence and the macro
 * parameters, then fetches Jira's field list and a JQL search over the space's primary Jira entity
 * link. It rewrites each issue's wiki description into view HTML, inlining image attachments as
 * base64 data URIs through executeRequest. Errors collect as HTML fragments, and any error
 * replaces the whole output with a red panel. The resolved as-of time and JQL are stored as a
 * content property keyed by the source id.
 */
package de.gardelia.macros;

import com.atlassian.applinks.api.ApplicationLink;
import com.atlassian.applinks.api.ApplicationLinkRequest;
import com.atlassian.applinks.api.ApplicationLinkRequestFactory;
import com.atlassian.applinks.api.ApplicationLinkResponseHandler;
import com.atlassian.applinks.api.ApplicationLinkService;
import com.atlassian.applinks.api.CredentialsRequiredException;
import com.atlassian.applinks.api.EntityLink;
import com.atlassian.applinks.api.EntityLinkService;
import com.atlassian.applinks.api.application.jira.JiraApplicationType;
import com.atlassian.applinks.api.application.jira.JiraProjectEntityType;
import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.content.render.xhtml.XhtmlException;
import com.atlassian.confluence.macro.Macro;
import com.atlassian.confluence.macro.MacroExecutionException;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.renderer.radeox.macros.MacroUtils;
import com.atlassian.confluence.spaces.Space;
import com.atlassian.confluence.spaces.SpaceManager;
import com.atlassian.confluence.util.HtmlUtil;
import com.atlassian.confluence.util.velocity.VelocityUtils;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.Request;
import com.atlassian.sal.api.net.Response;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.sal.api.net.ResponseHandler;
import com.atlassian.sal.api.net.ResponseStatusException;
import com.atlassian.velocity.htmlsafe.HtmlSafe;
import com.atlassian.webresource.api.assembler.PageBuilderService;
import com.google.common.collect.Iterables;

import de.gardelia.api.Common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.xml.stream.XMLStreamException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;

public class JiraSourceMacro implements Macro {

	private static final Logger log = LoggerFactory.getLogger(JiraSourceMacro.class);
	private final Common common;
	private final SpaceManager spaceManager;
	private final EntityLinkService entityLinkService;
	private final XhtmlContent xhtmlContent;
	private final ApplicationLinkService applicationLinkService;

	@Autowired
	public JiraSourceMacro(@Nonnull Common common, @ComponentImport PageBuilderService pageBuilderService,
			@ComponentImport EntityLinkService entityLinkService, @ComponentImport SpaceManager spaceManager,
			@ComponentImport XhtmlContent xhtmlContent,
			@ComponentImport ApplicationLinkService applicationLinkService) {
		this.common = common;
		this.spaceManager = spaceManager;
		this.entityLinkService = entityLinkService;
		this.xhtmlContent = xhtmlContent;
		this.applicationLinkService = applicationLinkService;
		// The plugin's web resource is requested once, when the macro object is constructed, not
		// on each execute call.
		pageBuilderService.assembler().resources()
				.requireWebResource("de.gardelia.confluence.plugins.jiraFieldsInConfluence:resources");
	}

	private static boolean isNumber(String text) {
		// Accepts only one or more ASCII digits, so signs, spaces and the empty string fail.
		return text.matches("^[0-9]+$");
	}

	public String getJiraRequest(String url) throws ResponseException {
		// Returns whatever the handler captured: base64 text for image content types, the raw body
		// otherwise.
		return executeRequest(url).getResponse();
	}

	/**
	 * The request goes through the Jira application link picked by getJiraApplicationLink, not the
	 * space's entity link used in execute.
	 */
	public JiraResponseHandler executeRequest(String requestUrl) throws ResponseException {
		ApplicationLink jiraApplicationLink = getJiraApplicationLink();
		ApplicationLinkRequestFactory requestFactory = jiraApplicationLink.createAuthenticatedRequestFactory();

		try {
			ApplicationLinkRequest request = requestFactory.createRequest(Request.MethodType.GET, requestUrl);
			JiraResponseHandler jiraResponseHandler = new JiraResponseHandler();
			request.execute(jiraResponseHandler);
			return jiraResponseHandler;
		} catch (CredentialsRequiredException e) {
			// Missing credentials surface as a ResponseException that wraps the
			// CredentialsRequiredException.
			throw new ResponseException(e);
		} catch (ResponseException e) {
			log.error("Error getting Application Links", e);

			// A 401 is turned into the same wrapped CredentialsRequiredException shape, so callers
			// see one form for both authentication cases; other response errors are logged and
			// rethrown unchanged.
			if (e instanceof ResponseStatusException && isUnauthorized((ResponseStatusException) e)) {
				throw new ResponseException(new CredentialsRequiredException(requestFactory, "Authentication necessary"));
			} else {
				throw e;
			}
		}
	}

	public ApplicationLink getJiraApplicationLink() throws ResponseException {
		// Prefers the primary Jira link and falls back to the first configured one; with none, an
		// unchecked RuntimeException is thrown rather than a ResponseException.
		ApplicationLink applicationLink = applicationLinkService.getPrimaryApplicationLink(JiraApplicationType.class);

		if (applicationLink == null) {
			applicationLink = Iterables.getFirst(applicationLinkService.getApplicationLinks(JiraApplicationType.class), null);
		}

		if (applicationLink == null) {
			throw new RuntimeException("Jira application link does not exist!");
		}

		return applicationLink;
	}

	/**
	 * One handler is created per request; getResponse returns null until handle has completed
	 * successfully.
	 */
	private static class JiraResponseHandler implements ResponseHandler<Response> {
		private String response;

		public void handle(Response response) throws ResponseException {
			if (!response.isSuccessful()) {
				// Non-success statuses become ResponseStatusException so executeRequest can read
				// the status code and detect 401.
				throw new ResponseStatusException(response.getStatusText(), response);
			} else {
				try {
					String mimeType = response.getHeader("Content-Type");

					// Image bodies are base64-encoded so getJiraAttachment can drop them directly
					// into a data URI.
					if (mimeType.startsWith("image/")) {
						byte[] byteArray = response.getResponseBodyAsStream().readAllBytes();
						this.response = Base64.getEncoder().encodeToString(byteArray);
					} else {
						this.response = response.getResponseBodyAsString();
					}
				} catch (Exception e) {
					// Any read or encoding failure is rethrown as ResponseException.
					throw new ResponseException(e);
				}
			}
		}

		public String getResponse() {
			return this.response;
		}
	}

	private boolean isUnauthorized(ResponseStatusException e) {
		return e.getResponse().getStatusCode() == 401;
	}

	@HtmlSafe
	private String convertToHTML(String storage) throws XMLStreamException, XhtmlException {
		// A new, unsaved Page only supplies a page context for the conversion, so the renderer
		// does not see the page hosting the macro.
		Page page = new Page();
		ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
		return xhtmlContent.convertWikiToView(storage, conversionContext, null);
	}

	/**
	 * attachmentName is the whole wiki token with its exclamation marks; for
	 * "!shot.png|align=right!" the bar is at 9, filename becomes "shot.png" and style
	 * "align=right", while "!shot.png!" yields "shot.png" with an empty style.
	 */
	private String getJiraAttachment(String content, JSONObject issueFields, String attachmentName) {
		// extract attachment name
		Integer pos = attachmentName.indexOf("|");
		String filename = attachmentName.substring(1, pos > 0 ? pos : attachmentName.length() - 1);
		String style = pos > 0 ? attachmentName.substring(pos + 1, attachmentName.length() - 1) : "";
		String uri = "";
		String mimeType = "";
		
		// Only the three align options are mapped; any other text after the bar is copied into the
		// style attribute as is, and center yields an empty style.
		if ("align=left".equals(style)) {
			style = "float:left;";
		} else if ("align=right".equals(style)) {
			style = "float:right;";
		} else if ("align=center".equals(style)) {
			style = "";
		}

		// find attachment URI
		JSONArray attachments = issueFields.getJSONArray("attachment");

		// The first attachment whose filename matches exactly wins; with no match uri stays empty
		// and content is returned unchanged.
		for (Integer i = 0; i < attachments.length(); i++) {
			if (attachments.getJSONObject(i).getString("filename").equals(filename)) {
				uri = attachments.getJSONObject(i).getString("content");
				mimeType = attachments.getJSONObject(i).getString("mimeType");
				break;
			}
		}

		if (uri.length() > 0) {
			try {
				// The img tag is wrapped in a titled code block so wiki conversion leaves it as
				// escaped text in a recognisable panel, which convertWikiToHTML later turns back
				// into a real img tag.
				String response = getJiraRequest(uri);
				String image = "{code:title=psit}<img alt=\"" + filename + "\" style=\"" + style + "\" src=\"data:"
						+ mimeType + ";base64," + response + "\">{code}";
				// Every occurrence of the token is replaced, with both pattern and replacement
				// quoted literally; on failure the stack trace is printed and the token stays.
				content = content.replaceAll(Pattern.quote(attachmentName), Matcher.quoteReplacement(image));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return content;
	}

	/**
	 * Returns the issue's fields object with the named field rewritten; content that already
	 * contains a closing tag is treated as HTML and only has its code-block markers stripped,
	 * otherwise it is converted and the exact rendered code panel markup is matched and replaced
	 * by an img tag.
	 */
	private JSONObject convertWikiToHTML(JSONObject issue, String fieldName) throws XMLStreamException, XhtmlException {
		// The base URL is the self link up to "/rest/api/", so "<base>/rest/api/2/issue/10001"
		// gives "<base>", used to point "[text|KEY-12]" links at "<base>/browse/KEY-12".
		String jiraBaseurl = issue.getString("self").split("/rest/api/")[0];
		JSONObject fields = issue.getJSONObject("fields");
		String content = fields.getString(fieldName);

		if (content != null) {
			// trim and treat the literal "null" as empty
			content = content.trim();

			// The literal string "null" is treated as an empty field.
			if ("null".equals(content)) {
				content = "";
			}

			// point issue links to the Jira browse URL
			content = content.replaceAll("\\[([^\\[\\]]*)[|]([A-Z]*[-][0-9]*)\\]", "[$1|" + jiraBaseurl + "/browse/$2]");

			// insert attachments as code-block with unique HTML structure
			try {
				// Tokens are runs between exclamation marks containing no spaces or further
				// exclamation marks.
				Pattern pattern = Pattern.compile("!([^! ]*)!");

				// get matcher
				Matcher matcher = pattern.matcher(content);

				// The matcher keeps scanning the text it was created on, so reassigning content
				// inside the loop does not disturb the iteration.
				while (matcher.find()) {
					content = getJiraAttachment(content, fields, matcher.group());
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// only convert if it is not yet HTML
			if (!Pattern.compile("</[a-zA-Z]").matcher(content).find()) {
				// trigger the wiki-to-html conversion
				content = convertToHTML(content);
				// unescape attachments inserted as code-blocks with unique HTML structure
				content = content.replaceAll(
						"<div class=\"code panel pdl conf-macro output-block\" data-hasbody=\"true\" data-macro-name=\"code\" style=\"border-width: 1px;\">" +
								"<div class=\"codeHeader panelHeader pdl\" style=\"border-bottom-width: 1px;\"><b>psit</b></div>" +
								"<div class=\"codeContent panelContent pdl\">\n" +
								"<pre class=\"syntaxhighlighter-pre\" data-syntaxhighlighter-params=\"brush: java; gutter: false; theme: Confluence\" " +
								"data-theme=\"Confluence\">" +
								"&lt;img alt=&quot;([^&]*)&quot; style=&quot;([^&]*)&quot; src=&quot;data:image/([^;]*);base64,([^&]*)&quot;&gt;" +
								"</pre>\n</div></div>",
						"<img alt=\"$1\" style=\"$2\" src=\"data:image/$3;base64,$4\">");
			} else {
				// unescape attachments inserted as code-blocks with unique HTML structure
				content = content.replaceAll("[{]code:title=psit[}]([^{]+)[{]code[}]", "$1");
			}

			// The result is written into the same fields object held by the issue, so the issue's
			// JSON later carries the converted text.
			fields.put(fieldName, content);
		}
		return fields;
	}

	public String execute(Map<String, String> params, String bodyContent, ConversionContext context)
			throws MacroExecutionException {
		String html       = "";
		String error      = "";

		// When unlicensed, only the licence information is rendered and no Jira requests are made.
		if (!common.isLicensed()) {
			Map<String, Object> velocityParams = MacroUtils.defaultVelocityContext();
			velocityParams.put("jiraSource", params.get("Source"));
			velocityParams.put("isLicensed", common.isLicensed());
			velocityParams.put("licenseError", common.getLicenseError());
			return VelocityUtils.getRenderedTemplate("/templates/jiraSource-view.vm", velocityParams);
		}
			
        Space contextSpace   = spaceManager.getSpace(context.getSpaceKey());
		// Non-alphanumerics become underscores, so Source "Sprint 1/A" gives "Sprint_1_A" and the
		// id "psit_Sprint_1_A".
		String jiraSource    = params.get("Source").replaceAll("[^a-zA-Z0-9]", "_");
		String id            = "psit_" + jiraSource;
		String jql           = params.get("JQL");
		Integer maxLimit     = 10;
        EntityLink entityLink = entityLinkService.getPrimaryEntityLink(contextSpace, JiraProjectEntityType.class);		
        
        // Absent or empty maxLimit means 50; a number is capped at 50, so "120" gives 50 and "7"
        // gives 7; non-numeric input only adds an error.
        if (params.get("maxLimit") != null && params.get("maxLimit").length() != 0) {
			if (isNumber(params.get("maxLimit"))) {
				maxLimit = Math.min(50, Integer.parseInt(params.get("maxLimit")));
			} else {
				error = error + "<div style=\"padding-bottom:10px;\">Max. Rows is not numeric: please enter numbers only (maximum is 50 rows)</div>";
			}
		} else {
			maxLimit = 50;
		}
		
		if (jql == null || jql.trim().length() == 0) {
			error = error + "<div style=\"padding-bottom:10px;\">JQL is required: please specify one of your favorite filters to automatically get its JQL or enter a valid JQL manually</div>";
		}
		
		if (jiraSource == null || jiraSource.trim().length() == 0) {
			error = error + "<div style=\"padding-bottom:10px;\">Jira Source ID is required: please enter a unique name to be referenced by macros 'Jira Field' and/or 'Jira Field List' on this page</div>";
		}

        if (entityLink == null) {
        	error = error + "<div style=\"padding-bottom:10px;\">No AppLink to a Jira Project for this space " + contextSpace.getName() + "(" + contextSpace.getKey() + ") configured, but this is a prerequisite for Jira integration</div>";
		}

		if (error.length() == 0) {
			// store asOf and JQL (if exists) as page property
			String asOf = params.get("AsOf1") + " " + ((params.get("AsOf2") != null && params.get("AsOf2").length() > 0) ? params.get("AsOf2") : "23:59");
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			Date historyDate = null;
			
			try {
				// An absent, empty or literal "null" AsOf1 clears asOf and leaves historyDate
				// null, so no changelog is requested; a parse failure is logged and ends the same
				// way.
				if (params.get("AsOf1") != null && params.get("AsOf1").length() > 0 && !"null".equals(params.get("AsOf1"))) {
					historyDate = dateFormat.parse(asOf);
				} else {
					asOf = "";
				}
			} catch (ParseException e1) {
				log.warn("\n\n\n[jiraFieldsInConfluence] Invalid configuration of parameter 'asOf' for JiraSource '" + params.get("Source") + "': 'YYYY-MM-DD hh:mm' but retrieved '" + asOf + "'\n\n\n");
				asOf = "";
			}

			// The data-total attribute is left open here and completed once the search total is
			// known.
			html = "<fieldset id=\"" + id + "\" class=\"hidden jiraDataSource\" data-total=\"";
			// The space's primary entity link decides which Jira instance is queried here.
			ApplicationLinkRequestFactory requestFactory = entityLink.getApplicationLink().createAuthenticatedRequestFactory();

			// 
			// get Fields 
			//
	        try {
				ApplicationLinkRequest request = requestFactory.createRequest(Request.MethodType.GET, "/rest/api/2/field");
				// Both callbacks return the body, so a credentials-required response is passed on
				// as if it were data.
				String responseBody   = request.execute(new ApplicationLinkResponseHandler<String>() {
					public String credentialsRequired(Response response) throws ResponseException {
						return response.getResponseBodyAsString();
					}
					public String handle(Response response) throws ResponseException {
						return response.getResponseBodyAsString();
					}
				});
				// The full field list is embedded URL-encoded in a meta tag ahead of the issues.
				String                    fieldsString = "<meta name=\"fields\" content=\"" + encodeValue(responseBody, true) + "\"/>";
				
				// 
				// get Issues 
				//
				request = requestFactory.createRequest(Request.MethodType.GET, "/rest/api/2/search?jql=" + encodeValue(jql, false) + "&fields=*all&maxResults=" + maxLimit + (historyDate != null ? "&expand=changelog" : ""));
				// The search URL carries the encoded JQL, all fields, the row limit and, only with
				// a history date, the changelog expansion.
				responseBody   = request.execute(new ApplicationLinkResponseHandler<String>() {
					public String credentialsRequired(Response response) throws ResponseException {
						return response.getResponseBodyAsString();
					}
					public String handle(Response response) throws ResponseException {
						return response.getResponseBodyAsString();
					}
				});
				JSONObject result            = new JSONObject(responseBody);
				JSONArray issues             = result.getJSONArray("issues");
				

				// Closes the fieldset tag with the total, the re-encoded JQL, the limit and the
				// HTML-escaped as-of text.
				html = html + result.getString("total") + "\" data-startAt=\"0\" data-jql=\"" + encodeValue(jql, true) + "\" data-maxLimit=\"" + maxLimit + "\" data-asOf=\"" + HtmlUtil.htmlEncode(asOf) + "\">" + fieldsString;
				
				for (Integer i=0; i < issues.length(); i++) {
					JSONObject issue   = issues.getJSONObject(i);
					JSONObject fields  = issue.getJSONObject("fields");
					
					// A failure converting one description only prints a stack trace; that issue
					// is still emitted with its original fields.
					try {
						String description = fields.getString("description");
						
						// A literal "null" description is stored as empty without calling
						// convertWikiToHTML.
						if ("null".equals(description.trim())) {
							description = "";
							fields.put("description", description);
						} else {
							fields = convertWikiToHTML(issue, "description");
						}
					} catch (Exception e) {
						e.printStackTrace();
					}					
					
					// The whole issue JSON, including the converted description, is URL-encoded
					// into a meta tag keyed by issue key.
					html = html + "<meta data-issue=\"" + issue.getString("key") + "\" content=\"" + encodeValue(issue.toString(), true) + "\">";
				}
			} catch (Exception e) {
				e.printStackTrace();
				// Any fetch or parse failure adds an error, so the red panel replaces the output
				// even though the script and property steps below still run.
				error = error + "<div style=\"padding-bottom:10px;\">Cannot retrieve data from Jira.</div>";
			}

			html = html + "</fieldset><script>$(function() {";

			// With a history date, field history is updated first and the field lists and fields
			// are refreshed in its callback; otherwise they are refreshed directly on document
			// ready.
			if (historyDate != null) {
				html = html + 
					"psitJiraFields.updateFieldHistory(\"" + jiraSource + "\"," + historyDate.getTime() +
					", function() {" +
					"  psitJiraFields.updateFieldLists(\"" + jiraSource + "\",-1);" +
					"  psitJiraFields.updateFields(\"" + jiraSource + "\");" +
					"});";
			} else {
				html = html + 
					"  psitJiraFields.updateFieldLists(\"" + jiraSource + "\",-1);" +
					"  psitJiraFields.updateFields(\"" + jiraSource + "\");";
			}
				
			html = html + "});</script>";

			ContentProperties contentProperties = context.getEntity().getProperties();
			// The property value is "asOf|jql", so without an as-of date it is just "|" followed
			// by the JQL.
			contentProperties.setStringProperty(id, asOf + "|" + jql);
	    }
		
		// The error panel calls the client error handler after a one-second delay.
		if (error.length() > 0) {
			return 
				"<div style=\"padding:10px;border:1px solid red;border-radius:4px;background-color:#ffd1d1\"><p><b>Jira Source</b></p>" +
				error + 
				"</div><script>setTimeout(function() { psitJiraFields.error(); }, 1000);</script>"; 
		} else {
			Map<String, Object> velocityParams = MacroUtils.defaultVelocityContext();
			velocityParams.put("html", html);
			velocityParams.put("isLicensed", common.isLicensed());
			velocityParams.put("licenseError", common.getLicenseError());
			
			return VelocityUtils.getRenderedTemplate("/templates/jiraSource-view.vm", velocityParams); 
		}
	}
	
	/**
	 * With the flag set, spaces become "%20" first and the encoder then turns "%" into "%25", so
	 * "a b" yields "a%2520b"; without it "a b" yields "a+b".
	 */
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

	public BodyType getBodyType() {
		// The macro takes no body.
		return BodyType.NONE;
	}

	public OutputType getOutputType() {
		return OutputType.INLINE;
	}	
}
