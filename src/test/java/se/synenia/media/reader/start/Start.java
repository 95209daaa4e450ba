package se.synenia.media.reader.start;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.IOException;

import se.synenia.stubs.ContentServer;

/**
 * README's start command: starts the content server stand-in on a free port, which the app then
 * finds (Config reads the port when it loads), runs AppStart, then ends the JVM (the app's worker
 * threads would keep it running).
 */
public final class Start {
    private Start() {
    }

    public static void main(String[] args) throws IOException {
        ContentServer server = new ContentServer(0).start();
        System.setProperty("newsreader.server.port", String.valueOf(server.port()));
        Result result = JUnitCore.runClasses(AppStart.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
