/*
 * Holds per-account local memory caches for open API data. getLocalMemoryCache gets or creates one
 * cache per type name in region "OpenAPI" plus the current account id. OpenApiService keeps
 * OpenApiData and arbitrary values, AllowGuestApi keeps the anonymous flag and guest whitelist,
 * and Open3rdAppsApi keeps per-app permission flags. open3rdappsApiCanUsed and getOpenApiData fill
 * these caches from the database on a miss and then answer from them.
 */
package kd.bos.web.api;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.HttpMethod;
import kd.bos.openapi.common.model.OpenApiData;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 作用：OpenAPI缓存
 */
public class OpenApiLocalCache {
	
	private static Log log = LogFactory.getLog(OpenApiLocalCache.class); // 日志
	
	/**
	 * Timeout in seconds passed to CacheConfigInfo by the one-argument getLocalMemoryCache.
	 */
	private static final int CACHE_TIME_OUT = 1200; // 超时时间
	private static final int CACHE_MAX_ITEM_SIZE = 100000; //缓存最大项
	private static final int CACHE_MAX_MEM_SIZE = 100; //缓存最大内存
    private static final String REGION = "OpenAPI";
	
	/**
	 * 第三方应用API
	 */
	private static final String OPEN3RDAPPSAPITYPE = "Open3rdAppsApi";
	/**
	 * 免登录API
	 */
	private static final String ALLOWGUESTTYPE = "AllowGuestApi";
	/**
	 * apiservicetype
	 */
	private static final String OPENAPISERVICE = "OpenApiService";
	/**
	 * 第三方API申请单标识
	 */
	private static final String OPEN3RDAPPSAPIFORMID = "open_3rdapps_new";
	/**
	 * 允许调用所有API标识
	 */
	private static final String ALLOWALLAPI = "allowallapi";
	/**
	 * 支持免登录
	 */
	private static final String LOGIN_API_SUPPORT_ANONYMOUS = "login_api_support_anonymous";
	
	/**
	 * 获取缓存对象
	 * @return
	 */
	private static LocalMemoryCache getLocalMemoryCache(String type) {
		return getLocalMemoryCache(type, CACHE_TIME_OUT);
	}
	
	/**
	 * 获取缓存对象
	 * @return
	 */
	static LocalMemoryCache getLocalMemoryCache(String type, int timeOutInSeconds) {
		CacheConfigInfo info = new CacheConfigInfo();
		info.setTimeout(timeOutInSeconds);
		info.setMaxItemSize(CACHE_MAX_ITEM_SIZE);
		info.setMaxMemSize(CACHE_MAX_MEM_SIZE);
		info.setTimeToLive(true);
		// The region name includes the account id, so accounts never share entries. A
		// RequestContext must be present when this is called.
		return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(REGION.concat(RequestContext.get().getAccountId()), type, info);	
	}
	
	
	
	
	
	/**
	 * 检查缓存中是否存在值
	 * @param key
	 * @return 是：true 否：false
	 */
	public static boolean checkIsInCache(String key) {
		// Since setCacheByKey refuses null values, a null result here always means absent or
		// expired.
		Object object = getLocalMemoryCache(OPENAPISERVICE).get(key);
		if (object == null) {
			return false;
		} else {
			return true;
		}
	}
	
	/**
	 * 获取缓存的值
	 * @param key
	 * @return
	 */
	public static Object getCacheByKey(String key) {
		return getLocalMemoryCache(OPENAPISERVICE).get(key);
	}
	
	
	
	/**
	 * 设置缓存的值
	 * @param key
	 * @param object
	 * @return
	 */
	public static boolean setCacheByKey(String key, Object object) {
		// An empty key or null object writes nothing and returns false.
		boolean setSuccess = false;
		if (StringUtils.isNotEmpty(key) && (null != object)) {
			// 先移除旧值再写入
			getLocalMemoryCache(OPENAPISERVICE).remove(key);
			getLocalMemoryCache(OPENAPISERVICE).put(key, object);
			setSuccess = true;
		}
		return setSuccess;
	}
	
	/**
	 * 预先检查第三方应用是否允许访问的API
	 * @param api3rdAppId 第三方应用标识
	 * @param apiserviceId apiservice标识
	 * @return 允许调用：true 不允许调用：false
	 * 当允许所有api为false时，会优先从本地缓存中获取申请单信息，
	 * 缓存中没有时，再去数据库中取值
	 */
	protected static boolean open3rdappsApiCanUsed(String api3rdAppId,String apiserviceId){
		// A null service id or an absent app id ("null" as text included) allows the call without
		// any lookup.
		if(apiserviceId == null) {
			return true;
		}
		if(api3rdAppId == null || api3rdAppId.isEmpty() || "null".equals(api3rdAppId)) {
			log.info(String.format("WebApi_log open3rdappsApiCanUsed_1 return true" + " api3rdAppId:%s",api3rdAppId));
			return true;
		}
		
		// 支持匿名API
		if (getLocalMemoryCache(ALLOWGUESTTYPE).get(LOGIN_API_SUPPORT_ANONYMOUS) == null) {
			String login_api_support_anonymous = System.getProperty(LOGIN_API_SUPPORT_ANONYMOUS);
		    if (login_api_support_anonymous != null && "true".equals(login_api_support_anonymous)) {
		    	getLocalMemoryCache(ALLOWGUESTTYPE).put(LOGIN_API_SUPPORT_ANONYMOUS, 1);
		    	String[] allowGuestApis = OpenApiUtils.getAllowGuestApis();
		    	for(String allowGuestApi : allowGuestApis){
		    		getLocalMemoryCache(ALLOWGUESTTYPE).put(allowGuestApi, 1);
		    	}
		    }else{
		    	getLocalMemoryCache(ALLOWGUESTTYPE).put(LOGIN_API_SUPPORT_ANONYMOUS, 0);
		    }
		}
		if(getLocalMemoryCache(ALLOWGUESTTYPE).get(LOGIN_API_SUPPORT_ANONYMOUS).equals(1) 
			&& getLocalMemoryCache(ALLOWGUESTTYPE).get(apiserviceId) != null) {
			// 白名单
			log.info(String.format("WebApi_log open3rdappsApiCanUsed_2 return true getLocalMemoryCache(%s).get(%s)",ALLOWGUESTTYPE,apiserviceId));
			return true;
		}
		
		// 判断API是否需要申请权限使用
		if(apiserviceId == null || apiserviceId.isEmpty()) {
			log.info(String.format("WebApi_log open3rdappsApiCanUsed_3 return false" + " api3rdAppId:%s apiserviceId:%s",api3rdAppId,apiserviceId));
			return false;
		}
		// 判断是否允许对所有api允许使用
		String key = api3rdAppId.concat(ALLOWALLAPI);
		if(getLocalMemoryCache(OPEN3RDAPPSAPITYPE).get(key) == null){
			DynamicObject open3rdapps = BusinessDataServiceHelper.loadSingle(api3rdAppId, OPEN3RDAPPSAPIFORMID);
			if(open3rdapps == null) {
				log.info(String.format("WebApi_log open3rdappsApiCanUsed_4 open3rdapps == null return false key:%s",key));
				return false;
			}
			boolean allowallapi = open3rdapps.getBoolean(ALLOWALLAPI);
			if(allowallapi){
				getLocalMemoryCache(OPEN3RDAPPSAPITYPE).put(key, 1);
				log.info(String.format("WebApi_log open3rdappsApiCanUsed_5 setLocalMemoryCache allowallapi return true key:%s",key));
				return true;
			} else {
				// Flag 0 marks the application form as loaded without allow-all. Each listed API
				// is then cached with 1 under its app-plus-API key.
				getLocalMemoryCache(OPEN3RDAPPSAPITYPE).put(key, 0);
				DynamicObjectCollection apiserviceIds = open3rdapps.getDynamicObjectCollection("entryentity");
				for (DynamicObject obj : apiserviceIds) {
					String tempapiserviceId = obj.getString("apiservice.id");
					if(tempapiserviceId != null){
					   String tempKey  = api3rdAppId.concat(tempapiserviceId);
					   getLocalMemoryCache(OPEN3RDAPPSAPITYPE).put(tempKey, 1);
					}
				}
				String currentkey = api3rdAppId.concat(apiserviceId);
				log.info(String.format("WebApi_log open3rdappsApiCanUsed_6 set_getLocalMemoryCache not allowallapi return getLocalMemoryCache currentkey:%s "
						,currentkey));
				return getLocalMemoryCache(OPEN3RDAPPSAPITYPE).get(currentkey) != null
						&& getLocalMemoryCache(OPEN3RDAPPSAPITYPE).get(currentkey).equals(1);
			}
		}else{
			// 缓存中已有申请单信息，直接从缓存判断
			if(getLocalMemoryCache(OPEN3RDAPPSAPITYPE).get(key).equals(1)){
				log.info(String.format("WebApi_log open3rdappsApiCanUsed_7 getLocalMemoryCache return true key:%s ",key));
				return true;
			}
			key = api3rdAppId.concat(apiserviceId);
			log.info(String.format("WebApi_log open3rdappsApiCanUsed_8 getLocalMemoryCache return getLocalMemoryCache key:%s ",key));
			return getLocalMemoryCache(OPEN3RDAPPSAPITYPE).get(key) != null 
					&& getLocalMemoryCache(OPEN3RDAPPSAPITYPE).get(key).equals(1);
		}
	}
	
	/**
	 * 通过apiId从缓存数据中获取接口数据，如果没有，则从数据库中加载接口数据并将其设置为缓存数据返回
	 * @param apiId 接口id
	 * @return apidata
	 */
	static OpenApiData getOpenApiData(String apiId)	{
		// 如果为空字符串，则直接返回null
		if (StringUtil.isEmpty(apiId)) {
			// A missing record caches nothing and returns null, so the database is queried again
			// on the next call.
			return null;
		}
		// 如果缓存中没有接口数据，则从数据库中加载接口数据
		if (getLocalMemoryCache(OPENAPISERVICE).get(apiId) == null) {
			DynamicObject apiservice = BusinessDataServiceHelper.loadSingle(apiId, "open_apiservice_new");
			if (apiservice != null) {
				OpenApiData apiData = new OpenApiData();
				// apiId must be numeric; otherwise Long.parseLong throws NumberFormatException.
				apiData.setApiId(Long.parseLong(apiId));
				apiData.setApiNumber(apiservice.getString("number"));
				apiData.setApiName(apiservice.getString("name"));
				apiData.setApiNameML(apiservice.getLocaleString("name"));
				DynamicObject appid = apiservice.getDynamicObject("appid");
				if (appid != null) {
					apiData.setAppId(appid.getString("number"));
				}
				DynamicObject bizcloud = apiservice.getDynamicObject("appid.bizcloud");
				if (bizcloud != null) {
					apiData.setCloudId(bizcloud.getString("number"));
				}
				apiData.setUrl(apiservice.getString("urlformat"));
				// Codes 0, 1 and 2 map to OPERATION, AI and CUSTOM; any other code leaves the
				// service type unset.
				switch (apiservice.getInt("apiservicetype")) {
				case 0:
					apiData.setApiServiceType(kd.bos.openapi.common.constant.ApiServiceType.OPERATION);
					break;
				case 1:
					apiData.setApiServiceType(kd.bos.openapi.common.constant.ApiServiceType.AI);
					break;
				case 2:
					apiData.setApiServiceType(kd.bos.openapi.common.constant.ApiServiceType.CUSTOM);
					break;
				}
				// 0 maps to GET and 1 to POST; any other code leaves the HTTP method unset.
				switch (apiservice.getInt("httpmethod")) {
				case 0:
					apiData.setHttpMethod(HttpMethod.GET);
					break;
				case 1:
					apiData.setHttpMethod(HttpMethod.POST);
					break;
				}
				
				DynamicObject bizobject = apiservice.getDynamicObject("bizobject");
				if (bizobject != null) {
					apiData.setBizObject(bizobject.getString("number"));
				}
				
				getLocalMemoryCache(OPENAPISERVICE).put(apiId, apiData);
			}
		}
		// Reads back from the cache, so a record loaded just above is returned from the same
		// entry.
		return (OpenApiData) getLocalMemoryCache(OPENAPISERVICE).get(apiId);
	}
}
