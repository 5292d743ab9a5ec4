/*
 * Looks up the first OpenApiDataService registered through ServiceLoader and keeps it in a static
 * volatile field for later calls.
 */
package kd.bos.openapi.common.spi;

import java.util.ServiceLoader;

/**
 * 通过 ServiceLoader 找到平台的 {@link OpenApiDataService} 实现
 */
public class OpenApiDataServiceFactory {
    private static volatile OpenApiDataService service;

    public static OpenApiDataService getOpenApiDataService() {
        // The check is not synchronized, so threads arriving before the field is set may each run
        // the lookup, and one result is kept. With no provider, every call throws
        // IllegalStateException.
        if (service == null) {
            service = ServiceLoader.load(OpenApiDataService.class).findFirst()
                    .orElseThrow(() -> new IllegalStateException("no OpenApiDataService implementation"));
        }
        return service;
    }
}
