// Stand-in for the configuration client's string utilities, handed on to commons-lang3.
package kd.bos.config.client.util;

public class StringUtils extends org.apache.commons.lang3.StringUtils {
    public static boolean isNull(String value) {
        return isBlank(value);
    }
}
