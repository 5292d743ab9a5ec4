/*
 * Null-tolerant emptiness checks. Whitespace-only text counts as not empty.
 */
package kd.bos.openapi.common.util;

public class StringUtil {
    public static boolean isEmpty(String str) {
        return str == null || str.isEmpty();
    }

    public static boolean isNotEmpty(String str) {
        return !isEmpty(str);
    }
}
