/*
 * Renders the app's three macros through pages of the licensed Confluence and checks the HTML they
 * emit. For jira-source that is the fieldset with the field list and per-issue JSON in meta tags;
 * for jira-field and jira-field-list it is their data attributes. Red error boxes appear for bad
 * or missing parameters. Each request goes to /pages/<id>/<macro> in space DEMO with the macro
 * parameters as the query string. Some checks read back, through the REST resource, the source a
 * jira-source macro stored on its page.
 */
package de.gardelia.macros;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.upm.api.util.Option;

import de.gardelia.StandIns;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Base64;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MacrosTest extends StandIns {
    /**
     * Style of the box the macros draw around an error message.
     */
    private static final String RED_BOX = "border:1px solid red";

    @BeforeAll
    static void startLicensed() throws Exception {
        start(() -> Option.some(license(null, true)));
    }

    /**
     * pageAndMacro is page id and macro name, e.g. "11/jira-source"; params must already be
     * URL-encoded.
     */
    private static String macro(String pageAndMacro, String params) throws Exception {
        return get("/pages/" + pageAndMacro + "?spaceKey=DEMO&" + params);
    }

    private static String decodedMeta(String html, String name) {
        // Finds the first meta tag whose attribute text is exactly name, e.g. name="fields" or
        // data-issue="DEMO-1".
        Matcher meta = Pattern.compile("<meta " + name + " content=\"([^\"]*)\"").matcher(html);
        assertTrue(meta.find(), name);
        // Spaces are encoded twice: URLDecoder turns %2520 into %20, and the replace then makes
        // that a space, e.g. Footer%2520links becomes "Footer links".
        return URLDecoder.decode(meta.group(1), StandardCharsets.UTF_8).replace("%20", " ");
    }

    @Test
    void jiraSourcePutsTheIssuesOnThePage() throws Exception {
        String html = macro("11/jira-source", "Source=Main&JQL=" + URLEncoder.encode("project = DEMO AND labels = web", StandardCharsets.UTF_8));
        // Two issues match the JQL, so data-total is 2, and the source id Main names the fieldset
        // psit_Main.
        assertTrue(html.startsWith("<fieldset id=\"psit_Main\" class=\"hidden jiraDataSource\" data-total=\"2\""), html);
        assertEquals("Key", new JSONArray(decodedMeta(html, "name=\"fields\"")).getJSONObject(0).getString("name"));
        JSONObject issue = new JSONObject(decodedMeta(html, "data-issue=\"DEMO-1\""));
        String png = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/jira-data/attachments/logo.png")));
        // Images in a description are inlined as data URIs holding the attachment's Base64 bytes.
        assertTrue(issue.getJSONObject("fields").getString("description").contains("<img alt=\"logo.png\" style=\"\" src=\"data:image/png;base64," + png + "\">"));
        assertEquals("Two columns, the logo at the <b>top</b>.",
                new JSONObject(decodedMeta(html, "data-issue=\"DEMO-2\"")).getJSONObject("fields").getString("description"));
        // Without AsOf the list update gets -1 where the as-of test below expects a time in
        // milliseconds.
        assertTrue(html.contains("psitJiraFields.updateFieldLists(\"Main\",-1);  psitJiraFields.updateFields(\"Main\");"));
        assertTrue(confluence.requiredResources.contains("de.gardelia.confluence.plugins.jiraFieldsInConfluence:resources"));
        JSONObject source = new JSONArray(get(REST + "jiraSources?pageId=11")).getJSONObject(0);
        assertEquals("project = DEMO AND labels = web", source.getString("jql"));
        assertEquals("", source.getString("asOf"));
    }

    @Test
    void jiraSourceAsOfIsThatMoment() throws Exception {
        String html = macro("12/jira-source", "Source=Then&JQL=key%3DDEMO-2&AsOf1=2026-03-01&AsOf2=12:30");
        // AsOf1 and AsOf2 are read as a local date and time in the JVM's default zone, and the
        // script receives that moment as epoch milliseconds.
        long moment = LocalDateTime.of(2026, 3, 1, 12, 30).atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
        assertTrue(html.contains("psitJiraFields.updateFieldHistory(\"Then\"," + moment + ","), html);
        assertTrue(new JSONObject(decodedMeta(html, "data-issue=\"DEMO-2\"")).has("changelog"));
        assertEquals("2026-03-01 12:30", new JSONArray(get(REST + "jiraSources?pageId=12")).getJSONObject(0).getString("asOf"));
    }

    @Test
    void jiraSourceRedBoxes() throws Exception {
        assertTrue(macro("13/jira-source", "Source=A").contains("JQL is required"));
        assertTrue(macro("13/jira-source", "Source=A&JQL=key%3DDEMO-1&maxLimit=ten").contains("Max. Rows is not numeric"));
        // Space OTHER has no Jira link, unlike DEMO, so the macro shows the no-AppLink box.
        String unlinked = get("/pages/14/jira-source?spaceKey=OTHER&Source=A&JQL=key%3DDEMO-1");
        assertTrue(unlinked.contains(RED_BOX) && unlinked.contains("No AppLink to a Jira Project for this space"), unlinked);
    }

    @Test
    void jiraFieldByKeyOrBySource() throws Exception {
        String byKey = macro("15/jira-field", "IssueKey=DEMO-1&FieldName=issuekey");
        assertTrue(byKey.contains("data-source=\"None\" data-field=\"issuekey\"") && byKey.contains("data-value=\"DEMO-1\""), byKey);
        assertTrue(macro("15/jira-field", "IssueKey=DEMO-3&FieldName=summary").contains("data-value=\"Footer%2520links\""));
        String bySource = macro("15/jira-field", "JiraSource=Main&FieldName=status&ShowFieldName=true");
        assertTrue(bySource.contains("data-source=\"Main\" data-field=\"status\"") && bySource.contains("data-value=\"\""), bySource);
        // A source id that is a single space counts as none, so the issue key is used instead.
        assertTrue(macro("15/jira-field", "JiraSource=%20&IssueKey=DEMO-1&FieldName=issuekey").contains("data-value=\"DEMO-1\""));
        String unknown = macro("15/jira-field", "IssueKey=DEMO-99&FieldName=summary");
        assertTrue(unknown.contains(RED_BOX) && unknown.contains("Cannot retrieve data from Jira."), unknown);
        String neither = macro("15/jira-field", "FieldName=status");
        assertTrue(neither.contains(RED_BOX) && neither.contains("Issue Key <b>OR</b> Jira Source ID is required"), neither);
    }

    @Test
    void jiraFieldListCarriesItsBody() throws Exception {
        String html = macro("16/jira-field-list", "JiraSource=Main&CSS-Row=row&maxLimit=80&body=" + URLEncoder.encode("<b>a b</b>", StandardCharsets.UTF_8));
        // maxLimit 80 comes out as 50, and the body is URL-encoded with its space encoded twice as
        // %2520.
        assertTrue(html.contains("data-source=\"Main\" data-maxlimit=\"50\" data-css=\"row\" data-body=\"%3Cb%3Ea%2520b%3C%2Fb%3E\""), html);
        // None as the source gives an empty data-source, while maxLimit 20 stays 20.
        assertTrue(macro("16/jira-field-list", "JiraSource=None&maxLimit=20").contains("data-source=\"\" data-maxlimit=\"20\""));
    }
}
