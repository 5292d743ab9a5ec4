// Stand-in for the platform's micro-service dispatcher: calls a method, by name and arguments, on the service
// registered under that name (in the named app first, then anywhere).
package kd.bos.web;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {
    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();

    public static void register(String name, Object service) {
        SERVICES.put(name, service);
    }

    public static <T> T invokeBOSService(String serviceName, String methodName, Object... args) {
        return invoke(SERVICES.get(serviceName), serviceName, methodName, args);
    }

    public static <T> T invokeBOSServiceByAppId(String appId, String serviceName, String methodName, Object... args) {
        Object service = SERVICES.get(appId + ":" + serviceName);
        return invoke(service != null ? service : SERVICES.get(serviceName), serviceName, methodName, args);
    }

    @SuppressWarnings("unchecked")
    private static <T> T invoke(Object service, String serviceName, String methodName, Object[] args) {
        if (service == null) {
            throw new KDException(new ErrorCode("DubboServiceLookup", "service not found: " + serviceName));
        }
        for (Method method : service.getClass().getMethods()) {
            if (method.getName().equals(methodName) && accepts(method.getParameterTypes(), args)) {
                try {
                    return (T) method.invoke(service, args);
                } catch (InvocationTargetException e) {
                    if (e.getCause() instanceof RuntimeException) {
                        throw (RuntimeException) e.getCause();
                    }
                    throw new KDException(e.getCause(), new ErrorCode("ServiceError", String.valueOf(e.getCause())));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDException(new ErrorCode("DubboServiceLookup", "method not found: " + serviceName + "." + methodName));
    }

    private static boolean accepts(Class<?>[] types, Object[] args) {
        if (types.length != args.length) {
            return false;
        }
        for (int i = 0; i < types.length; i++) {
            if (args[i] != null && !types[i].isPrimitive() && !types[i].isInstance(args[i])) {
                return false;
            }
        }
        return true;
    }
}
