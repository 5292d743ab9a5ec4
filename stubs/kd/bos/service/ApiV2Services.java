// Stand-ins for the platform's v2 API services (query, save, submit, unaudit) over the sample form in
// DemoBillStore. A request's "data" names the bills: property → value, or a list of values.
package kd.bos.service;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDException;
import kd.bos.openapi.api.QueryApiService;
import kd.bos.openapi.api.SaveApiService;
import kd.bos.openapi.api.SubmitApiService;
import kd.bos.openapi.api.UnAuditApiService;
import kd.bos.openapi.api.model.OpenApiResponse;
import kd.bos.openapi.api.params.ApiQueyParam;
import kd.bos.openapi.api.params.ApiSaveParam;
import kd.bos.openapi.api.params.ApiSubmitParam;
import kd.bos.openapi.api.params.ApiUnAuditParam;
import kd.bos.openapi.api.params.BaseFilterParam;
import kd.bos.openapi.api.plugin.ApiSavePlugin;
import kd.bos.openapi.api.result.ApiQueryResult;
import kd.bos.openapi.api.result.ApiSaveItemData;
import kd.bos.openapi.api.result.ApiSaveResult;
import kd.bos.openapi.api.result.ApiSaveRowErrorData;
import kd.bos.openapi.api.result.ApiServiceData;
import kd.bos.openapi.api.result.BaseFilterItemData;
import kd.bos.openapi.api.result.BaseFilterResult;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

public class ApiV2Services {
    private static final List<String> COLUMNS = List.of("id", "billno", "name", "amount", "billdate", "org", "billstatus", "enable");

    /** " where ..." for the request's data, with its values added to params. */
    @SuppressWarnings("unchecked")
    static String where(Map<String, Object> requestData, List<Object> params) {
        StringBuilder where = new StringBuilder(" where 1 = 1");
        Object data = requestData == null ? null : requestData.get("data");
        if (data instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) data).entrySet()) {
                if (!COLUMNS.contains(e.getKey())) {
                    throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "demo_bill has no property %s", e.getKey());
                }
                List<Object> values = e.getValue() instanceof List ? (List<Object>) e.getValue() : List.of(e.getValue());
                where.append(" and ").append(e.getKey()).append(" in (")
                        .append(String.join(",", Collections.nCopies(values.size(), "?"))).append(')');
                params.addAll(values);
            }
        }
        return where.toString();
    }

    public static class Query implements QueryApiService {
        @Override
        public ApiServiceData<ApiQueryResult> invoke(ApiQueyParam param) {
            DemoBillStore.checkForm(param.getFormId());
            List<Object> params = new ArrayList<>();
            String where = where(param.getRequest().getData(), params);
            List<String> columns = new ArrayList<>(List.of("id"));
            param.getSelectSet().stream().filter(COLUMNS::contains).forEach(columns::add);
            String sql = "select " + String.join(",", columns) + " from demo_bill" + where
                    + (param.getOrderBys() == null ? "" : " order by " + param.getOrderBys())
                    + " limit " + param.getPageSize() + " offset " + (long) (param.getPageNo() - 1) * param.getPageSize();
            List<Map<String, Object>> rows = DemoBillStore.query(sql, params);
            if (param.getSelectSet().contains(DemoBillStore.ENTRY)) {
                rows.forEach(row -> row.put(DemoBillStore.ENTRY, DemoBillStore.entries(row.get("id"))));
            }
            ApiQueryResult result = new ApiQueryResult();
            result.setRows(rows);
            result.setTotalCount(((Number) DemoBillStore.query("select count(*) c from demo_bill" + where, params)
                    .get(0).get("c")).longValue());
            return ApiServiceData.of(true, new OpenApiResponse<>(result, null), 0L, null);
        }
    }

    public static class Save implements SaveApiService {
        @Override
        public ApiServiceData<ApiSaveResult> invoke(ApiSaveParam<ApiSavePlugin> param) {
            DemoBillStore.checkForm(param.getFormId());
            ApiSaveResult result = new ApiSaveResult();
            Map<String, List<String>> keys = param.getKeyMap();
            for (int i = 0; i < param.getDataList().size(); i++) {
                Map<String, Object> bill = param.getDataList().get(i);
                ApiSaveItemData item = new ApiSaveItemData();
                item.setBillIndex(i);
                item.setNumber((String) bill.get("billno"));
                try {
                    long id = DemoBillStore.save(bill, keys.get("$"), keys.get(DemoBillStore.ENTRY), false);
                    item.setId(id);
                    if (param.getSaveParam() != null && (param.getSaveParam().isAutoSubmit() || param.getSaveParam().isAutoAudit())) {
                        DemoBillStore.operate("submit", DemoBillStore.load(id));
                        if (param.getSaveParam().isAutoAudit()) {
                            DemoBillStore.operate("audit", DemoBillStore.load(id));
                        }
                    }
                    item.setBillStatus(true);
                } catch (KDException e) {
                    item.getErrors().add(new ApiSaveRowErrorData(param.getFormId(), new LinkedHashMap<>(), List.of(e.getMessage())));
                }
                result.getResult().add(item);
            }
            result.setSuccessCount((int) result.getResult().stream().filter(ApiSaveItemData::isBillStatus).count());
            result.setFailCount(result.getResult().size() - result.getSuccessCount());
            return ApiServiceData.of(result.getFailCount() == 0, new OpenApiResponse<>(result, null), 0L,
                    result.getFailCount() == 0 ? null : new OpenApiException(ApiErrorCode.Data_Invalid, result.fetchFirstErrorMessage()));
        }
    }

    static ApiServiceData<BaseFilterResult> operate(String op, BaseFilterParam<?> param) {
        DemoBillStore.checkForm(param.getFormId());
        List<Object> params = new ArrayList<>();
        String where = where(param.getRequest().getData(), params);
        if (params.isEmpty()) {
            throw new OpenApiException(ApiErrorCode.HTTP_BAD_REQUEST, "data must name the bills");
        }
        BaseFilterResult result = new BaseFilterResult();
        for (Map<String, Object> bill : DemoBillStore.query("select * from demo_bill" + where, params)) {
            String error = DemoBillStore.operate(op, bill);
            result.getResult().add(new BaseFilterItemData(bill.get("id"), (String) bill.get("billno"), error == null, error));
        }
        return ApiServiceData.of(result.getFailCount() == 0, new OpenApiResponse<>(result, null), 0L, null);
    }

    public static class Submit implements SubmitApiService {
        @Override
        public ApiServiceData<BaseFilterResult> invoke(ApiSubmitParam param) {
            return operate("submit", param);
        }
    }

    public static class UnAudit implements UnAuditApiService {
        @Override
        public ApiServiceData<BaseFilterResult> invoke(ApiUnAuditParam param) {
            return operate("unaudit", param);
        }
    }
}
