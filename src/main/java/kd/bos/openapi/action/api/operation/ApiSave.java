/*
 * Saves records through an open API. validator checks that the form has a save operation and that
 * the total number of entry rows stays within the configured limit. invoke maps the request
 * records onto the declared request fields, works out duplicate-check keys, and dispatches the
 * save to the save service by name. A mapping failure returns a failed result without calling the
 * service. The dispatch runs under a distributed lock keyed by account, API id and a SHA-256 hash
 * of the payload, so identical payloads are handled one at a time.
 */
package kd.bos.openapi.action.api.operation;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.action.api.operation.upper.AbstractEntryApiOperation;
import kd.bos.openapi.action.util.DataMappingResult;
import kd.bos.openapi.action.util.DataMappingUtil;
import kd.bos.openapi.action.util.OpenApiSaveResultUtil;
import kd.bos.openapi.api.SaveApiService;
import kd.bos.openapi.api.model.OpenApiRequest;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.params.SaveParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.BaseApiParamModel;
import kd.bos.openapi.base.util.DynamicPropertyUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.kcf.context.OpenApiContext;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * 在 {@link ApiSave}操作中，使用 {@link DataMappingUtil#mapping} 进行数据的映射。
 *
 */
public class ApiSave extends AbstractEntryApiOperation<Void, ApiSaveResult> {

    /**
     * 日志记录器
     */
    private static final Log LOG = LogFactory.getLog(ApiSave.class);
    /**
     * 最大实体数量
     */
    public static final int MAX_ENTITY_SIZE = 1000;

    public ApiSave(OpenApiRequest<Map<String, Object>> request) {
        super(request);
    }

    @Override
    public void validator() {
        super.validator();
        if (this.operations.getSave() == null) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST,
                ResManager.loadKDString("%s 业务对象未配置保存操作。", "ApiSave_2",
                    "bos-open-action", this.api.getFormId()));
        }
        // A limit of 0 turns the check off. Otherwise, with a limit of 500, two records carrying
        // 300 entry rows each (600) are rejected before any mapping.
        Integer maxEntitySize = api.getMaxEntrySize();
        if (maxEntitySize != 0 && countEntitySize() > maxEntitySize) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, String
                .format(ResManager.loadKDString("%1$s 分录数量超过%2$s(最大限制条数)。", "ApiSave_1", "bos-open-action"),
                    this.api.getFormId(), maxEntitySize));
        }
    }

    @Override
    public ApiServiceData<ApiSaveResult> invoke(Void t) {
        DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> mappingResult =
            DataMappingUtil.mapping(this.dataPair.getValue(), api.getRequestList(), false);
        // On failure nothing is dispatched. The mapping errors become a save result whose fail
        // count is the full number of input records, and the first error message becomes the
        // bad-request exception.
        if (!mappingResult.isSuccess()) {
            ApiSaveResult errorResult = OpenApiSaveResultUtil.convent(mappingResult.getError(), api.getFormId());
            errorResult.setFailCount(dataPair.getValue().size());
            return ApiServiceData.of(false, new OpenApiResponse(errorResult, null), 0L,
                new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, errorResult.fetchFirstErrorMessage()));
        }
        List<Map<String, Object>> dataList = mappingResult.getData();
        // 定义保存参数
        ApiSaveParam<ApiSavePlugin> param = new ApiSaveParam<>(request);
        param.setFormId(this.api.getFormId());
        param.setDataList(dataList);
        // 业务判重参数
        param.setKeyMap(getJudgeKey(this.api.getRequestList()));
        param.setPlugins(getApiPlugin());
        // 插件来源类型
        param.setPluginOriginTypeMap(getPluginOriginTypeMap());
        // The API definition may hold an optional JSON save-parameter string, which is parsed into
        // SaveParam. When the string is empty, the save parameter is left unset.
        if (StringUtil.isNotEmpty(this.api.getSaveParam())) {
            param.setSaveParam(JSON.parseObject(this.api.getSaveParam(), SaveParam.class));
        }
        String inputPara = OpenApiContext.getInputParameter();
        // The hash uses the raw input parameter when the context has one. Otherwise it uses a JSON
        // of the mapped data written with sorted fields.
        String str = StringUtil.isEmpty(inputPara) ? JsonUtil.toStringBySortField(param.getDataList()) : inputPara;
        String hashKey = DigestUtils.sha256Hex(str);
        // The key combines account id, API id and hash. Identical payloads to the same API in the
        // same account contend for one lock, while different payloads do not block each other.
        String lockKey =
            RequestContext.get().getAccountId() + "_ChkRepSave_" + request.getServiceApiData().getApiId() + "_"
                + hashKey;
        DLock lock = DLock.create(lockKey, "OpenApi.Save.CheckRepeatReq-" + request.getHttpRequestUrl() + "_"
            + hashKey);
        try {
            // Waits up to 5000 ms for the lock. If a concurrent identical request still holds it
            // after that, this one returns Data_Repeat_Execute without saving. If the other
            // request finished sooner, this one proceeds and saves.
            if (lock.tryLock(5000)) {
                return DispatchApiServiceHelper.invokeApiService(SaveApiService.class.getSimpleName(), param);
            } else {
                return ApiServiceData.ofFalse(ApiErrorCode.Data_Repeat_Execute.getStatusCode(),
                    ApiErrorCode.Data_Repeat_Execute.toString(), new OpenApiResponse(), 0);
            }
        } finally {
            // Running in finally releases the lock even when the service call throws.
            lock.unlock();
        }
    }

    /**
     * 候选key，key是候选key所在实体的属性名，$代表根实体。
     * address.city -> key:address,value:city
     * code -> key:$,value:code
     */
    public static Map<String, List<String>> getJudgeKey(List<ApiRequestModel> requestModels) {
        // 找到所有标记为候选key的属性父id
        // {父id:[子属性名1,子属性名2...]}
        Map<Long, Set<String>> pidChildProp = requestModels.stream().filter(ApiRequestModel::isUniqueKey).
                collect(Collectors.groupingBy(BaseApiParamModel::getPid,
                        Collectors.mapping(BaseApiParamModel::getPropName, Collectors.toSet())));
        // Parent models are looked up by id, and Collectors.toMap throws on duplicate ids. A pid
        // that matches no model gets no entry in this map.
        Map<Long, ApiRequestModel> pidPropName = requestModels.stream()
                .filter(it -> pidChildProp.containsKey(it.getId()))
                .collect(Collectors.toMap(BaseApiParamModel::getId, Function.identity()));
        Map<String, List<String>> judgeMap = new HashMap<>(16);
        for (Map.Entry<Long, Set<String>> entry : pidChildProp.entrySet()) {
            // entry.key是父对象的id
            ApiRequestModel model = pidPropName.get(entry.getKey());
            // 对象属性名,如果是根实体，对象属性名为$
            String keyMap;
            // A pid with no matching model is treated as the root entity and keyed as $.
            if (model == null) {
                keyMap = "$";
            } else {
                // Unique keys below a parent are allowed only when that parent is an entry. Any
                // other parent object fails the request.
                if (!DynamicPropertyUtil.isEntry(model.getDataModel())) {
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, String.format(
                            ResManager.loadKDString("对象属性 %1$s 不能作为候选键，原因：属性 %2$s 不是准分录。", "ApiSave_0", "bos-open-action"), entry.getValue().toString(), model.getPropName()));
                }
                keyMap = model.getPropName();
            }
            // computeIfAbsent merges the lists when two parents share a property name. The order
            // within a list follows Set iteration and is not fixed.
            List<String> list = judgeMap.computeIfAbsent(keyMap, k -> new ArrayList<>());
            for (String fullChildProp : entry.getValue()) {
                // Child names are stored relative to their parent: for parent entry and child
                // entry.material, substring(6) leaves material. Root children keep their full
                // name.
                String childProp = "$".equals(keyMap) ? fullChildProp : fullChildProp.substring(keyMap.length() + 1);
                list.add(childProp);
            }
        }
        return judgeMap;
    }

    /**
     * Sums the rows of every top-level Entries parameter across all records; a Map counts its key
     * count and a missing value or one of another type counts 0.
     */
    private int countEntitySize() {
        int i = 0;
        // Only level-1 Entries parameters count, so rows of nested entries are not counted toward
        // the limit.
        List<String> entriesNames =
                api.getRequestList().stream()
                        .filter(it -> it.getLevel() == 1 && it.getParamType().equals("Entries"))
                        .map(ApiRequestModel::getParamName)
                        .collect(Collectors.toList());
        List<Map<String, Object>> dataList = this.dataPair.getValue();
        // For example, two records, each with a three-row list under one entries parameter, give
        // 6.
        for (Map<String, Object> entry : dataList) {
            for (String entriesName : entriesNames) {
                if (entry.get(entriesName) instanceof Map) {
                    Map<String, Object> map = (Map<String, Object>) entry.get(entriesName);
                    i += map.size();
                } else if (entry.get(entriesName) instanceof List) {
                    // Any other value counts 0 here; the data mapping reports it.
                    i += ((List) entry.get(entriesName)).size();
                }
            }
        }
        return i;
    }

}
