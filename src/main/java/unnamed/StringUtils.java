/*
 * String helpers shared by the ring classes.
 */
package unnamed;

import java.util.Objects;

/** Строковые утилиты. */
public final class StringUtils {
    private StringUtils() {}

    /** Null-safe equality: two nulls are equal, a null never equals a string. */
    public static boolean equals(String a, String b) {
        return Objects.equals(a, b);
    }
}
