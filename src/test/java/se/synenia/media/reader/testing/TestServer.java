package se.synenia.media.reader.testing;

import java.io.IOException;
import java.io.UncheckedIOException;

import se.synenia.media.reader.Config;
import se.synenia.stubs.ContentServer;

import unnamed.RepositoryHolder;

/**
 * The content server stand-in for tests: started once, on the port that Config takes from the
 * build; the app pointed at it again and its repository built anew.
 */
public final class TestServer {
    private static ContentServer server;

    private TestServer() {
    }

    public static synchronized ContentServer start() {
        if (server == null) {
            try {
                server = new ContentServer(Integer.getInteger("newsreader.server.port", 0)).start();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Config.baseJsonRpcUrl = server.rpcUrl();
        pointAppAt(server.baseUrl());
        return server;
    }

    /** Under the repository's lock: a repository still being built for the old address is dropped too. */
    public static void pointAppAt(String baseUrl) {
        synchronized (RepositoryHolder.lock) {
            Config.baseUrl = baseUrl;
            RepositoryHolder.repository = null;
        }
    }
}
