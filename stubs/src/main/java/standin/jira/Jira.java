// Stand-in for Jira, the server the plug-in reads (not the real server): answers the plug-in's REST calls from a
// data folder (fields.json, filters.json, issues/*.json, attachments/) and builds self and content URLs from its
// own address. Its JQL reads only clauses "field = value" and "field in (a, b)" joined by AND.
package standin.jira;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONArray;
import org.json.JSONObject;

import standin.Exchanges;

public class Jira {
    private static final String VALUE = "\"[^\"]*\"|'[^']*'|[^\\s,()\"']+";
    private static final Pattern CLAUSE = Pattern.compile(
            "([\\w.]+)\\s*(?:=\\s*(" + VALUE + ")|(?i:in)\\s*\\(\\s*((?:" + VALUE + ")(?:\\s*,\\s*(?:" + VALUE + "))*)\\s*\\))\\s*");
    private static final Pattern VALUES = Pattern.compile(VALUE);
    private static final Pattern AND = Pattern.compile("(?i)and\\s+");

    private final Path data;
    private HttpServer server;

    public Jira(Path data) {
        this.data = data;
    }

    /** Serves on the port (0: a free one) and gives the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::answer);
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private static class Failure extends RuntimeException {
        final int status;

        Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * No credentials are checked and the HTTP method is not looked at: any request to a known path
     * gets the same answer.
     */
    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Exchanges.query(exchange);
        String base = "http://localhost:" + server.getAddress().getPort();
        String type = "application/json;charset=UTF-8";
        int status = 200;
        byte[] body;
        try {
            if (path.equals("/rest/api/2/field")) {
                body = Files.readAllBytes(data.resolve("fields.json"));
            } else if (path.equals("/rest/api/2/filter/favourite")) {
                JSONArray filters = new JSONArray(Files.readString(data.resolve("filters.json")));
                // Every filter in filters.json is given back, whoever asks; only its self URL is
                // added.
                filters.forEach(f -> ((JSONObject) f).put("self", base + "/rest/api/2/filter/" + ((JSONObject) f).get("id")));
                body = filters.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.equals("/rest/api/2/search")) {
                body = search(base, query).toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/rest/api/2/issue/")) {
                String key = path.substring("/rest/api/2/issue/".length());
                JSONObject issue = issues(base, query.get("expand")).stream()
                        .filter(i -> i.getString("key").equals(key) || i.getString("id").equals(key)).findFirst()
                        .orElseThrow(() -> new Failure(404, "Issue does not exist or you do not have permission to see it."));
                body = issue.toString().getBytes(StandardCharsets.UTF_8);
            } else if (path.startsWith("/secure/attachment/")) {
                // Only the last path part is used, so the attachment id is ignored and attachments
                // sharing a file name share one file.
                Path file = data.resolve("attachments").resolve(Paths.get(path).getFileName().toString());
                if (!Files.isRegularFile(file)) {
                    throw new Failure(404, "Attachment not found.");
                }
                type = Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(file.toString()), "application/octet-stream");
                body = Files.readAllBytes(file);
            } else {
                throw new Failure(404, "Not found: " + path);
            }
        } catch (Failure e) {
            status = e.status;
            body = new JSONObject().put("errorMessages", new JSONArray().put(e.getMessage())).put("errors", new JSONObject())
                    .toString().getBytes(StandardCharsets.UTF_8);
        }
        Exchanges.answer(exchange, status, type, body);
    }

    /** The data folder's issues, sorted by file name, with self and content URLs; the changelog only when expand names it. */
    private List<JSONObject> issues(String base, String expand) throws IOException {
        List<JSONObject> issues = new ArrayList<>();
        try (Stream<Path> files = Files.list(data.resolve("issues"))) {
            for (Path file : files.sorted().collect(Collectors.toList())) {
                JSONObject issue = new JSONObject(Files.readString(file));
                issue.put("self", base + "/rest/api/2/issue/" + issue.get("id"));
                JSONArray attachments = issue.getJSONObject("fields").optJSONArray("attachment");
                for (int i = 0; attachments != null && i < attachments.length(); i++) {
                    JSONObject attachment = attachments.getJSONObject(i);
                    attachment.put("content", base + "/secure/attachment/" + attachment.get("id") + "/" + attachment.get("filename"));
                }
                // Among expand values only changelog is honoured, and an issue keeps one only when
                // its file holds one.
                if (expand == null || !expand.contains("changelog")) {
                    issue.remove("changelog");
                }
                issues.add(issue);
            }
        }
        return issues;
    }

    private JSONObject search(String base, Map<String, String> query) throws IOException {
        // An ORDER BY part is dropped, not applied: hits always stay in file-name order.
        String jql = query.getOrDefault("jql", "").replaceFirst("(?is)\\border\\s+by\\b.*$", "").trim();
        List<Predicate<JSONObject>> clauses = new ArrayList<>();
        Matcher clause = CLAUSE.matcher(jql);
        Matcher and = AND.matcher(jql);
        int at = 0;
        while (at < jql.length()) {
            if (!clause.region(at, jql.length()).lookingAt()) {
                throw new Failure(400, "Error in the JQL Query: cannot read '" + jql.substring(at) + "'.");
            }
            String field = clause.group(1);
            List<String> values = new ArrayList<>();
            Matcher value = VALUES.matcher(clause.group(2) != null ? clause.group(2) : clause.group(3));
            while (value.find()) {
                values.add(value.group().replaceAll("^[\"']|[\"']$", ""));
            }
            clauses.add(issue -> matches(issue, field, values));
            at = clause.end();
            if (at < jql.length()) {
                if (!and.region(at, jql.length()).lookingAt()) {
                    throw new Failure(400, "Error in the JQL Query: expected AND at '" + jql.substring(at) + "'.");
                }
                at = and.end();
            }
        }
        List<JSONObject> found = issues(base, query.get("expand")).stream()
                .filter(issue -> clauses.stream().allMatch(c -> c.test(issue))).collect(Collectors.toList());
        int startAt = query.getOrDefault("startAt", "").isEmpty() ? 0 : Integer.parseInt(query.get("startAt"));
        int maxResults = query.getOrDefault("maxResults", "").isEmpty() ? 50 : Integer.parseInt(query.get("maxResults"));
        // The fields parameter is not read, so each hit comes with all its fields.
        return new JSONObject().put("startAt", startAt).put("maxResults", maxResults).put("total", found.size())
                .put("issues", new JSONArray(found.subList(Math.min(startAt, found.size()), Math.min(startAt + maxResults, found.size()))));
    }

    /** A field's text, or an object field's key, name or value, or any item of a list field, is one of the values. */
    private static boolean matches(JSONObject issue, String field, List<String> values) {
        // Field names must match the JSON keys in fields exactly, except key and issuekey; an
        // unknown field matches only an empty value instead of failing as Jira's JQL does.
        Object value = field.equalsIgnoreCase("key") || field.equalsIgnoreCase("issuekey")
                ? issue.get("key") : issue.getJSONObject("fields").opt(field);
        for (Object item : value instanceof JSONArray ? (JSONArray) value : List.of(value == null ? "" : value)) {
            List<String> texts = item instanceof JSONObject
                    ? List.of(((JSONObject) item).optString("key"), ((JSONObject) item).optString("name"), ((JSONObject) item).optString("value"))
                    : List.of(String.valueOf(item));
            if (values.stream().anyMatch(v -> texts.stream().anyMatch(v::equalsIgnoreCase))) {
                return true;
            }
        }
        return false;
    }

    /** Settings: [data folder [port]]. */
    public static void main(String[] args) throws IOException {
        int port = new Jira(Paths.get(args.length > 0 ? args[0] : "stubs/jira-data")).start(args.length > 1 ? Integer.parseInt(args[1]) : 8091);
        System.out.println("Jira stand-in on http://localhost:" + port + "/");
    }
}
