// Stand-in for the host platform (kd.bos): string checks.
package kd.bos.dataentity.utils;

import java.util.Objects;

/**
 * Blank checks take any object and test its toString().
 */
public class StringUtils {
    public static boolean isEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static boolean isNotEmpty(String text) {
        return !isEmpty(text);
    }

    public static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean equals(String left, String right) {
        return Objects.equals(left, right);
    }
}
