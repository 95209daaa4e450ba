/*
 * Adds to Closable a query reporting whether the object is closed.
 */
package unnamed;

public interface ClosableCallback extends Closable {
    boolean isClosed();
}
