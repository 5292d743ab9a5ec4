/*
 * Runs an API action either directly or under a distributed lock keyed by account, API id and the
 * client's Idempotency-Key header. A request without the header, or with an empty one, runs
 * unguarded. A request whose key is already locked fails at once with Data_Repeat_Execute (409)
 * instead of waiting.
 */
package kd.bos.openapi.kcf.utils;

import java.util.concurrent.Callable;

import javax.servlet.http.HttpServletRequest;

import kd.bos.context.RequestContext;
import kd.bos.dlock.DLock;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.OpenApiData;

/**
 * 幂等处理：带 Idempotency-Key 请求头的请求在 (账套, 接口, 键) 的锁内执行，同键的并发请求失败
 */
public class IdempotencyUtil {
    public static final String IDEMPOTENCY_KEY = "Idempotency-Key";

    public static <T> T doIdempotency(HttpServletRequest request, OpenApiData api, Callable<T> action) throws Exception {
        String key = request == null ? null : request.getHeader(IDEMPOTENCY_KEY);
        if (key == null || key.isEmpty()) {
            return action.call();
        }
        // Example: account a, API 5 and key k give a_Idempotency_5_k. A null api puts the text
        // null where the id goes.
        String lockKey = RequestContext.get().getAccountId() + "_Idempotency_" + (api == null ? null : api.getApiId())
                + "_" + key;
        DLock lock = DLock.create(lockKey, "OpenApi.Idempotency-" + key);
        // Zero wait: the lock is tried once and the request is never queued behind the holder.
        if (!lock.tryLock(0)) {
            throw new OpenApiException(ApiErrorCode.Data_Repeat_Execute, ApiErrorCode.Data_Repeat_Execute.toString());
        }
        // Releasing in finally keeps a failing action from leaving the key locked. The lock is
        // held only while the action runs, so a same-key request that arrives afterwards runs
        // again.
        try {
            return action.call();
        } finally {
            lock.unlock();
        }
    }
}
