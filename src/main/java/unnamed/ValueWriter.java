/*
 * Writes a T, or any subtype of it, to an Appendable using a qp0.
 */
package unnamed;

import java.io.IOException;

public interface ValueWriter<T> {
   <E extends T> void write(E value, Appendable out, qp0 style) throws IOException;
}
