/*
 * Converts a value to int for parameters that must be whole numbers.
 */
package kd.bos.openapi.common.util;

public class DataUtil {
    /**
     * 转为int，不是整数时抛出异常
     */
    public static int i(Object value) {
        // Integer, Short and Byte are used directly. Anything else goes through its trimmed text:
        // " 12 " gives 12, 3.0 or a large Long throws NumberFormatException, and null becomes the
        // text "null" and throws.
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).intValue();
        }
        return Integer.parseInt(String.valueOf(value).trim());
    }
}
