/*
 * Collection helpers shared by the ring classes.
 */
package unnamed;

import java.util.ArrayList;

/** Утилиты для коллекций. */
public final class CollectionUtils {
    private CollectionUtils() {}

    /** A new list of the array's elements in order, nulls left out. */
    public static <T> ArrayList<T> listOf(T[] values) {
        ArrayList<T> list = new ArrayList<>();
        for (T value : values) {
            if (value != null) {
                list.add(value);
            }
        }
        return list;
    }
}
