/*
 * Runs the REST client against a JDK HttpServer on a free loopback port. The server records each
 * request's path with its query and headers, answers token requests with a token numbered by the
 * request count, and answers everything else with a one-issue list. MemoryStorage supplies the
 * client's user and context tokens. The tests check that a cached call first fetches a context
 * token and sends it with the client headers, and that a stored token is reused only while it is
 * still valid and belongs to the same user.
 */
package se.synenia.prenlyapi.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.synenia.prenlyapi.api.model.ContextTokenStorageProvider;
import se.synenia.prenlyapi.api.model.IssueListTO;

@RunWith(RobolectricTestRunner.class)
public class PrenlyRestApiImplTest {
    /**
     * Synchronized, because the server's handler threads add while the test reads.
     */
    private final List<String> paths = Collections.synchronizedList(new ArrayList<>());
    private final List<Headers> headers = Collections.synchronizedList(new ArrayList<>());
    private final MemoryStorage storage = new MemoryStorage();
    private HttpServer server;
    private PrenlyRestApiImpl api;

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // The token request has no query, so it is recorded as "/api/context-token?null".
            paths.add(path + "?" + exchange.getRequestURI().getQuery());
            headers.add(exchange.getRequestHeaders());
            String body = path.endsWith("/context-token")
                    ? "{\"token\":\"ctx-" + paths.size() + "\",\"expires_in\":3600}"
                    : "{\"issues\":[{\"id\":\"1001\",\"title_id\":1,\"name\":\"Daily 1 Dec\",\"publication_date\":\"2026-12-01\"}],\"total_count\":1}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // The base URL ends in /api/, so every request falls under the handler's context. "11.3.1"
        // is the version the first test expects in the app-version header.
        api = PrenlyRestApiImpl.Companion.getInstance(
                new RestApiConfiguration("http://127.0.0.1:" + server.getAddress().getPort() + "/api/", "client", "secret", "device-1"),
                storage, null, "11.3.1");
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void cachedCallFetchesContextTokenFirstAndSendsItWithTheClientHeaders() {
        // The user token the client reads from storage and sends with the call.
        storage.prenlyToken = "pt-7";

        IssueListTO list = api.requestLatestIssues(1, 2).blockingFirst();

        assertEquals("1001", list.getIssues().get(0).getIssueId());
        // Two requests in order: the token first, then the issues with limit=2.
        assertEquals(List.of("/api/context-token?null", "/api/titles/1/issues/latest?limit=2"), paths);
        Headers cached = headers.get(1);
        assertEquals("ctx-1", cached.getFirst("X-Prenly-Context-Token"));
        assertEquals("pt-7", cached.getFirst("X-Prenly-Token"));
        // The client header is the Base64 of the client id and secret joined by "|".
        assertEquals(Base64.getEncoder().encodeToString("client|secret".getBytes(StandardCharsets.UTF_8)),
                cached.getFirst("X-Synenia-Content-Client-Authorize"));
        assertEquals("device-1", cached.getFirst("X-Synenia-Content-Device-Id"));
        assertEquals("11.3.1", cached.getFirst("X-Prenly-App-Version"));
        // The token request itself carries no context token.
        assertNull(headers.get(0).getFirst("X-Prenly-Context-Token"));
    }

    @Test
    public void storedTokenIsUsedOnlyWhileValidForTheSameUser() {
        // One hour ahead, saved while the user token is "", so it belongs to the current user.
        storage.saveContextTokenInfo("ctx-stored", System.currentTimeMillis() + 3_600_000);
        api.requestLatestIssues(1, 1).blockingFirst();
        // Only one request: the stored token is used and none is fetched.
        assertEquals(1, paths.size());
        assertEquals("ctx-stored", headers.get(0).getFirst("X-Prenly-Context-Token"));

        // With only 30 s left the stored token is not reused. The token request is the second
        // request overall, hence ctx-2.
        storage.saveContextTokenInfo("ctx-stored", System.currentTimeMillis() + 30_000);
        api.requestLatestIssues(1, 1).blockingFirst();
        assertEquals("/api/context-token?null", paths.get(1));
        assertEquals("ctx-2", storage.getContextToken());

        // The stored token was saved for user "", so switching users makes it stale before it
        // expires. Request 4, at index 3, fetches ctx-4, and request 5, at index 4, carries it.
        storage.prenlyToken = "pt-other-user";
        api.requestLatestIssues(1, 1).blockingFirst();
        assertEquals("/api/context-token?null", paths.get(3));
        assertEquals("ctx-4", headers.get(4).getFirst("X-Prenly-Context-Token"));
    }

    /** Keeps the tokens in memory, as the app's preferences-backed storage does on disk. */
    private static class MemoryStorage implements ContextTokenStorageProvider {
        String prenlyToken = "";
        private String contextToken = "";
        private String userToken = "";
        private long expiry;

        @Override public long getTokenExpirationDate() { return expiry; }
        @Override public String getPrenlyToken() { return prenlyToken; }
        @Override public String getUserToken() { return userToken; }
        @Override public String getContextToken() { return contextToken; }

        @Override
        public void saveContextTokenInfo(String token, long expirationDate) {
            contextToken = token;
            expiry = expirationDate;
            // Records which user the token was saved for; the second test shows the client
            // compares this with prenlyToken.
            userToken = prenlyToken;
        }

        @Override
        public void clearCacheTokenInfo() {
            contextToken = userToken = "";
            expiry = 0;
        }
    }
}
