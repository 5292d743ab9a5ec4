/*
 * Runs a paged query for an open API. The constructor reads pageNo and pageSize from the request
 * body and checks them against a system-wide ceiling. invoke packs them with the API definition
 * into a query parameter and dispatches it to the query service by name. Unless the API returns
 * dynamic objects, the rows that come back are mapped to the declared response types, and an extra
 * Long id column is added when the caller asks for ids through a request header. Bad paging input
 * is rejected with a bad-request error before any service call is made.
 */
package kd.bos.openapi.action.api.operation;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.api.QueryApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Keeps the checked paging values as final fields, so construction fails instead of falling back
 * to a default when pageSize is missing or out of range.
 */
public class ApiQuery extends AbstractEntryApiOperation<Void, ApiQueryResult> {

    /**
     * 最大返回条数，默认10000.
     */
    public static final int MAX_PAGE_SIZE = 10000;
    
    /**
     * 国际化资源所属包名.
     */
    private static final String BOS_OPEN_ACTION = "bos-open-action";
    
    /**
     * 页大小.
     */
    private final int pageSize;
    
    /**
     * 页码.
     */
    private final int pageNum;

    /**
     * 构造 service.
     *  @param request  请求对象
     */
    public ApiQuery(OpenApiRequest<Map<String, Object>> request) {
        // requestData, read right after this call, is inherited from the base class.
        super(request);
        // 页码
        Object pageNumObj = requestData.get("pageNo");
        // A missing pageNo defaults to the first page. A value that fails conversion, or is 0 or
        // negative, gets the same range error for [1, Integer.MAX_VALUE].
        if (pageNumObj == null) {
            this.pageNum = 1;
        } else {
            try {
                this.pageNum = DataUtil.i(pageNumObj);
            } catch (Exception e) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                        ResManager.loadKDString("页码pageNo的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_0",
                                BOS_OPEN_ACTION), 1, Integer.MAX_VALUE);
            }
            if (this.pageNum <= 0) {
                throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                        ResManager.loadKDString("页码pageNo的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_0",
                                BOS_OPEN_ACTION), 1, Integer.MAX_VALUE);
            }
        }
        // 最大页大小
        String maxPageSizeStr =
                OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("api_query_maxpagesize",
                        String.valueOf(MAX_PAGE_SIZE));
        // The ceiling comes from the system parameter api_query_maxpagesize, which defaults to
        // 10000, and a null result also falls back to 10000. A non-numeric or non-positive setting
        // fails the query with a bad-request error instead of using the default.
        int maxPageSize;
        try {
            if (maxPageSizeStr == null) {
                maxPageSize = MAX_PAGE_SIZE;
            } else {
                maxPageSize = DataUtil.i(maxPageSizeStr);
            }
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数面板设置最大页大小非法，必须是大于0的正整数。",
                    "ApiQuery_1",
                    BOS_OPEN_ACTION));
        }
        if (maxPageSize < 1) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, ResManager.loadKDString("参数面板设置最大页大小非法，必须是大于0的正整数。",
                    "ApiQuery_1",
                    BOS_OPEN_ACTION));
        }
        // 页大小
        Object pageSizeObj = requestData.get("pageSize");
        // pageSize has no default: it must be present and lie in [1, maxPageSize]. With the
        // default ceiling, a request for 10001 rows is rejected, and the message reports the
        // configured ceiling.
        if (pageSizeObj == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("页大小pageSize不能为空。", "ApiQuery_2", BOS_OPEN_ACTION));
        } 
        try {
            this.pageSize = DataUtil.i(pageSizeObj);
        } catch (Exception e) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("页大小pageSize的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_3",
                    BOS_OPEN_ACTION), 1, maxPageSize);
        }
        if (this.pageSize < 1 || this.pageSize > maxPageSize) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("页大小pageSize的取值范围是[%1$s, %2$s]的正整数。", "ApiQuery_3",
                    BOS_OPEN_ACTION), 1, maxPageSize);
        }
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public int getPageNum() {
        return this.pageNum;
    }

    /**
     * Adds no checks of its own, since the paging values were already checked in the constructor.
     */
    @Override
    public void validator() {
        super.validator();
    }

    @Override
    public ApiServiceData<ApiQueryResult> invoke(Void aVoid) {
        // Copies paging, sort order, selected fields, result mode and plugin settings from the API
        // definition into the parameter given to the query service.
        ApiQueyParam param = new ApiQueyParam(request);
        param.setPlugins(getApiPlugin());
        param.setFormId(this.api.getFormId());
        param.setOrderBys(this.api.getOrderBy());
        param.setPageSize(this.getPageSize());
        param.setPageNo(this.getPageNum());
        // 动态对象模式
        param.setDyObjResult(this.api.isDyObjResult());
        // 插件来源类型
        param.setPluginOriginTypeMap(this.api.getPluginOriginTypeMap());
        param.setSelectSet(this.api.getSelectSet());
        param.setQuerySelect(this.api.getQuerySelect());

        // 以分页的index，查询的记录范围从 (页码-1) × 页大小 到 页码 × 页大小 - 1
        // 检查相乘值是否已经超过int能够表达的合法值，如果超过，抛出异常
        long offset =
                BigInteger.valueOf(this.getPageNum()).multiply(BigInteger.valueOf(this.getPageSize())).longValue();
        // pageNo × pageSize is computed in BigInteger, and the product of two ints always fits in
        // a long, so nothing overflows before the check. For example, 3 × 1000 = 3000 passes,
        // while 300000 × 10000 = 3,000,000,000 exceeds Integer.MAX_VALUE and is rejected. Both
        // factors are at least 1 here, so the lower bound always holds.
        if (offset <= Integer.MAX_VALUE && offset >= 0) {
            // 调用服务提供方
            ApiServiceData<ApiQueryResult> queryResult =
                    DispatchApiServiceHelper.invokeApiService(QueryApiService.class.getSimpleName(), param);
            // 动态对象不做值转换
            if (param.isDyObjResult()) {
                return queryResult;
            }
            // Type mapping happens only for map rows. The response list sets each column's output
            // type and may gain an id column from the header check.
            List<ApiResponseModel> responseList = checkIsQueryId();
            // 查询结果按照值设置成定义的导出数据类型
            List<Map<String, Object>> mappingResult = DataMappingUtil.mappingResult(queryResult.getResponse().getData().getRows(), responseList);
            // The mapped rows replace the service's rows on the same result object, which is then
            // returned.
            queryResult.getResponse().getData().setRows(mappingResult);
            return queryResult;
        } else {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("分页参数[%1$s, %2$s]的数据偏移量超过最大值 %3$s。",
                    "ApiQuery_5", BOS_OPEN_ACTION), this.getPageSize(), this.getPageNum(),
                Integer.MAX_VALUE);
        }
    }

    /**
     * Returns the API's declared response fields. When the X-OpenApi-QueryId header equals exactly
     * the lowercase string true, a level-1 Long field named id is added. Any other value, or no
     * headers at all, returns the declared list unchanged.
     */
    private List<ApiResponseModel> checkIsQueryId() {
        Map<String, String> requestHeaders = this.request.getRequestHeaders();
        List<ApiResponseModel> responseList = this.api.getResponseList();
        if (requestHeaders != null && requestHeaders.size() > 0) {
            String queryId = requestHeaders.get("X-OpenApi-QueryId");
            if (StringUtil.isNotEmpty(queryId) && "true".equals(queryId)) {
                // 如果请求是查询返回id，则构造apiModel并返回
                List<ApiResponseModel> newResponseList = new ArrayList<>(responseList);
                // 构造apilist对象
                DynamicObject newApi = BusinessDataServiceHelper.newDynamicObject("openapi_apilist");
                // 构造resp对象
                DynamicObjectCollection respentryentity = newApi.getDynamicObjectCollection("respentryentity");
                DynamicObject resEntry = respentryentity.addNew();
                resEntry.set("respparamname", "id");
                resEntry.set("respobjpropname", "id");
                resEntry.set("respparamtype", "Long");
                resEntry.set("resp_level", 1);
                ApiResponseModel apiResponseModel = new ApiResponseModel(resEntry, ApiServiceType.OPERATION);
                newResponseList.add(apiResponseModel);
                return newResponseList;
            }
        }
        return responseList;
    }
}
