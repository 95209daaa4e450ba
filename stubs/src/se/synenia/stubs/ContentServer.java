/*
 * Stand-in for the content API server. Answers the app's REST calls (PrenlyRestApi, ContextTokenAwarePrenlyRestApi)
 * under /api/, its JSON-RPC calls under /rpc/, media files and plain web pages (custom pages, shared links, the OAuth 2
 * login module's authorize and logout pages), from
 * ContentData: it checks client credentials, context tokens, login sessions and issue access, and keeps favourites,
 * push registrations and purchases in memory.
 * Tests start it on a free port (new ContentServer(0).start()); main(port) starts it on 127.0.0.1 (default 8089).
 */
package se.synenia.stubs;

import static se.synenia.stubs.ContentData.JSON;
import static se.synenia.stubs.ContentData.map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import se.synenia.stubs.ContentData.Issue;
import se.synenia.stubs.ContentData.Title;

public final class ContentServer {
    public static final String CLIENT_ID = "newsreader-android";
    public static final String CLIENT_SECRET = "newsreader-local-secret";

    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface Handler {
        Object handle(Call call) throws IOException;
    }

    private record Route(String method, Pattern path, boolean cached, Handler handler) {}

    private record ContextToken(long expiresAt, String userToken) {}

    /** A response that is not JSON. */
    private record Raw(String type, byte[] bytes) {}

    /** A page that sends the browser on. */
    private record Redirect(String location) {}

    private final HttpServer http;
    private final ExecutorService threads = Executors.newCachedThreadPool();
    private final ContentData data = new ContentData(LocalDate.now(ZoneOffset.UTC));
    private final int contextTokenSeconds;
    private final List<Route> routes = new ArrayList<>();
    private final Map<String, ContextToken> contextTokens = new ConcurrentHashMap<>();
    /** Prenly token → account of accounts.json. */
    private final Map<String, JsonNode> sessions = new ConcurrentHashMap<>();
    /** Owner ("user:name" or "device:id") → favourite title ids. */
    private final Map<String, Set<Integer>> favorites = new ConcurrentHashMap<>();
    /** Purchase token → product ids, as a test registered them. */
    private final Map<String, Set<String>> purchases = new ConcurrentHashMap<>();
    /** Owner → product ids of validated purchases. */
    private final Map<String, Set<String>> entitlements = new ConcurrentHashMap<>();
    private final Map<String, Map<String, Object>> push = new ConcurrentHashMap<>();
    /** Whether the app configuration's login goes through the OAuth 2 login module's pages, as a test set it. */
    private volatile boolean loginModuleExternal;

    public ContentServer(int port) throws IOException {
        this(port, 3600);
    }

    public ContentServer(int port, int contextTokenSeconds) throws IOException {
        this.contextTokenSeconds = contextTokenSeconds;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(threads);
        http.createContext("/", this::exchange);
        for (JsonNode account : data.accounts.get("users")) {
            favorites.put("user:" + account.get("username").asText(), ints(account.get("favorite_title_ids")));
        }
        routes();
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(args.length > 0 ? Integer.parseInt(args[0]) : 8089).start();
        System.out.println("Content server stand-in at " + server.baseUrl() + " (JSON-RPC " + server.rpcUrl() + ")");
    }

    public ContentServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
        threads.shutdown();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String host() {
        return "http://127.0.0.1:" + port();
    }

    public String baseUrl() {
        return host() + "/api/";
    }

    public String rpcUrl() {
        return host() + "/rpc/";
    }

    /** Makes a purchase known, as the store would: purchase.validate then accepts this token for these products. */
    public void registerPurchase(String purchaseToken, String... productIds) {
        purchases.put(purchaseToken, Set.of(productIds));
    }

    /** Has the app configuration's login go through the OAuth 2 login module's authorize page, or not. */
    public void setLoginModuleExternal(boolean external) {
        loginModuleExternal = external;
    }

    /** What device.report and push.* calls registered for a device. */
    public Map<String, Object> pushRegistration(String deviceId) {
        return push.getOrDefault(deviceId, Map.of());
    }

    private final class Call {
        final HttpExchange exchange;
        final Matcher path;
        final Map<String, String> params = new HashMap<>();
        final String userToken;
        final JsonNode user;

        Call(HttpExchange exchange, Matcher path) throws IOException {
            this.exchange = exchange;
            this.path = path;
            parse(exchange.getRequestURI().getRawQuery());
            if (path != null && header("Content-Type").startsWith("application/x-www-form-urlencoded")) {
                parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            }
            userToken = header("X-Prenly-Token");
            user = sessions.get(userToken);
        }

        private void parse(String encoded) {
            if (encoded == null || encoded.isEmpty()) return;
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }

        String header(String name) {
            return ContentServer.header(exchange, name);
        }

        String opt(String name) {
            String value = params.get(name);
            return value == null || value.isEmpty() ? null : value;
        }

        String param(String name) {
            String value = opt(name);
            if (value == null) throw new ApiError(400, "Missing parameter " + name);
            return value;
        }

        Integer optInt(String name) {
            try {
                return opt(name) == null ? null : Integer.valueOf(opt(name));
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad number " + name);
            }
        }

        int integer(String name) {
            param(name);
            return optInt(name);
        }

        List<Integer> ints(String name) {
            // Given empty: no titles (the archive's filter with none ticked), so nothing is found.
            if ("".equals(params.get(name))) return List.of();
            try {
                return Stream.of(param(name).split(",")).map(String::trim).map(Integer::valueOf).toList();
            } catch (NumberFormatException e) {
                throw new ApiError(400, "Bad number list " + name);
            }
        }

        LocalDate date(String name) {
            try {
                return opt(name) == null ? null : LocalDate.parse(opt(name));
            } catch (RuntimeException e) {
                throw new ApiError(400, "Bad date " + name);
            }
        }

        String device() {
            String device = header("X-Synenia-Content-Device-Id");
            if (device.isEmpty()) throw new ApiError(400, "Missing device id");
            return device;
        }

        JsonNode loggedIn() {
            if (user == null) throw new ApiError(401, "Not logged in");
            return user;
        }

        /** Whose favourites and purchases: the logged-in user, else the device. */
        String owner() {
            return user != null ? "user:" + user.get("username").asText() : "device:" + device();
        }

        Set<Integer> favorites() {
            return favorites.computeIfAbsent(owner(), k -> new LinkedHashSet<>());
        }

        Title title() {
            Title title = data.titles.get(Integer.valueOf(path.group(1)));
            if (title == null) throw new ApiError(404, "No title " + path.group(1));
            return title;
        }

        Issue issue() {
            Issue issue = data.issues.get(path.group(1));
            if (issue == null) throw new ApiError(404, "No issue " + path.group(1));
            return issue;
        }
    }

    private void route(String method, String path, boolean cached, Handler handler) {
        routes.add(new Route(method, Pattern.compile(path), cached, handler));
    }

    private void routes() {
        route("GET", "authentications", false, c -> {
            c.loggedIn();
            return null;
        });
        route("DELETE", "authentications", false, c -> {
            if (sessions.remove(c.userToken) == null) throw new ApiError(401, "Not logged in");
            return null;
        });
        route("POST", "authentications/username", false, c -> {
            String username = c.param("username"), password = c.param("password"), polite = c.opt("ask_polite");
            if (polite != null && !polite.matches("true|false")) throw new ApiError(400, "Bad ask_polite");
            return login(a -> a.get("username").asText().equals(username) && a.get("password").asText().equals(password));
        });
        route("POST", "authentications/access-token", false, c -> {
            String token = c.param("access_token");
            c.param("refresh_token");
            notExpired(c);
            return login(a -> a.get("access_token").asText().equals(token));
        });
        route("PUT", "authentications/access-token", false, c -> {
            c.loggedIn();
            c.param("access_token");
            notExpired(c);
            return null;
        });
        route("POST", "authentications/authorization-code", false, c -> {
            String code = c.param("authorization_code");
            return login(a -> a.get("authorization_code").asText().equals(code));
        });
        route("GET", "me", false, c -> map("is_logged_in", c.user != null,
                "user", c.user != null ? c.user.get("user") : map(),
                "global_event_data", map("user_type", c.user == null ? "anonymous"
                        : c.user.get("subscribed_title_ids").isEmpty() ? "registered" : "subscriber"),
                "favorite_title_ids", c.favorites()));
        route("GET", "context-token", false, c -> {
            String token = UUID.randomUUID().toString();
            contextTokens.put(token, new ContextToken(System.currentTimeMillis() + contextTokenSeconds * 1000L, c.userToken));
            return map("token", token, "expires_in", contextTokenSeconds);
        });
        route("GET", "favorites/transfer", false, c -> {
            c.loggedIn();
            return map("previous_title_ids", favorites.getOrDefault("device:" + c.device(), Set.of()),
                    "current_title_ids", c.favorites());
        });
        route("POST", "favorites/transfer", false, c -> {
            c.loggedIn();
            Set<Integer> previous = favorites.remove("device:" + c.device());
            Set<Integer> current = c.favorites();
            if (previous != null) current.addAll(previous);
            return map("title_ids", current);
        });
        route("PUT", "titles/(\\d{1,9})/favorite", false, c -> {
            c.favorites().add(c.title().id());
            return null;
        });
        route("DELETE", "titles/(\\d{1,9})/favorite", false, c -> {
            c.favorites().remove(c.title().id());
            return null;
        });
        route("GET", "issues/([^/]+)/check-access", false, c -> {
            access(c, c.issue());
            return null;
        });
        route("GET", "issues/search", false, this::search);
        route("GET", "configuration", false, c -> {
            if (!c.header("X-Prenly-Device-OS").equals("android")) throw new ApiError(400, "Unknown device OS");
            JsonNode configuration = withHost(data.configuration);
            if (loginModuleExternal) ((ObjectNode) configuration.get("auth")).put("login_module_external", true);
            ((ObjectNode) configuration.get("start_page")).put("checksum",
                    ContentData.sha1(JSON.writeValueAsBytes(configuration.get("start_page").get("data"))));
            return configuration;
        });

        route("GET", "titles", true, c -> {
            Title selected = c.optInt("user_preferred_title_id") == null ? null : data.titles.get(c.optInt("user_preferred_title_id"));
            boolean choice = selected != null && selected.wire().get("user_preferred_option").asBoolean();
            return map("titles", data.titles.values().stream().map(t -> {
                if (!choice || t == selected || !t.wire().get("user_preferred_option").asBoolean()) return t.wire();
                return ((ObjectNode) t.wire().deepCopy()).put("visible_in_archive", false)
                        .put("visible_in_automatic_downloads", false);
            }).toList());
        });
        route("GET", "titles/(\\d{1,9})/templates", true, c -> map("templates",
                data.templates(c.title(), List.of(c.param("template_names").split(",")))));
        route("GET", "titles/(\\d{1,9})/issues/latest", true, c -> {
            int limit = c.integer("limit");
            if (limit < 1) throw new ApiError(400, "Bad limit");
            List<Issue> latest = issuesOf(List.of(c.title().id()), null, null).stream().limit(limit).toList();
            return issueList(latest, latest.size());
        });
        route("GET", "titles/(\\d{1,9})/issues", true, c -> {
            Title title = c.title();
            List<Issue> found = Stream.of(c.param("issue_ids").split(",")).map(data.issues::get)
                    .filter(i -> i != null && i.title() == title).toList();
            return issueList(found, found.size());
        });
        route("GET", "titles/(\\d{1,9})/issues/backflashes", true, c -> {
            Title title = c.title();
            List<Issue> all = issuesOf(List.of(title.id()), null, null);
            List<Issue> found = new ArrayList<>();
            for (String offset : c.param("duration_offsets").split(",")) {
                LocalDate target;
                try {
                    target = data.today.minus(Period.parse(offset));
                } catch (RuntimeException e) {
                    throw new ApiError(400, "Bad duration " + offset);
                }
                all.stream().filter(i -> !i.date().isAfter(target)).findFirst().filter(i -> !found.contains(i)).ifPresent(found::add);
            }
            return issueList(found, found.size());
        });
        route("GET", "issues/collection", true, c -> {
            Integer limit = c.optInt("limit"), offset = c.optInt("offset");
            if (limit != null && limit < 0 || offset != null && offset < 0) throw new ApiError(400, "Bad paging");
            List<Issue> all = issuesOf(c.ints("title_ids"), c.date("from_date"), c.date("to_date"));
            return issueList(all.stream().skip(offset == null ? 0 : offset).limit(limit == null ? all.size() : limit).toList(),
                    all.size());
        });
        route("GET", "issues/carousel", true, c -> {
            List<Integer> titleIds = c.ints("title_ids");
            int days = c.integer("number_of_days"), start = c.integer("start_day");
            String perTitle = c.param("count_issues_per_title");
            if (days < 1 || start < 0 || !perTitle.matches("true|false")) throw new ApiError(400, "Bad carousel");
            List<Issue> found;
            if (perTitle.equals("true")) {
                found = new ArrayList<>();
                for (int id : titleIds) found.addAll(issuesOf(List.of(id), null, null).stream().skip(start).limit(days).toList());
                found.sort((a, b) -> b.date().compareTo(a.date()));
            } else {
                LocalDate to = data.today.minusDays(start);
                found = issuesOf(titleIds, to.minusDays(days - 1), to);
            }
            return issueList(found, found.size());
        });
        route("GET", "issues/(\\d{1,9})/articles", true, c -> {
            Issue issue = c.issue();
            access(c, issue);
            return map("articles", data.articles(issue).stream().map(a -> data.article(issue, a)).toList());
        });
        route("GET", "issues/([^/]+)/meta", true, c -> {
            Issue issue = c.issue();
            return map("meta", map("issue_id", issue.id(), "title_id", issue.title().id(), "name", data.name(issue),
                    "publication_date", issue.date().toString(), "page_count", issue.title().pageCount(),
                    "article_count", data.articles(issue).size()));
        });
        route("GET", "titles/(\\d{1,9})/interstitial-ads", true, c -> {
            Title title = c.title();
            return map("title_id", title.id(), "ads", data.activeAds(title));
        });
    }

    private Object login(Predicate<JsonNode> match) {
        for (JsonNode account : data.accounts.get("users")) {
            if (match.test(account)) {
                String token = UUID.randomUUID().toString();
                sessions.put(token, account);
                return map("prenly_token", token, "user", account.get("user"));
            }
        }
        throw new ApiError(401, "Unknown user or credentials");
    }

    private static void notExpired(Call c) {
        String expiresAt = c.opt("expires_at");
        try {
            long at = expiresAt == null ? Long.MAX_VALUE : Long.parseLong(expiresAt);
            // Seconds or milliseconds since the epoch.
            if ((at < 100_000_000_000L ? at * 1000 : at) < System.currentTimeMillis()) {
                throw new ApiError(401, "Access token expired");
            }
        } catch (NumberFormatException e) {
            throw new ApiError(400, "Bad expires_at");
        }
    }

    private boolean hasAccess(Call c, Issue issue) {
        if (issue.free()) return true;
        int title = issue.title().id();
        if (c.user != null && ints(c.user.get("subscribed_title_ids")).contains(title)) return true;
        List<String> owners = c.user != null ? List.of(c.owner(), "device:" + c.header("X-Synenia-Content-Device-Id"))
                : List.of(c.owner());
        for (JsonNode product : data.configuration.get("in_app_products")) {
            if (ints(product.get("title_ids")).contains(title) && owners.stream().anyMatch(o ->
                    entitlements.getOrDefault(o, Set.of()).contains(product.get("product_name").asText()))) {
                return true;
            }
        }
        // An insert comes with the issue of the same day that it is inserted in.
        for (Issue main : data.issues.values()) {
            if (main.date().equals(issue.date()) && main.title().rules().has("inserts")) {
                for (JsonNode insertTitle : main.title().rules().get("inserts")) {
                    if (insertTitle.asInt() == title && hasAccess(c, main)) return true;
                }
            }
        }
        return false;
    }

    private void access(Call c, Issue issue) {
        if (!hasAccess(c, issue)) throw new ApiError(403, "No access to issue " + issue.id());
    }

    private static Set<Integer> ints(JsonNode array) {
        Set<Integer> set = new LinkedHashSet<>();
        array.forEach(n -> set.add(n.asInt()));
        return set;
    }

    /** Issues of the titles within the dates (both optional), newest first. */
    private List<Issue> issuesOf(List<Integer> titleIds, LocalDate from, LocalDate to) {
        return data.issues.values().stream().filter(i -> titleIds.contains(i.title().id())
                && (from == null || !i.date().isBefore(from)) && (to == null || !i.date().isAfter(to))).toList();
    }

    private Object issueList(List<Issue> issues, int total) {
        return map("issues", issues.stream().map(data::info).toList(), "total_count", total);
    }

    private Object search(Call c) {
        String text = c.param("search_text");
        int limit = c.integer("limit"), offset = c.integer("offset");
        if (limit < 1 || offset < 0) throw new ApiError(400, "Bad paging");
        List<Object> hits = new ArrayList<>();
        for (Issue issue : issuesOf(c.ints("title_ids"), c.date("from_date"), c.date("to_date"))) hits.addAll(data.hits(issue, text));
        return map("total_count", hits.size(), "hits", hits.stream().skip(offset).limit(limit).toList());
    }

    private JsonNode withHost(JsonNode node) throws IOException {
        return JSON.readTree(JSON.writeValueAsString(node).replace("${host}", host()));
    }

    private Object rpc(Call c, String method, JsonNode params) throws IOException {
        switch (method) {
            case "issue.get" -> {
                Issue issue = data.issues.get(need(params, "issue_id").asText());
                if (issue == null) throw new ApiError(404, "No issue");
                access(c, issue);
                return data.full(issue);
            }
            case "titlegroups.get" -> {
                Set<Integer> ids = ints(need(params, "title_ids"));
                List<JsonNode> groups = new ArrayList<>();
                for (JsonNode group : data.groups) {
                    if (group.get("titles").findValues("title_id").stream().anyMatch(t -> ids.contains(t.asInt()))) groups.add(group);
                }
                return groups;
            }
            case "device.report" -> {
                Map<String, Object> report = map();
                for (String key : List.of("firebase_instance_id", "os", "os_version", "app_version")) report.put(key, need(params, key).asText());
                registration(c).put("report", report);
                return true;
            }
            case "push.register", "push.unregister" -> {
                registration(c).put("push", method.equals("push.register"));
                return true;
            }
            case "push.register_silent" -> {
                registration(c).put("silent_title_ids", ints(need(params, "title_ids")));
                return true;
            }
            case "push.unregister_silent" -> {
                registration(c).remove("silent_title_ids");
                return true;
            }
            case "purchase.validate" -> {
                need(params, "package_name");
                Set<String> skus = new LinkedHashSet<>();
                need(params, "skus").forEach(s -> skus.add(s.asText()));
                Set<String> known = purchases.get(need(params, "purchase_token").asText());
                if (known == null || skus.isEmpty() || !known.containsAll(skus)) throw new ApiError(403, "Unknown purchase");
                entitlements.computeIfAbsent(c.owner(), k -> ConcurrentHashMap.newKeySet()).addAll(skus);
                return true;
            }
            case "support.code" -> {
                String hash = ContentData.sha1((c.device() + params).getBytes(StandardCharsets.UTF_8));
                return map("code", new BigInteger(hash, 16).toString(36).toUpperCase().substring(0, 6));
            }
            case "article.share", "spread.share" -> {
                Issue issue = data.issues.get(need(params, "issue_id").asText());
                boolean article = method.equals("article.share");
                int n = need(params, article ? "article_id" : "spread_index").asInt(-1);
                if (issue == null || (article ? data.articles(issue).stream().noneMatch(a -> a.id() == n)
                        : n < 0 || n >= issue.title().list("parts").size() * (1 + issue.title().rule("pages") / 2))) {
                    throw new ApiError(404, "Nothing to share");
                }
                if (!issue.title().wire().get("sharing").get(article ? "article_sharing_enabled" : "spread_sharing_enabled").asBoolean()) {
                    throw new ApiError(403, "Sharing is off for this title");
                }
                return map("url", host() + "/share/" + issue.id() + (article ? "/articles/" : "/spreads/") + n);
            }
            case "customstrings.get" -> {
                return withHost(data.strings);
            }
            default -> throw new ApiError(-32601, "Unknown method " + method);
        }
    }

    private Map<String, Object> registration(Call c) {
        return push.computeIfAbsent(c.device(), k -> new ConcurrentHashMap<>());
    }

    private static JsonNode need(JsonNode params, String key) {
        JsonNode value = params.get(key);
        if (value == null || value.isNull()) throw new ApiError(-32602, "Missing param " + key);
        return value;
    }

    private void exchange(HttpExchange exchange) throws IOException {
        try (exchange) {
            int status = 200;
            String type = "application/json";
            byte[] body;
            try {
                Object result = dispatch(exchange);
                if (result instanceof Redirect redirect) {
                    status = 302;
                    exchange.getResponseHeaders().set("Location", redirect.location);
                    result = new Raw("text/html", redirect.location.getBytes(StandardCharsets.UTF_8));
                }
                if (result instanceof Raw raw) {
                    body = raw.bytes;
                    type = raw.type;
                } else {
                    body = result == null ? null : JSON.writeValueAsBytes(result);
                }
            } catch (ApiError e) {
                status = e.code;
                body = JSON.writeValueAsBytes(map("error", map("code", e.code, "message", e.getMessage())));
            } catch (Exception | Error e) {
                e.printStackTrace();
                status = 500;
                body = JSON.writeValueAsBytes(map("error", map("code", 500, "message", String.valueOf(e))));
            }
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.sendResponseHeaders(body == null ? 204 : status, body == null ? -1 : body.length);
            if (body != null) exchange.getResponseBody().write(body);
        }
    }

    private Object dispatch(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Matcher media = Pattern.compile("/(?:api/v2|rpc)/media/get/([^/]+)/?").matcher(path);
        if (media.matches()) {
            byte[] bytes = data.bytes(media.group(1));
            if (bytes == null) throw new ApiError(404, "No media " + media.group(1));
            return new Raw(bytes[0] == 'P' && bytes[1] == 'K' ? "application/zip" : "image/png", bytes);
        }
        if (path.equals("/pages/authorize") || path.equals("/pages/logout")) return signInPage(exchange, path);
        if (path.startsWith("/pages/") || path.startsWith("/share/")) {
            return new Raw("text/html", ("<!DOCTYPE html><html><body><h1>" + path.substring(7) + "</h1></body></html>")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String client;
        try {
            client = new String(Base64.getDecoder().decode(header(exchange, "X-Synenia-Content-Client-Authorize")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            client = "";
        }
        int bar = client.indexOf('|');
        if (bar < 0 || !data.accounts.get("clients").path(client.substring(0, bar)).asText().equals(client.substring(bar + 1))) {
            throw new ApiError(401, "Unknown client");
        }
        if (path.equals("/rpc/") || path.equals("/rpc")) {
            if (!exchange.getRequestMethod().equals("POST")) throw new ApiError(405, "JSON-RPC takes POST");
            JsonNode request = JSON.readTree(exchange.getRequestBody());
            Object result;
            try {
                result = map("jsonrpc", "2.0", "id", request.get("id"), "result",
                        rpc(new Call(exchange, null), request.path("method").asText(), request.path("params")));
            } catch (ApiError e) {
                result = map("jsonrpc", "2.0", "id", request.get("id"), "error", map("code", e.code, "message", e.getMessage()));
            }
            return result;
        }
        if (path.startsWith("/api/")) {
            for (Route route : routes) {
                Matcher m = route.path.matcher(path.substring(5));
                if (route.method.equals(exchange.getRequestMethod()) && m.matches()) {
                    Call call = new Call(exchange, m);
                    if (route.cached) checkContextToken(call);
                    return route.handler.handle(call);
                }
            }
        }
        throw new ApiError(404, "No endpoint " + exchange.getRequestMethod() + " " + path);
    }

    /**
     * The OAuth 2 login module's pages (the app config's authorization_endpoint and external_logout_url): the authorize
     * page takes an account's username and password (POST) and sends the browser to redirect_uri with the account's
     * authorization code and the state; the logout page sends it to post_logout_redirect_uri.
     */
    private Object signInPage(HttpExchange exchange, String path) throws IOException {
        Call c = new Call(exchange, null);
        if (path.equals("/pages/logout")) return new Redirect(c.param("post_logout_redirect_uri"));
        if (!c.param("response_type").equals("code") || !data.accounts.get("clients").has(c.param("client_id"))) {
            throw new ApiError(400, "Unknown client or response type");
        }
        String redirect = c.param("redirect_uri"), failed = "";
        if (exchange.getRequestMethod().equals("POST")) {
            c.parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            for (JsonNode account : data.accounts.get("users")) {
                if (account.get("username").asText().equals(c.opt("username")) && account.get("password").asText().equals(c.opt("password"))) {
                    return new Redirect(redirect + (redirect.contains("?") ? "&" : "?") + "code="
                            + URLEncoder.encode(account.get("authorization_code").asText(), StandardCharsets.UTF_8)
                            + (c.opt("state") == null ? "" : "&state=" + URLEncoder.encode(c.opt("state"), StandardCharsets.UTF_8)));
                }
            }
            failed = "<p>Wrong username or password</p>";
        }
        return new Raw("text/html", ("<!DOCTYPE html><html><body><h1>Log in</h1>" + failed + "<form method=\"post\">"
                + "<input name=\"username\"><input name=\"password\" type=\"password\"><button>Log in</button></form></body></html>")
                .getBytes(StandardCharsets.UTF_8));
    }

    private void checkContextToken(Call c) {
        ContextToken token = contextTokens.get(c.header("X-Prenly-Context-Token"));
        if (token == null || token.expiresAt <= System.currentTimeMillis() || !token.userToken.equals(c.userToken)) {
            throw new ApiError(401, "Missing, unknown or expired context token");
        }
    }

    private static String header(HttpExchange exchange, String name) {
        String value = exchange.getRequestHeaders().getFirst(name);
        return value == null ? "" : value;
    }
}
