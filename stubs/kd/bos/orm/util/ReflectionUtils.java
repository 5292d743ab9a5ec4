// Stand-in for the ORM's reflection utilities.
package kd.bos.orm.util;

import java.lang.reflect.Method;

public class ReflectionUtils {
    public static void makeAccessible(Method method) {
        method.setAccessible(true);
    }
}
