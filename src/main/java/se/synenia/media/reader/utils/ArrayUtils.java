/*
 * Static list helpers with their own small functional interfaces, so callers can pass lambdas.
 */
package se.synenia.media.reader.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ArrayUtils {
    public interface Converter<A, B> {
        B convert(A item);
    }

    public interface Predicate<T> {
        boolean test(T item);
    }

    private ArrayUtils() {
    }

    /**
     * @return a new mutable list of the converted items, in order
     */
    public static <A, B> List<B> convert(Collection<? extends A> items, Converter<? super A, ? extends B> converter) {
        // Sized to the input so adding never grows the list; an empty collection gives an empty
        // list, and a null one fails on size().
        List<B> result = new ArrayList<>(items.size());
        for (A item : items) {
            result.add(converter.convert(item));
        }
        return result;
    }
}
