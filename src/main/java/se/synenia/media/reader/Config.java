package se.synenia.media.reader;

/**
 * Server addresses. The content server is at http://HOST:PORT/, with HOST from the system property
 * "newsreader.server.host" (default 127.0.0.1) and PORT from "newsreader.server.port" (default
 * 8089).
 */
public final class Config {
    private static final String SERVER = "http://" + System.getProperty("newsreader.server.host", "127.0.0.1")
            + ":" + Integer.getInteger("newsreader.server.port", 8089) + "/";

    public static String baseUrl = SERVER + "api/";
    public static String baseJsonRpcUrl = SERVER + "rpc/";
    public static String privacyPolicyUrl = SERVER + "privacy-policy/";

    private Config() {
    }
}
