/*
 * Converts between API parameter names and entity property names in both directions. mapping walks
 * each request record against the request parameter definitions, converts declared values to their
 * declared types, recurses into "Entries" parameters for entry rows, and builds one ApiSaveError
 * tree per record. mappingResult does the reverse for query rows using the response definitions.
 * Parameter trees arrive as flat lists linked by pid, with top-level parameters at pid 0, and
 * childProp strips the parent's property prefix at each level. convert is shared by both
 * directions.
 */
package kd.bos.openapi.action.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.base.model.BaseApiParamModel;
import kd.bos.web.util.DateUtil;

/**
 * 接口参数与业务对象属性之间的映射：请求参数名 → 属性名（按声明的类型转换），查询结果属性名 → 返回参数名
 */
public class DataMappingUtil {

    /**
     * Parameter type marking a nested list of entry rows rather than a scalar value.
     */
    private static final String ENTRIES = "Entries";

    /**
     * 请求数据映射为业务对象数据，每张单据一个 {@link ApiSaveError}
     *
     * @param keepUndeclared 为true时未声明的参数原样保留，否则丢弃
     */
    public static DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> mapping(
            List<Map<String, Object>> records, List<ApiRequestModel> requestList, boolean keepUndeclared) {
        // data and errors stay index-aligned with records: record i maps to data[i] and errors[i],
        // even when mapping it failed.
        List<Map<String, Object>> data = new ArrayList<>();
        List<ApiSaveError> errors = new ArrayList<>();
        boolean success = true;
        for (Map<String, Object> record : records) {
            ApiSaveError error = new ApiSaveError(null);
            data.add(mapRow(record, null, requestList, keepUndeclared, error));
            errors.add(error);
            // One failing record makes the whole result unsuccessful, but the later records are
            // still mapped.
            success &= error.isSuccess();
        }
        return new DataMappingResult<>(success, data, errors);
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapRow(Map<String, Object> row, ApiRequestModel parent,
            List<ApiRequestModel> params, boolean keepUndeclared, ApiSaveError error) {
        // Insertion order is kept: undeclared keys appear first in request order, then declared
        // properties in definition order.
        Map<String, Object> result = new LinkedHashMap<>();
        if (keepUndeclared) {
            result.putAll(row);
        }
        // Only parameters whose pid equals this level's parent id are handled; the top level uses
        // 0.
        long pid = parent == null ? 0L : parent.getId();
        for (ApiRequestModel param : params) {
            // Absent keys are skipped, so they are not written as null; a key that is present with
            // a null value is still mapped, and convert turns it into null.
            if (param.getPid() != pid || !row.containsKey(param.getParamName())) {
                continue;
            }
            if (keepUndeclared) {
                // Drops the raw parameter name so a declared value appears only under its property
                // name, e.g. key "qty" declared as property "quantity".
                result.remove(param.getParamName());
            }
            Object value = row.get(param.getParamName());
            String prop = childProp(parent, param);
            if (ENTRIES.equals(param.getParamType())) {
                // A single object becomes a one-element list and null becomes empty, so
                // {"entries":{..}} is handled like [{..}].
                List<Object> rows = value instanceof List ? (List<Object>) value
                        : value == null ? Collections.emptyList() : Collections.singletonList(value);
                List<Map<String, Object>> entries = new ArrayList<>();
                for (Object entryRow : rows) {
                    // Each entry row gets its own child error, tagged with the entry's property
                    // name and appended even when clean, so child errors line up with input row
                    // positions.
                    ApiSaveError child = new ApiSaveError(param.getPropName());
                    if (entryRow instanceof Map) {
                        entries.add(mapRow((Map<String, Object>) entryRow, param, params, keepUndeclared, child));
                    } else {
                        // A non-map element is recorded as a conversion error and left out of
                        // entries, so entries can end up shorter than the input rows.
                        child.getErrorSet().add(conversionError(param, entryRow));
                    }
                    error.getChildErrorList().add(child);
                }
                // The entry property is written even when empty, and the loop skips the scalar
                // conversion below.
                result.put(prop, entries);
                continue;
            }
            try {
                // On conversion failure the property is not written and the message is recorded;
                // the other parameters are still mapped.
                result.put(prop, convert(value, param.getParamType()));
            } catch (RuntimeException e) {
                error.getErrorSet().add(conversionError(param, value));
            }
            // Unique-key parameters record the raw, unconverted value under the property name,
            // even when conversion failed.
            if (param.isUniqueKey()) {
                error.getKeys().put(prop, value);
            }
        }
        return result;
    }

    private static String conversionError(BaseApiParamModel param, Object value) {
        // The message carries the parameter name, the raw value and the declared type.
        return String.format(ResManager.loadKDString("参数 %1$s 的值 %2$s 不能转换为 %3$s 类型。", "DataMappingUtil_0",
                "bos-open-action"), param.getParamName(), value, param.getParamType());
    }

    /**
     * 下级行的属性名去掉上级属性名前缀：entries.qty → qty
     */
    private static String childProp(BaseApiParamModel parent, BaseApiParamModel param) {
        String prop = param.getPropName();
        // Example: with parent "billentry", "billentry.material.number" becomes "material.number";
        // at the top level, or when the prefix does not match, the name is kept whole.
        return parent != null && prop.startsWith(parent.getPropName() + ".")
                ? prop.substring(parent.getPropName().length() + 1) : prop;
    }

    /**
     * 查询结果映射为返回参数
     */
    public static List<Map<String, Object>> mappingResult(List<Map<String, Object>> rows,
            List<ApiResponseModel> responseList) {
        List<Map<String, Object>> result = new ArrayList<>();
        // Null rows give an empty list.
        if (rows != null) {
            for (Map<String, Object> row : rows) {
                result.add(mapResultRow(row, null, responseList));
            }
        }
        return result;
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> mapResultRow(Map<String, Object> row, ApiResponseModel parent,
            List<ApiResponseModel> responseList) {
        Map<String, Object> result = new LinkedHashMap<>();
        // Same pid filtering as the request direction; the top level uses 0.
        long pid = parent == null ? 0L : parent.getId();
        for (ApiResponseModel param : responseList) {
            if (param.getPid() != pid) {
                continue;
            }
            // Unlike the request direction, a missing property still yields an output key with a
            // null value, so every declared response parameter appears in each row.
            Object value = row.get(childProp(parent, param));
            if (ENTRIES.equals(param.getParamType())) {
                List<Map<String, Object>> entries = new ArrayList<>();
                // An entry value must be a List of maps; null gives an empty list.
                for (Object entryRow : value == null ? Collections.emptyList() : (List<Object>) value) {
                    entries.add(mapResultRow((Map<String, Object>) entryRow, param, responseList));
                }
                result.put(param.getParamName(), entries);
            } else {
                // Conversion errors are not caught here, so one bad value aborts the whole
                // mappingResult call.
                result.put(param.getParamName(), convert(value, param.getParamType()));
            }
        }
        return result;
    }

    /**
     * 按声明的类型转换，不能转换时抛出异常
     */
    static Object convert(Object value, String type) {
        // Both null and the empty string mean "no value" and give null for every type.
        if (value == null || "".equals(value)) {
            return null;
        }
        // The text is trimmed, so " 12 " parses as 12.
        String text = value.toString().trim();
        switch (type) {
            case "Integer":
                // Numbers of another class go through BigDecimal: 5.0 gives 5, while 5.5 or a
                // value beyond the int range throws ArithmeticException. Strings and Integers are
                // parsed directly.
                return value instanceof Number && !(value instanceof Integer) ? new BigDecimal(text).intValueExact()
                        : Integer.valueOf(text);
            case "Long":
                // Same rule for longs: Long and strings parse directly, and other numbers must
                // hold an exact long value.
                return value instanceof Number && !(value instanceof Long) ? new BigDecimal(text).longValueExact()
                        : Long.valueOf(text);
            case "BigDecimal":
                return new BigDecimal(text);
            case "Boolean":
                // Only "true" or "false", in any case, is accepted; "1" or "yes" throws instead of
                // quietly becoming false.
                if (!"true".equalsIgnoreCase(text) && !"false".equalsIgnoreCase(text)) {
                    throw new IllegalArgumentException(text);
                }
                return Boolean.valueOf(text);
            case "Date":
                // Date objects pass through unchanged; other values are parsed from their trimmed
                // text.
                return value instanceof Date ? value : DateUtil.dealDate(text);
            default:
                // Any other declared type returns strings exactly as given (untrimmed) and other
                // values as trimmed text, e.g. the number 12 becomes "12".
                return value instanceof String ? value : text;
        }
    }
}
