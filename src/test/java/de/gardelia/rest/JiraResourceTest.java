/*
 * Calls the app's REST resource on the Confluence, started without a licence, and checks its
 * answers. These cover the licence state, Jira's fields and filters passed through, and issue
 * search with descriptions turned into HTML. They also cover the Jira sources kept on a page under
 * view and edit permissions. Unlicensed, each of the three macros renders only a licence notice.
 * The test that changes confluence.permissions puts back an allow-all rule in finally, since the
 * servers are shared by every test in the class.
 */
package de.gardelia.rest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.confluence.security.Permission;
import com.atlassian.upm.api.util.Option;

import de.gardelia.StandIns;
import de.gardelia.impl.CommonImpl;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JiraResourceTest extends StandIns {
    @BeforeAll
    static void startUnlicensed() throws Exception {
        start(Option::none);
    }

    @Test
    void licenseAnswersUnlicensed() throws Exception {
        JSONObject answer = new JSONObject(get(REST + "license"));
        assertFalse(answer.getBoolean("licensed"));
        // The REST message is the same text CommonImpl gives when there is no licence.
        assertEquals(new CommonImpl(Option::none).getLicenseError(), answer.getString("msg"));
    }

    @Test
    void fieldsAndFiltersComeFromJira() throws Exception {
        // similar compares JSON content, so the answer must match fields.json whatever its
        // formatting.
        assertTrue(new JSONArray(Files.readString(Paths.get("stubs/jira-data/fields.json"))).similar(new JSONArray(get(REST + "field"))));
        JSONObject filter = new JSONArray(get(REST + "getfilters")).getJSONObject(0);
        assertEquals("project = DEMO AND labels = web ORDER BY key", filter.getString("jql"));
    }

    @Test
    void searchGivesDescriptionsAsHtml() throws Exception {
        // An empty maxResults gives 50, as the next assertion shows.
        JSONObject result = new JSONObject(post(REST + "search", "jql=project+%3D+DEMO&asOf=&startAt=0&maxResults="));
        assertEquals(50, result.getInt("maxResults"));
        JSONArray issues = result.getJSONArray("issues");
        String png = Base64.getEncoder().encodeToString(Files.readAllBytes(Paths.get("stubs/jira-data/attachments/logo.png")));
        // The link to DEMO-2 becomes an absolute /browse URL on the Jira URL, and the image is
        // inlined as Base64.
        assertEquals("The logo, see <a href=\"" + jiraUrl + "/browse/DEMO-2\">the layout issue</a>:\n<img alt=\"logo.png\" style=\"\" "
                + "src=\"data:image/png;base64," + png + "\">", issues.getJSONObject(0).getJSONObject("fields").getString("description"));
        assertEquals("Two columns, the logo at the <b>top</b>.", issues.getJSONObject(1).getJSONObject("fields").getString("description"));
        assertEquals("", issues.getJSONObject(2).getJSONObject("fields").getString("description"));
        assertFalse(issues.getJSONObject(1).has("changelog"));

        // startAt 1 with maxResults 1 returns one page, yet total still counts all 3 matches; with
        // asOf each issue carries its changelog.
        JSONObject asOf = new JSONObject(post(REST + "search", "jql=project+%3D+DEMO&asOf=2026-02-15&startAt=1&maxResults=1"));
        assertEquals(3, asOf.getInt("total"));
        assertTrue(asOf.getJSONArray("issues").getJSONObject(0).has("changelog"));
    }

    @Test
    void sourcesAreKeptOnThePage() throws Exception {
        get("/pages/7/jira-field?spaceKey=DEMO");
        post(REST + "jiraSources", "pageId=7&source=Main+list&jql=project+%3D+DEMO&asOfDate=2026-03-01&asOfTime=");
        JSONArray sources = new JSONArray(get(REST + "jiraSources?pageId=7"));
        assertEquals(1, sources.length());
        // The space in "Main list" becomes an underscore in the id, and an empty asOfTime is
        // stored as 23:59 of the date.
        assertTrue(new JSONObject().put("id", "Main_list").put("jql", "project = DEMO").put("asOf", "2026-03-01 23:59").similar(sources.get(0)));
    }

    @Test
    void sourcesNeedViewAndEditPermission() throws Exception {
        get("/pages/9/jira-field?spaceKey=DEMO");
        post(REST + "jiraSources", "pageId=9&source=Open&jql=key+%3D+DEMO-1&asOfDate=2026-03-01&asOfTime=");
        // From here only VIEW is granted, so the Refused post must not be stored and the list
        // still holds just Open.
        confluence.permissions = (user, permission, page) -> permission == Permission.VIEW;
        try {
            post(REST + "jiraSources", "pageId=9&source=Refused&jql=key+%3D+DEMO-2&asOfDate=2026-03-01&asOfTime=");
            assertEquals("[{\"jql\":\"key = DEMO-1\",\"asOf\":\"2026-03-01 23:59\",\"id\":\"Open\"}]", get(REST + "jiraSources?pageId=9"));
            confluence.permissions = (user, permission, page) -> false;
            // Without view permission the answer is an empty body, not an empty JSON array.
            assertEquals("", get(REST + "jiraSources?pageId=9"));
        } finally {
            confluence.permissions = (user, permission, page) -> true;
        }
    }

    @Test
    void macrosShowTheLicenceNotice() throws Exception {
        String notice = new CommonImpl(Option::none).getLicenseError();
        assertEquals("<div class=\"psitLicense\">Jira Source 'Main': " + notice + "</div>",
                get("/pages/8/jira-source?spaceKey=DEMO&Source=Main&JQL=key%3DDEMO-1").trim());
        assertEquals("<span class=\"psitLicense\">Jira Field 'summary': " + notice + "</span>",
                get("/pages/8/jira-field?spaceKey=DEMO&IssueKey=DEMO-1&FieldName=summary").trim());
        assertEquals("<div class=\"psitLicense\">Jira Field List: " + notice + "</div>",
                get("/pages/8/jira-field-list?spaceKey=DEMO&JiraSource=Main").trim());
    }
}
