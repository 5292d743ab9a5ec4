/*
 * Looks up a third-party app's number and country code, caching the result per account in a local
 * memory cache. The first lookup for an app id loads open_3rdapps_new and stores the model. Later
 * lookups return the cached model until the cache times out.
 */
package kd.bos.openapi.base.acl;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.base.model.ThirdAppAclModel;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 第三方应用的访问控制信息
 */
public class ApilAclManager {
    /**
     * Passed to CacheConfigInfo.setTimeout for the ACL cache.
     */
    private static final int CACHE_TIME_OUT = 1200;

    /**
     * 第三方应用（open_3rdapps_new）的编码与国家地区，先取缓存；找不到应用时各项为空
     */
    public static ThirdAppAclModel getThirdAppAclInfoModelFromCache(String thirdAppId) {
        CacheConfigInfo info = new CacheConfigInfo();
        info.setTimeout(CACHE_TIME_OUT);
        LocalMemoryCache cache = CacheFactory.getCommonCacheFactory()
                .$getOrCreateLocalMemoryCache("OpenAPI".concat(RequestContext.get().getAccountId()), "ThirdAppAcl", info);
        ThirdAppAclModel model = (ThirdAppAclModel) cache.get(thirdAppId);
        if (model == null) {
            DynamicObject app = BusinessDataServiceHelper.loadSingle(thirdAppId, "open_3rdapps_new");
            // A missing app is cached as a model with null fields, so repeated lookups of an
            // unknown id do not reload until the entry expires.
            model = app == null ? new ThirdAppAclModel(null, null)
                    : new ThirdAppAclModel(app.getString("number"), app.getString("country.number"));
            cache.put(thirdAppId, model);
        }
        return model;
    }
}
