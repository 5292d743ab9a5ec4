/*
 * Keeps the raw request body of the current v2 call in a thread-local, so later code on the same
 * thread can read it. A value stays visible on its thread until it is set again.
 */
package kd.bos.openapi.kcf.context;

/**
 * 当前线程的v2调用上下文：原始请求体
 */
public class OpenApiContext {
    private static final ThreadLocal<String> INPUT_PARAMETER = new ThreadLocal<>();

    public static String getInputParameter() {
        return INPUT_PARAMETER.get();
    }

    public static void setInputParameter(String inputParameter) {
        INPUT_PARAMETER.set(inputParameter);
    }
}
