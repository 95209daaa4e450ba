package se.synenia.media.reader.testing;

/**
 * JUnit category of tests drawn with native graphics: surefire runs them in a JVM of their own, as a
 * second sandbox in one JVM stalls the app.
 */
public interface NativeGraphics {
}
