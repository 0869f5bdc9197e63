/*
 * Exposes REST endpoints for a Confluence plugin that relays Jira REST calls through
 * JiraConnectImpl, reports the plugin's license state, and keeps per-page Jira query definitions
 * as page content properties. The search endpoint parses Jira's JSON and rewrites each issue's
 * description in place. Issue-key links become browse URLs, attachment references become inline
 * base64 images, and wiki markup is rendered to HTML. Page sources are written by the POST and
 * read by the GET on the same path, sharing the "psit_" property prefix and an "asOf|jql" value
 * layout; writing needs EDIT permission on the page and reading needs VIEW.
 */
package de.gardelia.rest;

import com.atlassian.confluence.content.ContentProperties;
import com.atlassian.confluence.content.ContentProperty;
import com.atlassian.confluence.content.render.xhtml.ConversionContext;
import com.atlassian.confluence.content.render.xhtml.DefaultConversionContext;
import com.atlassian.confluence.core.ContentEntityObject;
import com.atlassian.confluence.pages.Page;
import com.atlassian.confluence.pages.PageManager;
import com.atlassian.confluence.security.Permission;
import com.atlassian.confluence.security.PermissionManager;
import com.atlassian.confluence.user.AuthenticatedUserThreadLocal;
import com.atlassian.confluence.xhtml.api.XhtmlContent;
import com.atlassian.json.jsonorg.JSONArray;
import com.atlassian.json.jsonorg.JSONObject;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;
import com.atlassian.sal.api.net.ResponseException;
import com.atlassian.velocity.htmlsafe.HtmlSafe;

import de.gardelia.api.Common;
import de.gardelia.impl.JiraConnectImpl;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;
import javax.ws.rs.Consumes;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/")
public class JiraResource {
	private static final Logger log = LoggerFactory.getLogger(JiraResource.class);

	private final Common common;
	private final JiraConnectImpl jiraConnectImpl;
	private final XhtmlContent xhtmlContent;

	PageManager pageManager;
	PermissionManager permissionManager;

	/**
	 * Only stores the injected collaborators; no Jira or license call is made during construction.
	 */
	JiraResource(final @Nonnull Common common, final @Nonnull JiraConnectImpl jiraConnectImpl, final @ComponentImport PageManager pageManager, final @ComponentImport XhtmlContent xhtmlContent, final @ComponentImport PermissionManager permissionManager ) throws ResponseException {
		this.common = common;
		this.jiraConnectImpl = jiraConnectImpl;
		this.pageManager = pageManager;
		this.permissionManager = permissionManager;
		this.xhtmlContent = xhtmlContent;
	}

	/**
	 * Both outcomes answer with status 200, so clients must read the "licensed" flag; only the
	 * unlicensed body carries a "msg" with the license error.
	 */
	@GET
	@Path ("license")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response hasValidLicense() throws ResponseException {
		if (common.isLicensed()) {
			return Response.ok("{\"licensed\":true}").build();
		} else {
			JSONObject licenseStatus = new JSONObject();
			licenseStatus.put("licensed", false);
			licenseStatus.put("msg", String.valueOf(this.common.getLicenseError()));
			return Response.ok(licenseStatus.toString()).build();
		}
	}
	
	@GET
	@Path ("field")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getFields() throws ResponseException {
		// The relative path is handed to getJiraRequest, and Jira's body is returned unchanged.
		UriBuilder uriBuilder = UriBuilder.fromPath("").path("rest/api/2/field");
		return Response.ok(this.jiraConnectImpl.getJiraRequest(uriBuilder.build().toString() )).build();
	}

	@GET
	@Path ("getfilters")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getFilters() throws ResponseException {
		// Jira's favourite-filter list is passed through as is; the body is also logged at debug
		// level.
		UriBuilder uriBuilder = UriBuilder.fromPath("").path("/rest/api/2/filter/favourite");
		String response = this.jiraConnectImpl.getJiraRequest(uriBuilder.build().toString() );
		log.debug("[jiraFieldsInConfluence] get: "+ response);
		return Response.ok(response).build();
	}

	/**
	 * Renders Confluence wiki markup to view HTML against the context of a new, unsaved Page; on
	 * any exception the stack trace is printed and the empty string is returned.
	 */
	@HtmlSafe
	private String convertToHTML(String storage) {
		String view = "";
		Page page = new Page();
		try {
			ConversionContext conversionContext = new DefaultConversionContext(page.toPageContext());
			view = xhtmlContent.convertWikiToView(storage, conversionContext, null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return view;
	}

	/**
	 * attachmentName is the whole match including its bang delimiters. Example:
	 * "!a.png|align=right!" has its pipe at index 6, giving filename "a.png" and style
	 * "align=right", which becomes "float:right;". "!a.png!" has no pipe, giving "a.png" and an
	 * empty style. Any other style text is kept verbatim as CSS.
	 */
	private String getJiraAttachment( String content, JSONObject issueFields, String attachmentName) {
		Integer pos = attachmentName.indexOf("|");
		String filename = attachmentName.substring(1, (pos>0 ? pos : attachmentName.length()-1) );
		String style = (pos>0 ? attachmentName.substring(pos+1, attachmentName.length()-1) : "");
		String uri = "", mimeType = "";
		if ("align=left".equals( style )) { style = "float:left;"; }
		else if ("align=right".equals( style )) { style = "float:right;"; }
		else if ("align=center".equals( style ))  { style = ""; }

		// The first attachment whose filename matches exactly supplies the download URI and MIME
		// type; with no match, uri stays empty and content is returned unchanged.
		JSONArray attachments = issueFields.getJSONArray("attachment");
		for ( Integer i=0 ; i<attachments.length(); i++ ) {
			if( attachments.getJSONObject(i).getString("filename").equals( filename )) {
				uri = attachments.getJSONObject(i).getString("content");
				mimeType = attachments.getJSONObject(i).getString("mimeType");
				break;
			}
		}
		if( uri.length()>0 ) {
			try {
				String response = this.jiraConnectImpl.getJiraRequest( uri );
				// The image is wrapped in a code block titled psit so it survives wiki rendering
				// as escaped text, which convertWikiToHTML later matches and turns back into a
				// real img tag.
				String image = "{code:title=psit}<img alt=\""+ filename +"\" style=\""+ style +"\" src=\"data:"+ mimeType +";base64,"+ response +"\">{code}";
				// Quoting makes every literal occurrence of the reference get replaced, and keeps
				// any $ or backslash in the image text from being read as a group reference.
				content = content.replaceAll( Pattern.quote(attachmentName), Matcher.quoteReplacement(image) );
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return content;
	}

	/**
	 * Mutates the issue's fields object in place and returns that same object. The base URL is
	 * everything before "/rest/api/" in the issue's self link, so "host/rest/api/2/issue/1" yields
	 * "host".
	 */
	private JSONObject convertWikiToHTML( JSONObject issue, String fieldName ) {
		final String jiraBaseurl= issue.getString("self").split("/rest/api/")[0];
		JSONObject fields = issue.getJSONObject("fields");
		String content = fields.getString(fieldName);
		if( content!=null ) {
			content = content.trim();
			// A JSON null read as text comes back as "null"; it is blanked so the word is not
			// rendered.
			if( "null".equals( content )) { content=""; }

			// [link to PKEY-1234|PKEY-1234] ==> [link to PKEY-1234|{jiraBaseurl}/browse/PKEY-1234]
			content = content.replaceAll( "\\[([^\\[\\]]*)[|]([A-Z]*[-][0-9]*)\\]", "[$1|"+ jiraBaseurl +"/browse/$2]");

			try {	// get all attachments in description
				// The matcher keeps scanning the text as it was before any replacement, while each
				// found reference is replaced in the updated content. An exception stops further
				// replacements but keeps those already made.
				Matcher matcher = Pattern.compile("!([^! ]*)!").matcher( content );
				while( matcher.find() ) {
					content = getJiraAttachment( content, fields, matcher.group() );
				}
			} catch (Exception e) { e.printStackTrace();  }

			// Any closing tag such as "</p" marks the content as HTML already, so wiki rendering
			// is skipped for it.
			if( !Pattern.compile("</[a-zA-Z]").matcher( content ).find()) {	// try to convert JIRA Wiki to HTML
				content = convertToHTML( content );
				// convert code-block with embedded image back to a valid image-tag: <div class="code...
				content = content.replaceAll(
					"<div class=\"code panel pdl conf-macro output-block\" data-hasbody=\"true\" data-macro-name=\"code\" style=\"border-width: 1px;\">" +
						"<div class=\"codeHeader panelHeader pdl\" style=\"border-bottom-width: 1px;\">" +
							"<b>psit</b>" +
						"</div>" +
						"<div class=\"codeContent panelContent pdl\">\n" +
							"<pre class=\"syntaxhighlighter-pre\" data-syntaxhighlighter-params=\"brush: java; gutter: false; theme: Confluence\" data-theme=\"Confluence\">&lt;img alt=&quot;([^&]*)&quot; style=&quot;([^&]*)&quot; src=&quot;data:image/([^;]*);base64,([^&]*)&quot;&gt;</pre>\n" +
						"</div>" +
					"</div>", "<img alt=\"$1\" style=\"$2\" src=\"data:image/$3;base64,$4\">");
			} else {	// convert {code:title=psit} ... {code} ==> HTML
				// In HTML content the psit wrapper is simply stripped, leaving the raw img tag;
				// the body must contain no "{" for the pattern to match.
				content = content.replaceAll( "[{]code:title=psit[}]([^{]+)[{]code[}]", "$1");
			}

			// Writing back into fields changes the issue object the caller holds.
			fields.put(fieldName, content );
		}
		return fields;
	}


	/**
	 * maxResults defaults to 50 when empty, and all fields are requested. asOf is never sent to
	 * Jira; a non-empty value only adds the changelog and renderedFields expansions. Each issue's
	 * description is then rewritten before the JSON is returned.
	 */
	@POST
	@Path("search")
	@Consumes( MediaType.APPLICATION_FORM_URLENCODED )
	@Produces({MediaType.APPLICATION_JSON})
	public Response getIssues( @FormParam("jql") String jql, @FormParam("asOf") String asOf, @FormParam("startAt") String startAt, @FormParam("maxResults") String maxResults) throws ResponseException {
		UriBuilder uriBuilder = UriBuilder.fromPath("").path("/rest/api/2/search")
			.queryParam("jql", jql)
			.queryParam("startAt", startAt)
			.queryParam("maxResults", (maxResults.length()==0?"50":maxResults))
			.queryParam("fields", "*all");
		if ( asOf.length() > 0 ) {
			uriBuilder = uriBuilder.queryParam("expand", "changelog,renderedFields");
		}
		String response = this.jiraConnectImpl.getJiraRequest( uriBuilder.build().toString() );

		log.debug("[jiraFieldsInConfluence] startAt: "+ startAt + ", jql="+jql+", as of: "+asOf+" ===> "+ uriBuilder.build().toString() +" ==> "+ response );
		JSONObject result = new JSONObject(response);
		JSONArray issues = result.getJSONArray("issues");
		// The return value is ignored because convertWikiToHTML edits each issue inside result
		// directly.
		for( Integer i=0; i<issues.length(); i++ ) {
			convertWikiToHTML( issues.getJSONObject(i), "description" );
		}
		return Response.ok( result.toString() ).build();
	}

	/**
	 * Returns 403 without VIEW permission; otherwise every page property starting with "psit_"
	 * becomes an entry with the prefix-stripped id, its jql, and asOf.
	 */
	@GET
	@Path ("jiraSources")
	@Produces({MediaType.APPLICATION_JSON, MediaType.APPLICATION_XML})
	public Response getSources( @QueryParam("pageId") String contentId ) throws ResponseException {
		ContentEntityObject page = pageManager.getById( Long.parseLong( contentId ));
		if (!permissionManager.hasPermission( AuthenticatedUserThreadLocal.get(), Permission.VIEW, page )) {
			return Response.status( Response.Status.FORBIDDEN ).build();
		}
		String prefix = "psit_";
		JSONArray sources = new JSONArray();
		String asOf, jql;
		for (ContentProperty property : page.getProperties().asList() ) {
			if (property.getName().startsWith( prefix )) {
				// stored as "asOf|jql"
				String[] data = property.getStringValue().split("\\|", 2);
				// The split limit of 2 keeps pipes inside the query, so "|a|b" gives asOf "" and
				// jql "a|b".
				asOf = data[0];
				jql = data[1];

				JSONObject source = new JSONObject();
				source.put("id", property.getName().substring( prefix.length() ));
				source.put("jql", jql);
				// A stored asOf of "null" is reported as an empty string.
				source.put("asOf", (asOf.equals("null") ? "" : asOf));
				sources.put(source);
			}
		}
		String response = sources.toString();
		log.debug("[jiraFieldsInConfluence] get jiraSource: "+ response );
		return Response.ok( response ).build();
	}

	/**
	 * Returns 403 without EDIT permission on the page.
	 */
	@POST
	@Path("jiraSources")
	@Consumes( MediaType.APPLICATION_FORM_URLENCODED )
	@Produces({MediaType.APPLICATION_JSON})
	public Response postSources( @FormParam("pageId") String pageId, @FormParam("source") String source, @FormParam("jql") String jql, @FormParam("asOfDate") String asOfDate, @FormParam("asOfTime") String asOfTime ) throws ResponseException {
		ContentEntityObject page = pageManager.getById( Long.parseLong( pageId ));
		if (!permissionManager.hasPermission( AuthenticatedUserThreadLocal.get(), Permission.EDIT, page )) {
			return Response.status( Response.Status.FORBIDDEN ).build();
		}
		// Every non-alphanumeric character becomes an underscore, so "My Source-1" is stored as
		// "psit_My_Source_1", and names differing only in such characters share one property.
		String id = "psit_" + source.replaceAll("[^a-zA-Z0-9]", "_");
		// Without a date asOf is empty; with a date but no time the time defaults to "23:59".
		String asOf = (asOfDate!=null && asOfDate.length()>0) ? asOfDate + " "+ ((asOfTime!=null && asOfTime.length()>0) ? asOfTime : "23:59") : "";

		ContentProperties contentProperties = page.getProperties();
		// Stores "asOf|jql", replacing any earlier value under the same id; getSources splits it
		// back at the first pipe.
		contentProperties.setStringProperty( id, ( asOf +"|"+ jql ) );

		log.error("[jiraFieldsInConfluence] set jiraSource: "+ source );
		return Response.ok().build();
	}

}
