/*
 * Drives ContentServer over real HTTP with the JDK client and Jackson, using a fresh server on a
 * free port for each test. call builds any request from a method, a path, an optional body and
 * header name-value pairs. get also requires a 200 and parses the JSON, and contextToken fetches a
 * token. The tests cover the checks on cached calls, paging of the issue collection, device and
 * user favourites with their transfer, and purchase validation over JSON-RPC deciding access to
 * paid issues.
 */
package se.synenia.stubs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The content server stand-in over HTTP: the rules the app relies on. */
public class ContentServerTest {
    /**
     * The same header value the client sends: the Base64 of id "|" secret.
     */
    private static final String CLIENT = Base64.getEncoder().encodeToString(
            (ContentServer.CLIENT_ID + "|" + ContentServer.CLIENT_SECRET).getBytes(StandardCharsets.UTF_8));
    private final HttpClient http = HttpClient.newHttpClient();
    private final ObjectMapper json = new ObjectMapper();
    private ContentServer server;

    @Before
    public void start() throws Exception {
        server = new ContentServer(0).start();
    }

    @After
    public void stop() {
        server.stop();
    }

    private HttpResponse<String> call(ContentServer to, String method, String path, String body, String... headers)
            throws Exception {
        // A null body is sent as no body, as the GET and DELETE calls need.
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(to.host() + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        // Headers come as alternating names and values; an odd count would index past the end.
        for (int i = 0; i < headers.length; i += 2) request.header(headers[i], headers[i + 1]);
        return http.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    private JsonNode get(String path, String... headers) throws Exception {
        HttpResponse<String> response = call(server, "GET", path, null, headers);
        // The body is the failure message, so a wrong status shows the server's error.
        assertEquals(response.body(), 200, response.statusCode());
        return json.readTree(response.body());
    }

    private String contextToken(ContentServer to, String... headers) throws Exception {
        return json.readTree(call(to, "GET", "/api/context-token", null, headers).body()).get("token").asText();
    }

    @Test
    public void cachedCallsNeedTheClientAndAValidContextTokenOfTheSameUser() throws Exception {
        String path = "/api/titles/1/issues/latest?limit=2";
        // Without the client header, even the token request is refused.
        assertEquals(401, call(server, "GET", "/api/context-token", null).statusCode());
        String token = contextToken(server, "X-Synenia-Content-Client-Authorize", CLIENT);
        // The client header alone is not enough for a cached call.
        assertEquals(401, call(server, "GET", path, null, "X-Synenia-Content-Client-Authorize", CLIENT).statusCode());
        assertEquals(2, get(path, "X-Synenia-Content-Client-Authorize", CLIENT, "X-Prenly-Context-Token", token)
                .get("issues").size());
        // The token was issued with no user token; sending it with a user token is refused as
        // another user's.
        assertEquals(401, call(server, "GET", path, null, "X-Synenia-Content-Client-Authorize", CLIENT,
                "X-Prenly-Context-Token", token, "X-Prenly-Token", "another-user").statusCode());

        // A server built with a second argument of 0 gives out tokens that the next cached call
        // already refuses.
        ContentServer expiring = new ContentServer(0, 0).start();
        try {
            String expired = contextToken(expiring, "X-Synenia-Content-Client-Authorize", CLIENT);
            assertEquals(401, call(expiring, "GET", path, null, "X-Synenia-Content-Client-Authorize", CLIENT,
                    "X-Prenly-Context-Token", expired).statusCode());
        } finally {
            expiring.stop();
        }
    }

    @Test
    public void collectionPagesThroughAllMatchesAndCountsThem() throws Exception {
        String[] headers = {"X-Synenia-Content-Client-Authorize", CLIENT, "X-Prenly-Context-Token", contextToken(server,
                "X-Synenia-Content-Client-Authorize", CLIENT)};
        // Without a limit, every match comes back, so total_count equals the list size.
        JsonNode all = get("/api/issues/collection?title_ids=1,3", headers);
        int total = all.get("total_count").asInt();
        assertEquals(total, all.get("issues").size());
        List<String> paged = new ArrayList<>();
        // Pages of 4: for 10 matches the offsets are 0, 4 and 8, and the last page holds 2.
        for (int offset = 0; offset < total; offset += 4) {
            JsonNode page = get("/api/issues/collection?title_ids=1,3&limit=4&offset=" + offset, headers);
            // Every page reports the full count, not its own size.
            assertEquals(total, page.get("total_count").asInt());
            page.get("issues").forEach(i -> paged.add(i.get("id").asText()));
        }
        List<String> ids = new ArrayList<>();
        all.get("issues").forEach(i -> ids.add(i.get("id").asText()));
        // The pages joined together match the full list in the same order.
        assertEquals(ids, paged);

        // The first issue is taken as the newest; using its date for both bounds asks for that day
        // only.
        String latest = all.get("issues").get(0).get("publication_date").asText();
        JsonNode newest = get("/api/issues/collection?title_ids=1,3&limit=1&from_date=" + latest + "&to_date=" + latest, headers);
        // The count is 2 even with limit=1, so total_count ignores the limit.
        assertEquals(2, newest.get("total_count").asInt());
        // A from_date that is not a date gives 400.
        assertEquals(400, call(server, "GET", "/api/issues/collection?title_ids=1&from_date=yesterday", null, headers).statusCode());
    }

    @Test
    public void favouritesBelongToTheDeviceUntilTransferredToTheLoggedInUser() throws Exception {
        String[] device = {"X-Synenia-Content-Client-Authorize", CLIENT, "X-Synenia-Content-Device-Id", "device-1"};
        // With no user token, the favourite belongs to the device id.
        assertEquals(204, call(server, "PUT", "/api/titles/2/favorite", null, device).statusCode());
        // An unknown title gives 404.
        assertEquals(404, call(server, "PUT", "/api/titles/77/favorite", null, device).statusCode());
        assertEquals("[2]", get("/api/me", device).get("favorite_title_ids").toString());
        assertEquals("[]", get("/api/me", "X-Synenia-Content-Client-Authorize", CLIENT,
                "X-Synenia-Content-Device-Id", "device-2").get("favorite_title_ids").toString());

        String form = "application/x-www-form-urlencoded";
        assertEquals(401, call(server, "POST", "/api/authentications/username", "username=anna&password=wrong",
                "X-Synenia-Content-Client-Authorize", CLIENT, "Content-Type", form).statusCode());
        JsonNode login = json.readTree(call(server, "POST", "/api/authentications/username",
                "username=anna&password=anna-secret", "X-Synenia-Content-Client-Authorize", CLIENT, "Content-Type", form).body());
        assertEquals("acc-1001", login.get("user").get("account_id").asText());
        // The same device headers plus the user token returned by the login.
        String[] anna = {device[0], device[1], device[2], device[3], "X-Prenly-Token", login.get("prenly_token").asText()};
        // GET previews the transfer: the device's [2] and the user's own [1,3].
        JsonNode transfer = get("/api/favorites/transfer", anna);
        assertEquals("[2]", transfer.get("previous_title_ids").toString());
        assertEquals("[1,3]", transfer.get("current_title_ids").toString());
        // POST merges the lists, the user's titles first and then the device's.
        assertEquals("[1,3,2]", json.readTree(call(server, "POST", "/api/favorites/transfer", null, anna).body())
                .get("title_ids").toString());
        assertEquals(204, call(server, "DELETE", "/api/titles/1/favorite", null, anna).statusCode());
        // After title 1 is removed the user has [3,2], and the device list is empty because its
        // favourite moved.
        assertEquals("[3,2]", get("/api/me", anna).get("favorite_title_ids").toString());
        assertEquals("[]", get("/api/me", device).get("favorite_title_ids").toString());
    }

    @Test
    public void paidIssueOpensOnlyAfterARegisteredPurchaseIsValidated() throws Exception {
        String[] device = {"X-Synenia-Content-Client-Authorize", CLIENT, "X-Synenia-Content-Device-Id", "device-1"};
        String token = contextToken(server, device);
        String paid = null;
        // Checks the ten latest issues of title 1 and keeps the last one whose access check
        // answers 403 as the paid issue.
        for (JsonNode issue : get("/api/titles/1/issues/latest?limit=10", device[0], device[1], "X-Prenly-Context-Token", token)
                .get("issues")) {
            if (call(server, "GET", "/api/issues/" + issue.get("id").asText() + "/check-access", null, device).statusCode() == 403) {
                paid = issue.get("id").asText();
            }
        }
        String validate = "{\"jsonrpc\":\"2.0\",\"id\":7,\"method\":\"purchase.validate\",\"params\":"
                + "{\"package_name\":\"com.example.newsreader\",\"purchase_token\":\"pt-1\",\"skus\":[\"morningpost.month\"]}}";
        // Before the purchase is registered, validation returns an error with code 403.
        assertEquals(403, json.readTree(call(server, "POST", "/rpc/", validate, device).body()).get("error").get("code").asInt());

        // Once registered, the same request returns true.
        server.registerPurchase("pt-1", "morningpost.month");
        assertTrue(json.readTree(call(server, "POST", "/rpc/", validate, device).body()).get("result").asBoolean());
        assertEquals(204, call(server, "GET", "/api/issues/" + paid + "/check-access", null, device).statusCode());
        // Access follows the device: device-1 now gets 204, while device-2 still gets 403.
        assertEquals(403, call(server, "GET", "/api/issues/" + paid + "/check-access", null, device[0], device[1],
                "X-Synenia-Content-Device-Id", "device-2").statusCode());
    }
}
