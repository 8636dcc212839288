// Stand-in for a Jira server's REST services, written for this project so that every action of
// the client runs on this machine: an in-memory Jira (projects, issues and custom fields from a
// seed file; filters, boards, sprints and versions created by requests) served on localhost.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/** An in-memory stand-in for the Jira REST services (api, agile, greenhopper) used by the client. */
public final class JiraServer {
    /**
     * Body of the 403 answer given to any request under the client add-on's own REST path, before
     * credentials are even looked at.
     */
    private static final String LICENCE = "License for add-on org.swift.jira.cli is not valid.";
    /**
     * Sub-query every new kanban board gets; it is reported by the board configuration only, since
     * boardIssues filters by the board's filter JQL and the request's jql alone.
     */
    private static final String KANBAN_SUBQUERY = "fixVersion in unreleasedVersions() OR fixVersion is EMPTY";
    /**
     * Timestamp layout for serverTime and a closed sprint's completeDate: milliseconds and a
     * numeric zone offset such as +0000.
     */
    private static final DateTimeFormatter STAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.ENGLISH);
    /**
     * System fields that GET field lists ahead of the seed's custom fields, each as id, display
     * name and schema type; they go out with custom set to false.
     */
    private static final String[][] SYSTEM_FIELDS = {{"summary", "Summary", "string"}, {"project", "Project", "project"},
        {"issuetype", "Issue Type", "issuetype"}, {"status", "Status", "status"}, {"security", "Security Level", "securitylevel"},
        {"comment", "Comment", "comments-page"}, {"issuelinks", "Linked Issues", "array"}};
    /**
     * Sentinel reply compared by identity in handle, which answers it with 204 and no body.
     */
    private static final Object NO_CONTENT = new Object();

    private record Project(String id, String key, String name) { }
    /**
     * Result of a route that needs a status other than 200, such as the 201 of createBoard and
     * createSprint; handle unwraps it.
     */
    private record Reply(int code, Object body) { }
    /**
     * Issue state: sprint holds the id of the issue's sprint or null; custom keeps the seed's
     * customfield_ entries in seed order for issueJson to merge into fields.
     */
    private static final class Issue { String id, key, summary, type, status; Project project; Long sprint;
        final Map<String, Object> custom = new LinkedHashMap<>(); }
    /**
     * Filter: owner is the authenticated user who created it; shares are kept as sent and only
     * echoed back.
     */
    private static final class Filter { long id; String name, jql, description, owner; boolean favourite; List<?> shares; }
    /**
     * Board: filterId points into filters; subQuery is set only for kanban boards and copies of
     * boards that had one.
     */
    private static final class Board { long id, filterId; String name, type, subQuery; }
    /**
     * Sprint: every sprint starts in state future; board is the origin board id; start, end and
     * complete are kept as strings, complete being set only on closing.
     */
    private static final class Sprint { long id, board; String name, state = "future", start, end, complete; }
    /**
     * Version: made only by release; projectKey scopes the duplicate-name check.
     */
    private static final class Version { String id, name, projectKey, releaseDate, description; }
    /**
     * Thrown by any route step to end the request with its status code and JSON body; handle turns
     * it into the response.
     */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;
        final transient Object body;
        /**
         * Suppression and stack-trace capture are switched off, so throwing one costs no stack
         * walk.
         */
        Fail(int code, Object body) { super(null, null, false, false); this.code = code; this.body = body; }
    }

    private final HttpServer http;
    /**
     * Keyed by upper-cased project key so lookups ignore case.
     */
    private final Map<String, Project> projects = new LinkedHashMap<>();
    /**
     * Every issue in rank order; this order is the one that searches, board, backlog and sprint
     * listings all return.
     */
    private final List<Issue> rank = new ArrayList<>();
    /**
     * Keys are upper-cased; a duplicate seed key replaces the earlier map entry while both issues
     * stay in rank.
     */
    private final Map<String, Issue> byKey = new HashMap<>();
    /**
     * Held already in the JSON shape GET field returns.
     */
    private final List<Map<String, Object>> customFields = new ArrayList<>();
    /**
     * Tree maps keep filters, boards and sprints in id order for every listing.
     */
    private final Map<Long, Filter> filters = new TreeMap<>();
    private final Map<Long, Board> boards = new TreeMap<>();
    private final Map<Long, Sprint> sprints = new TreeMap<>();
    private final List<Version> versions = new ArrayList<>();
    /**
     * Counters only grow, so deleted ids are never handed out again; filters and versions start at
     * 10000, boards and sprints at 1.
     */
    private long nextFilter = 10000, nextBoard = 1, nextSprint = 1, nextVersion = 10000;

    /**
     * The seed is loaded before the socket is bound, so a bad seed file fails construction without
     * opening a port.
     */
    private JiraServer(int port, String seedPath) throws IOException {
        loadSeed(seedPath);
        // Bound to the loopback address only; a backlog of 0 leaves the queue length to the system
        // default.
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        // One handler takes every path; dispatch does all routing itself.
        http.createContext("/", this::handle);
        http.start();
    }

    /** Starts a stand-in on 127.0.0.1 (port 0: any free port) with the issues of the given seed file. */
    public static JiraServer start(int port, String seedPath) throws IOException {
        return new JiraServer(port, seedPath);
    }

    /** Returns the port the stand-in listens on. */
    public int getPort() {
        // Reads the bound address, so it gives the real port when 0 was asked for.
        return http.getAddress().getPort();
    }

    /** Stops the stand-in at once. */
    public void stop() {
        // A delay of 0 does not wait for exchanges in progress.
        http.stop(0);
    }

    /** Runs the stand-in: args[0] the port (default 8080), args[1] the seed file (default stubs/jira-seed.json). */
    public static void main(String[] args) throws IOException {
        JiraServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? args[1] : "stubs/jira-seed.json");
        System.out.println("Jira stand-in listening on http://localhost:" + s.getPort());
    }

    // ---------------------------------------------------------------- seed

    private void loadSeed(String path) throws IOException {
        JSONObject seed;
        try {
            // The whole file must be one JSON object; a parse error or a top-level array becomes
            // an IOException naming the file.
            seed = (JSONObject) new JSONParser().parse(Files.readString(Path.of(path), StandardCharsets.UTF_8));
        } catch (ParseException | ClassCastException e) {
            throw new IOException("Bad seed file " + path + ": " + e);
        }
        // list() turns a missing or non-list section into an empty one, so any seed section may be
        // left out.
        for (Object o : list(seed.get("projects"))) {
            Map<?, ?> p = (Map<?, ?>) o;
            Project pr = new Project(str(p.get("id")), str(p.get("key")), str(p.get("name")));
            projects.put(pr.key().toUpperCase(Locale.ROOT), pr);
        }
        for (Object o : list(seed.get("customFields"))) {
            Map<?, ?> f = (Map<?, ?>) o;
            // Stored in the same shape as the system fields, with custom true and the seed's type
            // nested under schema.
            customFields.add(m("id", f.get("id"), "name", f.get("name"), "custom", true, "schema", m("type", f.get("type"))));
        }
        for (Object o : list(seed.get("issues"))) {
            Map<?, ?> j = (Map<?, ?>) o;
            Issue i = new Issue();
            i.key = str(j.get("key"));
            // A seed issue without an id is numbered by position: the third issue gets 10003, as
            // two issues came before it.
            i.id = j.get("id") != null ? str(j.get("id")) : String.valueOf(10001 + rank.size());
            i.summary = str(j.get("summary"));
            i.type = str(j.get("issuetype"));
            i.status = str(j.get("status"));
            // Without a project entry the key's text before the last hyphen is used: "ABC-12"
            // gives "ABC".
            String pk = j.get("project") != null ? str(j.get("project")) : i.key.substring(0, i.key.lastIndexOf('-'));
            i.project = projects.get(pk.toUpperCase(Locale.ROOT));
            // The project must already be known, so the projects section is read before the
            // issues.
            if (i.project == null) throw new IOException("Seed issue " + i.key + " has unknown project " + pk);
            // Only keys starting with customfield_ are copied, with their values left as parsed
            // JSON.
            j.forEach((k, v) -> { if (str(k).startsWith("customfield_")) i.custom.put(str(k), v); });
            rank.add(i);
            byKey.put(i.key.toUpperCase(Locale.ROOT), i);
        }
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private void handle(HttpExchange ex) throws IOException {
        // Stays 200 unless dispatch returns a Reply or throws.
        int code = 200;
        Object out;
        try {
            out = dispatch(ex);
            if (out instanceof Reply r) {
                code = r.code();
                out = r.body();
            }
        } catch (Fail f) {
            code = f.code;
            out = f.body;
        } catch (RuntimeException e) {
            code = 500;
            out = m("errorMessages", List.of("Internal error in the Jira stand-in: " + e));
        }
        // Set on every answer, 204 included.
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        if (out == NO_CONTENT) {
            // A length of -1 means no body is sent.
            ex.sendResponseHeaders(204, -1);
        } else {
            // Serialised with json-simple, and the exact byte count is declared before writing.
            byte[] bytes = JSONValue.toJSONString(out).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(code, bytes.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(bytes);
            }
        }
        ex.close();
    }

    private Object dispatch(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getRawPath();
        // Checked before authentication, so these paths give 403 even without credentials.
        if (path.startsWith("/rest/org.swift.jira.cli/") || path.equals("/rest/org.swift.jira.cli")) throw fail(403, LICENCE);
        // Only the user name is taken from the Basic header; any non-empty name is accepted and no
        // password is compared.
        String user = user(ex.getRequestHeaders().getFirst("Authorization"));
        if (user == null) {
            // The challenge header is set before throwing; handle then sets only the content type,
            // so it goes out with the 401.
            ex.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Jira stand-in\"");
            throw fail(401, "You are not authenticated. Authentication required to perform this operation.");
        }
        // Outer slashes are stripped and runs of slashes count as one:
        // "/rest/api/latest/filter/favourite" gives [rest, api, latest, filter, favourite], where
        // s[1] picks the service and p becomes [filter, favourite].
        String[] s = path.replaceAll("^/+|/+$", "").split("/+");
        // At least one resource segment must follow rest, the service name and latest.
        if (s.length < 4 || !s[0].equals("rest") || !s[2].equals("latest")) throw fail(404, "No resource found at " + path);
        String[] p = new String[s.length - 3];
        // Segments are decoded after splitting, so an encoded slash stays inside its segment;
        // URLDecoder also turns '+' into a space.
        for (int i = 0; i < p.length; i++) p[i] = URLDecoder.decode(s[i + 3], StandardCharsets.UTF_8);
        Map<String, String> q = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        // A key without '=' maps to "", a repeated key keeps its last value, and empty pieces from
        // "&&" are skipped.
        for (String kv : raw == null ? new String[0] : raw.split("&")) {
            int e = kv.indexOf('=');
            if (!kv.isEmpty()) q.put(URLDecoder.decode(e < 0 ? kv : kv.substring(0, e), StandardCharsets.UTF_8),
                e < 0 ? "" : URLDecoder.decode(kv.substring(e + 1), StandardCharsets.UTF_8));
        }
        // The body is read for every method; an empty or blank body becomes an empty object.
        String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Object body;
        try {
            body = text.isBlank() ? new JSONObject() : new JSONParser().parse(text);
        } catch (ParseException e) {
            throw fail(400, "The request body is not valid JSON: " + e);
        }
        String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
        // Other methods may send any JSON value; route then gets an empty object in its place.
        if (!(body instanceof JSONObject) && (method.equals("POST") || method.equals("PUT"))) {
            throw fail(400, "The request body must be a JSON object.");
        }
        // Routing and every change to the shared maps and lists run under this lock, one request
        // at a time.
        synchronized (this) {
            Object r = route(method, s[1], p, q, body instanceof JSONObject o ? o : new JSONObject(), user);
            // route returns null when no pattern matched.
            if (r == null) throw fail(404, "No resource found for " + method + " " + path);
            return r;
        }
    }

    private static String user(String auth) {
        // The "Basic " scheme name is compared ignoring case.
        if (auth == null || !auth.regionMatches(true, 0, "Basic ", 0, 6)) return null;
        try {
            // Invalid base64 throws IllegalArgumentException, caught below as no user, which leads
            // to 401.
            String up = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8);
            // The name is the text before the first colon: "dev:pw" gives "dev"; without a colon
            // the whole text is the name.
            String u = up.contains(":") ? up.substring(0, up.indexOf(':')) : up;
            return u.isEmpty() ? null : u;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Method and segment count must both match exactly, and "*" matches any one segment; so
     * ("filter", "*") also matches [filter, favourite], which is why the favourite route is tested
     * first.
     */
    private static boolean is(String method, String[] p, String want, String... pat) {
        if (!method.equals(want) || p.length != pat.length) return false;
        for (int i = 0; i < p.length; i++) if (!pat[i].equals("*") && !pat[i].equals(p[i])) return false;
        return true;
    }

    // ---------------------------------------------------------------- routes

    private Object route(String m, String svc, String[] p, Map<String, String> q, JSONObject b, String user) {
        // Read for every route, so a non-numeric startAt or maxResults gives 400 even where
        // nothing is paged.
        long start = num(q.get("startAt"), 0, "startAt"), max = num(q.get("maxResults"), 50, "maxResults");
        if (svc.equals("api")) {
            if (is(m, p, "GET", "serverInfo")) return serverInfo();
            if (is(m, p, "GET", "project", "*")) return projectJson(project(p[1]));
            if (is(m, p, "GET", "field")) return fields();
            if (is(m, p, "POST", "filter")) return createFilter(b, user);
            if (is(m, p, "GET", "filter", "favourite")) {
                // Only the caller's own favourite filters, in id order and not paged.
                return filters.values().stream().filter(f -> f.favourite && f.owner.equals(user)).map(this::filterJson).toList();
            }
            if (is(m, p, "GET", "filter", "*")) return filterJson(find(filters, p[1], 404, "Filter"));
            if (is(m, p, "PUT", "filter", "*")) return updateFilter(find(filters, p[1], 404, "Filter"), b);
            // find runs first, so deleting an unknown filter is a 404 rather than a silent 204.
            if (is(m, p, "DELETE", "filter", "*")) return remove(filters, find(filters, p[1], 404, "Filter").id);
            if (is(m, p, "POST", "search")) {
                // Search takes its jql and paging from the JSON body, not the query string.
                return issuePage(issues(str(b.get("jql"))), num(b.get("startAt"), 0, "startAt"), num(b.get("maxResults"), 50, "maxResults"));
            }
        } else if (svc.equals("agile")) {
            if (is(m, p, "GET", "board")) return page(boards.values().stream().map(x -> m("id", x.id, "name", x.name, "type", x.type)).toList(), start, max, "values", true);
            if (is(m, p, "POST", "board")) return createBoard(b);
            if (p.length >= 2 && p[0].equals("board")) {
                // The board is looked up before any sub-route is matched, so an unknown board id
                // gives 404 even for a path that would not match.
                Board bd = find(boards, p[1], 404, "Board");
                if (is(m, p, "GET", "board", "*")) return m("id", bd.id, "name", bd.name, "type", bd.type);
                if (is(m, p, "DELETE", "board", "*")) return remove(boards, bd.id);
                if (is(m, p, "GET", "board", "*", "configuration")) return configuration(bd);
                if (is(m, p, "GET", "board", "*", "project")) {
                    // The board's projects, without repeats, in the order their first issue
                    // appears in rank.
                    List<?> ps = boardIssues(bd, null).stream().map(i -> i.project).distinct().map(this::projectJson).collect(Collectors.toList());
                    return page(ps, start, max, "values", true);
                }
                if (is(m, p, "GET", "board", "*", "issue")) return issuePage(boardIssues(bd, q.get("jql")), start, max);
                if (is(m, p, "GET", "board", "*", "backlog")) {
                    // The backlog is every board issue with no sprint or whose sprint is closed;
                    // sprint deletion clears issue sprint ids, so the lookup finds a sprint.
                    return issuePage(boardIssues(bd, q.get("jql")).stream().filter(i -> i.sprint == null
                        || sprints.get(i.sprint).state.equals("closed")).toList(), start, max);
                }
                if (is(m, p, "GET", "board", "*", "sprint")) {
                    // Sprint pages carry isLast but no total.
                    return page(sprints.values().stream().filter(s -> s.board == bd.id).map(this::sprintJson).toList(), start, max, "values", false);
                }
            }
            if (is(m, p, "POST", "sprint")) return createSprint(b);
            if (p.length >= 2 && p[0].equals("sprint")) {
                Sprint sp = find(sprints, p[1], 404, "Sprint");
                if (is(m, p, "GET", "sprint", "*")) return sprintJson(sp);
                if (is(m, p, "POST", "sprint", "*")) return updateSprint(sp, b);
                if (is(m, p, "DELETE", "sprint", "*")) {
                    // The sprint's issues are freed before the sprint is removed, so no issue
                    // keeps the id of a sprint that is gone.
                    rank.stream().filter(i -> Long.valueOf(sp.id).equals(i.sprint)).forEach(i -> i.sprint = null);
                    return remove(sprints, sp.id);
                }
                if (is(m, p, "GET", "sprint", "*", "issue")) {
                    // The optional jql is applied over all issues and the result narrowed to this
                    // sprint's members.
                    return issuePage(issues(q.get("jql")).stream().filter(i -> Long.valueOf(sp.id).equals(i.sprint)).toList(), start, max);
                }
                if (is(m, p, "POST", "sprint", "*", "issue")) {
                    if (sp.state.equals("closed")) throw closed(sp);
                    // Moves the issues into this sprint, replacing any earlier one; issueList
                    // resolves every key first, so one unknown key fails the request before
                    // anything moves.
                    issueList(b.get("issues")).forEach(i -> i.sprint = sp.id);
                    return NO_CONTENT;
                }
            }
            if (is(m, p, "PUT", "issue", "rank")) return rankIssues(b);
        } else if (svc.equals("greenhopper")) {
            if (is(m, p, "PUT", "rapidviewconfig", "name")) {
                // The board to rename comes from the body's id, not from the path.
                Board bd = find(boards, b.get("id"), 404, "Board");
                bd.name = required(b.get("name"), "name", "The board name is required.");
                return m("id", bd.id, "name", bd.name);
            }
            if (is(m, p, "PUT", "rapidview", "*", "copy")) {
                // The copy gets the next board id and keeps the source's type and filter.
                Board from = find(boards, p[1], 404, "Board"), copy = newBoard("Copy of " + from.name, from.type, from.filterId);
                copy.subQuery = from.subQuery;
                return m("id", copy.id, "name", copy.name);
            }
            if (is(m, p, "GET", "sprint", "picker")) {
                String needle = q.getOrDefault("query", "").toLowerCase(Locale.ROOT);
                // Case-insensitive substring match on sprint names; a missing query is "", which
                // matches every sprint.
                List<Object> all = sprints.values().stream().filter(s -> s.name.toLowerCase(Locale.ROOT).contains(needle))
                    .map(s -> (Object) m("id", s.id, "name", s.name, "stateKey", s.state.toUpperCase(Locale.ROOT))).toList();
                return m("suggestions", all, "allMatches", all);
            }
            if (is(m, p, "GET", "rapidviewconfig", "editmodel.json")) {
                Board bd = find(boards, q.get("rapidViewId"), 404, "Board");
                return m("id", bd.id, "name", bd.name, "rapidListConfig", m("mappedColumns", columns(bd)));
            }
            if (is(m, p, "POST", "release")) return release(b);
        }
        return null;
    }

    // ---------------------------------------------------------------- api

    private Map<String, Object> serverInfo() {
        // baseUrl is built from the port actually bound.
        return m("baseUrl", "http://localhost:" + getPort(), "version", "9.12.0", "versionNumbers", List.of(9, 12, 0),
            "deploymentType", "Server", "buildNumber", 912000, "buildDate", "2026-01-15T00:00:00.000+0000",
            "serverTime", STAMP.format(ZonedDateTime.now()), "serverTitle", "Jira stand-in");
    }

    private Project project(String keyOrId) {
        // Tried as a case-insensitive key first, then as an exact id.
        Project p = projects.get(keyOrId.toUpperCase(Locale.ROOT));
        if (p == null) p = projects.values().stream().filter(x -> x.id().equals(keyOrId)).findFirst().orElse(null);
        if (p == null) throw fail(404, "No project could be found with key or id '" + keyOrId + "'.");
        return p;
    }

    private Map<String, Object> projectJson(Project p) {
        return m("id", p.id(), "key", p.key(), "name", p.name());
    }

    private List<Object> fields() {
        List<Object> out = new ArrayList<>();
        // System fields first, then the custom ones in seed order.
        for (String[] f : SYSTEM_FIELDS) out.add(m("id", f[0], "name", f[1], "custom", false, "schema", m("type", f[2])));
        out.addAll(customFields);
        return out;
    }

    private Map<String, Object> createFilter(JSONObject b, String user) {
        Filter f = new Filter();
        f.owner = user;
        // A missing or blank name fails with the error keyed under filterName.
        f.name = required(b.get("name"), "filterName", "The filter name is required.");
        // -1 excludes no filter, as filter ids start at 10000.
        checkFilterName(f.name, user, -1);
        f.jql = b.get("jql") == null ? "" : str(b.get("jql"));
        // The JQL is parsed only to validate it; a parse failure gives 400 before any filter is
        // stored.
        jql(f.jql);
        f.description = b.get("description") == null ? "" : str(b.get("description"));
        // Parses the string form: true, or "true" in any case, gives true; a missing value gives
        // false.
        f.favourite = Boolean.parseBoolean(str(b.get("favourite")));
        f.shares = list(b.get("sharePermissions"));
        // The id is taken only after every check passed, so rejected requests use no id.
        f.id = nextFilter++;
        filters.put(f.id, f);
        return filterJson(f);
    }

    private Map<String, Object> updateFilter(Filter f, JSONObject b) {
        // An absent name keeps the current one, yet the uniqueness check below still runs.
        String name = b.get("name") == null ? f.name : required(b.get("name"), "filterName", "The filter name is required.");
        checkFilterName(name, f.owner, f.id);
        // Both checks come before any write, so a rejected update leaves the filter unchanged.
        if (b.get("jql") != null) jql(str(b.get("jql")));
        f.name = name;
        if (b.get("jql") != null) f.jql = str(b.get("jql"));
        if (b.get("description") != null) f.description = str(b.get("description"));
        if (b.get("favourite") != null) f.favourite = Boolean.parseBoolean(str(b.get("favourite")));
        return filterJson(f);
    }

    private void checkFilterName(String name, String owner, long self) {
        // Names must differ, ignoring case, among one owner's filters; the filter being updated is
        // left out of the comparison.
        if (filters.values().stream().anyMatch(x -> x.id != self && x.owner.equals(owner) && x.name.equalsIgnoreCase(name))) {
            throw new Fail(400, m("errorMessages", List.of(), "errors", m("filterName", "A filter with name '" + name + "' already exists.")));
        }
    }

    private Map<String, Object> filterJson(Filter f) {
        // The id goes out as a string.
        return m("id", String.valueOf(f.id), "name", f.name, "jql", f.jql, "description", f.description,
            "owner", m("name", f.owner), "sharePermissions", f.shares, "favourite", f.favourite);
    }

    // ---------------------------------------------------------------- issues and JQL

    private Jql jql(String text) {
        try {
            return Jql.parse(text);
        } catch (IllegalArgumentException e) {
            // Jql.parse reports bad text with IllegalArgumentException, which becomes a 400
            // carrying its message.
            throw fail(400, e.getMessage());
        }
    }

    /** The issues, in rank order, matching every one of the given queries (null or blank: all). */
    private List<Issue> issues(String... queries) {
        List<Jql> js = new ArrayList<>();
        for (String t : queries) js.add(jql(t));
        // An issue is kept when every parsed query accepts it through the field values below; rank
        // order is kept.
        return rank.stream().filter(i -> js.stream().allMatch(j -> j.matches(f -> values(i, f)))).toList();
    }

    /**
     * Gives the values a query field is compared with: project matches its key or its name, and
     * any field name not listed is answered with the issue's sprint id and name, or nothing when
     * it has no sprint.
     */
    private List<String> values(Issue i, String field) {
        Sprint s = i.sprint == null ? null : sprints.get(i.sprint);
        return switch (field) {
            case "project" -> List.of(i.project.key(), i.project.name());
            case "key" -> List.of(i.key);
            case "status" -> List.of(i.status);
            case "issuetype" -> List.of(i.type);
            default -> s == null ? List.of() : List.of(String.valueOf(s.id), s.name);
        };
    }

    private List<Issue> boardIssues(Board b, String extra) {
        Filter f = filters.get(b.filterId);
        // A board whose filter was deleted can no longer list issues.
        if (f == null) throw fail(400, "The filter " + b.filterId + " of board " + b.id + " does not exist any more.");
        // An issue must match both the board filter's JQL and the extra jql.
        return issues(f.jql, extra);
    }

    private Issue issue(Object key) {
        // Keys are trimmed and compared ignoring case.
        Issue i = key == null ? null : byKey.get(str(key).trim().toUpperCase(Locale.ROOT));
        if (i == null) throw fail(400, "Issue '" + key + "' does not exist or you do not have permission to see it.");
        return i;
    }

    private List<Issue> issueList(Object keys) {
        if (!(keys instanceof JSONArray a)) throw fail(400, "'issues' must be a list of issue keys.");
        // Repeated keys collapse to one issue while first-seen order is kept.
        LinkedHashSet<Issue> out = new LinkedHashSet<>();
        for (Object k : a) out.add(issue(k));
        return new ArrayList<>(out);
    }

    private Map<String, Object> issueJson(Issue i) {
        Sprint s = i.sprint == null ? null : sprints.get(i.sprint);
        // Every issue goes out with security null and no links; sprint is an object with id, name
        // and state, or null.
        Map<String, Object> f = m("summary", i.summary, "project", projectJson(i.project), "issuetype", m("name", i.type),
            "status", m("name", i.status), "sprint", s == null ? null : m("id", s.id, "name", s.name, "state", s.state),
            "security", null, "issuelinks", List.of());
        f.putAll(i.custom);
        return m("id", i.id, "key", i.key, "fields", f);
    }

    private Map<String, Object> issuePage(List<Issue> list, long start, long max) {
        Map<String, Object> r = page(list.stream().map(i -> (Object) issueJson(i)).toList(), start, max, "issues", true);
        // Issue pages keep total but drop isLast.
        r.remove("isLast");
        return r;
    }

    private Object rankIssues(JSONObject b) {
        List<Issue> moving = issueList(b.get("issues"));
        boolean before = b.get("rankBeforeIssue") != null;
        if (!before && b.get("rankAfterIssue") == null) throw fail(400, "Either rankBeforeIssue or rankAfterIssue is required.");
        Issue anchor = issue(before ? b.get("rankBeforeIssue") : b.get("rankAfterIssue"));
        // An anchor among the moving issues would be removed from rank, leaving no index to insert
        // at.
        if (moving.contains(anchor)) throw fail(400, "Issue " + anchor.key + " cannot be ranked relative to itself.");
        // The moving issues are removed first so the anchor's index is taken in the shortened
        // list: rank [A,B,C,D] with D ranked after A becomes [A,B,C], index 0 plus 1, giving
        // [A,D,B,C].
        rank.removeAll(moving);
        rank.addAll(rank.indexOf(anchor) + (before ? 0 : 1), moving);
        return NO_CONTENT;
    }

    // ---------------------------------------------------------------- boards and sprints

    private Object createBoard(JSONObject b) {
        String name = required(b.get("name"), "name", "The board name is required.");
        String type = str(b.get("type"));
        if (!List.of("scrum", "kanban", "diy").contains(type)) throw fail(400, "The board type must be 'scrum', 'kanban' or 'diy', not '" + type + "'.");
        if (b.get("filterId") == null) throw fail(400, "The filterId is required.");
        // An unknown filter here is a 400, since it is a body value and not the path.
        Board bd = newBoard(name, type, find(filters, b.get("filterId"), 400, "Filter").id);
        if (type.equals("kanban")) bd.subQuery = KANBAN_SUBQUERY;
        return new Reply(201, m("id", bd.id, "name", bd.name, "type", bd.type));
    }

    private Board newBoard(String name, String type, long filterId) {
        Board bd = new Board();
        bd.id = nextBoard++;
        bd.name = name;
        bd.type = type;
        bd.filterId = filterId;
        boards.put(bd.id, bd);
        return bd;
    }

    private Map<String, Object> configuration(Board b) {
        Map<String, Object> r = m("id", b.id, "name", b.name, "type", b.type, "filter", m("id", String.valueOf(b.filterId)));
        if (b.subQuery != null) r.put("subQuery", m("query", b.subQuery));
        return r;
    }

    /** The board's mapped columns, To Do, In Progress and Done, with ids made from the board's id. */
    private static List<Map<String, Object>> columns(Board b) {
        // Board 3 has columns 31, 32 and 33.
        return List.of(m("id", b.id * 10 + 1, "name", "To Do"), m("id", b.id * 10 + 2, "name", "In Progress"), m("id", b.id * 10 + 3, "name", "Done"));
    }

    private Object createSprint(JSONObject b) {
        Sprint s = new Sprint();
        s.name = required(b.get("name"), "name", "The sprint name is required.");
        if (b.get("originBoardId") == null) throw fail(400, "The originBoardId is required.");
        // An unknown origin board is a 400, for the same reason as the filter of a new board.
        s.board = find(boards, b.get("originBoardId"), 400, "Board").id;
        // Dates are stored exactly as sent; opt turns blank ones into null.
        s.start = opt(b.get("startDate"));
        s.end = opt(b.get("endDate"));
        s.id = nextSprint++;
        sprints.put(s.id, s);
        return new Reply(201, sprintJson(s));
    }

    private Map<String, Object> sprintJson(Sprint s) {
        Map<String, Object> r = m("id", s.id, "name", s.name, "state", s.state);
        if (s.start != null) r.put("startDate", s.start);
        if (s.end != null) r.put("endDate", s.end);
        if (s.complete != null) r.put("completeDate", s.complete);
        r.put("originBoardId", s.board);
        return r;
    }

    private Map<String, Object> updateSprint(Sprint s, JSONObject b) {
        if (s.state.equals("closed")) throw closed(s);
        // A name that is sent but blank is rejected; leaving it out keeps the current name.
        String name = b.get("name") == null ? null : required(b.get("name"), "name", "The sprint name cannot be blank.");
        String state = opt(b.get("state")), start = opt(b.get("startDate")), end = opt(b.get("endDate"));
        if (state != null) {
            state = state.toLowerCase(Locale.ROOT);
            if (!List.of("future", "active", "closed").contains(state)) throw fail(400, "Unknown sprint state '" + state + "'.");
            // Starting a future sprint needs a start and an end date, each either in this request
            // or already stored.
            if (state.equals("active") && s.state.equals("future") && ((start == null ? s.start : start) == null || (end == null ? s.end : end) == null)) {
                throw fail(400, "Sprint with id " + s.id + " needs a start date and an end date to be started.");
            }
            // Only an active sprint can be closed; going to the same state again is allowed.
            if (state.equals("closed") && !s.state.equals("active")) throw fail(400, "Sprint with id " + s.id + " is not active and cannot be closed.");
            if (state.equals("future") && s.state.equals("active")) throw fail(400, "Sprint with id " + s.id + " is active and cannot go back to future.");
        }
        // Writes come only after all checks, so a rejected update changes nothing.
        if (name != null) s.name = name;
        if (start != null) s.start = start;
        if (end != null) s.end = end;
        if ("closed".equals(state)) {
            s.complete = STAMP.format(ZonedDateTime.now());
            // On closing, issues whose status is not Done, ignoring case, leave the sprint for the
            // backlog; done issues keep it.
            rank.stream().filter(i -> Long.valueOf(s.id).equals(i.sprint) && !i.status.equalsIgnoreCase("Done")).forEach(i -> i.sprint = null);
        }
        // The state is written last so the checks above compare against the old state.
        if (state != null) s.state = state;
        return sprintJson(s);
    }

    private static Fail closed(Sprint s) {
        return fail(400, "Sprint with id " + s.id + " is closed and cannot be changed.");
    }

    private Object release(JSONObject b) {
        if (b.get("rapidViewId") == null) throw fail(400, "The rapidViewId is required.");
        Board bd = find(boards, b.get("rapidViewId"), 404, "Board");
        String name = required(b.get("versionName"), "versionName", "The version name is required.");
        long column = num(b.get("columnId"), 0, "columnId");
        // The column must be one of the board's three: board 2 accepts 21, 22 and 23.
        if (columns(bd).stream().noneMatch(c -> c.get("id").equals(column))) throw fail(400, "Column " + column + " is not on board " + bd.id + ".");
        List<Issue> is = boardIssues(bd, null);
        if (is.isEmpty()) throw fail(400, "Board " + bd.id + " has no issues, so no project to release in.");
        // The version goes into the project of the first board issue in rank order.
        Project pr = is.get(0).project;
        // Version names are unique per project, ignoring case.
        if (versions.stream().anyMatch(v -> v.projectKey.equals(pr.key()) && v.name.equalsIgnoreCase(name))) {
            throw new Fail(400, m("errorMessages", List.of(m("name", "A version with this name already exists in this project."))));
        }
        Version v = new Version();
        v.id = String.valueOf(nextVersion++);
        v.name = name;
        v.projectKey = pr.key();
        v.releaseDate = opt(b.get("releaseDate"));
        v.description = opt(b.get("description"));
        versions.add(v);
        // Every version made here is reported as released.
        Map<String, Object> r = m("id", v.id, "name", v.name, "released", true);
        if (v.releaseDate != null) r.put("releaseDate", v.releaseDate);
        return r;
    }

    // ---------------------------------------------------------------- helpers

    private static <T> T find(Map<Long, T> map, Object id, int code, String what) {
        // An id counts if it is a JSON number or, once trimmed, 1 to 18 decimal digits; anything
        // else, a sign included, is reported as not found with the caller's code.
        Long n = null;
        if (id instanceof Number x) n = x.longValue();
        else if (id != null && str(id).trim().matches("\\d{1,18}")) n = Long.parseLong(str(id).trim());
        T t = n == null ? null : map.get(n);
        if (t == null) throw fail(code, what + " " + id + " does not exist or you do not have permission to see it.");
        return t;
    }

    private static Object remove(Map<Long, ?> map, long id) {
        // Removing an absent id does nothing, and the answer is 204 either way.
        map.remove(id);
        return NO_CONTENT;
    }

    /** A page of {startAt, maxResults, [total,] isLast, key: items}; safe for any maxResults. */
    private static Map<String, Object> page(List<?> all, long start, long max, String key, boolean total) {
        // from is clamped into 0..size; to adds the clamped max and is capped at size: 7 items
        // with startAt 5 and maxResults 50 give items 5 and 6 and isLast true, while a negative
        // max gives an empty page.
        int from = (int) Math.min(Math.max(start, 0), all.size());
        int to = (int) Math.min(all.size(), from + Math.min(Math.max(max, 0), all.size()));
        // The requested startAt and maxResults are echoed back unclamped.
        Map<String, Object> r = m("startAt", start, "maxResults", max);
        if (total) r.put("total", all.size());
        r.put("isLast", to >= all.size());
        // A copy, so the page does not share the source list.
        r.put(key, new ArrayList<>(all.subList(from, to)));
        return r;
    }

    private static long num(Object v, long dflt, String name) {
        // Null or blank gives the default.
        if (v == null || str(v).isBlank()) return dflt;
        // JSON numbers are taken directly, fractional parts dropped.
        if (v instanceof Number n) return n.longValue();
        try {
            return Long.parseLong(str(v).trim());
        } catch (NumberFormatException e) {
            throw fail(400, "The value '" + v + "' of " + name + " is not a number.");
        }
    }

    private static String required(Object v, String field, String msg) {
        // Field errors go under errors, keyed by field, with an empty errorMessages list.
        if (v == null || str(v).isBlank()) throw new Fail(400, m("errorMessages", List.of(), "errors", m(field, msg)));
        // Returned trimmed, unlike opt, which keeps the text as sent.
        return str(v).trim();
    }

    private static String opt(Object v) {
        return v == null || str(v).isBlank() ? null : str(v);
    }

    private static String str(Object v) {
        return v == null ? null : v.toString();
    }

    private static List<?> list(Object v) {
        // Anything that is not a list is read as empty.
        return v instanceof List<?> l ? l : List.of();
    }

    private static Fail fail(int code, String msg) {
        // Plain failures carry their message as the only entry of errorMessages.
        return new Fail(code, m("errorMessages", List.of(msg)));
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> r = new LinkedHashMap<>();
        // Arguments alternate key and value, and keys must be strings; the linked map keeps their
        // order, which is the order fields appear in the JSON output.
        for (int i = 0; i < kv.length; i += 2) r.put((String) kv[i], kv[i + 1]);
        return r;
    }
}
