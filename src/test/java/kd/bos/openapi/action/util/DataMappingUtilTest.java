/*
 * Checks DataMappingUtil.mapping on request records, mappingResult on query rows, and
 * ApiSave.getJudgeKey. Parameter rows are built in memory from maps rather than loaded. REQUEST
 * declares a root bill whose number is a candidate key, typed fields, and an entry list lines
 * whose item is also a key.
 */
package kd.bos.openapi.action.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.action.api.operation.ApiSave;
import kd.bos.openapi.api.result.ApiSaveError;
import kd.bos.openapi.base.model.ApiRequestModel;
import kd.bos.openapi.base.model.ApiResponseModel;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.exception.OpenApiException;

/** Request and response mapping, and the candidate keys ApiSave derives from the request rows. */
class DataMappingUtilTest {

    /**
     * Level follows pid: 0 gives 1, anything else gives 2, so only two levels can be built. The
     * HashMap copy lets callers add fields that Map.of would reject.
     */
    private static Map<String, Object> row(String prefix, long id, long pid, String name, String prop, String type) {
        Map<String, Object> row = new HashMap<>(Map.of("id", id, "pid", pid, prefix + "paramname", name,
                prefix + "objpropname", prop, prefix + "paramtype", type, prefix + "_level", pid == 0 ? 1 : 2));
        return row;
    }

    /**
     * uniquekey marks a candidate key, and reqdatamodel is set only when a model is given.
     */
    private static ApiRequestModel req(long id, long pid, String name, String prop, String type, String dataModel, boolean key) {
        Map<String, Object> row = row("req", id, pid, name, prop, type);
        row.put("uniquekey", key);
        if (dataModel != null) {
            row.put("reqdatamodel", dataModel);
        }
        return new ApiRequestModel(new DynamicObject(row));
    }

    private static final List<ApiRequestModel> REQUEST = List.of(req(1, 0, "number", "billno", "String", null, true),
            req(2, 0, "total", "amount", "BigDecimal", null, false), req(3, 0, "date", "billdate", "Date", null, false),
            req(4, 0, "flag", "enable", "Boolean", null, false), req(5, 0, "lines", "entryentity", "Entries", "EntryProp", false),
            req(6, 5, "item", "entryentity.material", "String", null, true), req(7, 5, "count", "entryentity.qty", "Integer", null, false));

    @Test
    void mappingConvertsDeclaredTypesNestsEntryRowsAndCollectsKeys() {
        // Values arrive as text or doubles and must convert to the declared types. extra is not
        // declared.
        Map<String, Object> record = Map.of("number", "A-1", "total", "1.5", "date", "2026-01-02", "flag", "TRUE",
                "lines", List.of(Map.of("item", "x", "count", 3.0)), "extra", "e");
        DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> result = DataMappingUtil.mapping(List.of(record), REQUEST, false);
        assertTrue(result.isSuccess());
        Map<String, Object> bill = result.getData().get(0);
        assertEquals(new BigDecimal("1.5"), bill.get("amount"));
        assertTrue(bill.get("billdate") instanceof Date);
        assertEquals(true, bill.get("enable"));
        // Entry fields are renamed to the part after the dot, and 3.0 becomes the Integer 3.
        assertEquals(List.of(Map.of("material", "x", "qty", 3)), bill.get("entryentity"));
        // Undeclared fields are dropped unless the third argument is true, as the last assertion
        // shows.
        assertFalse(bill.containsKey("extra"));
        // Even on success, the error list carries each record's candidate key values, at the root
        // and for each entry row.
        assertEquals(Map.of("billno", "A-1"), result.getError().get(0).getKeys());
        assertEquals(Map.of("material", "x"), result.getError().get(0).getChildErrorList().get(0).getKeys());
        assertEquals("e", DataMappingUtil.mapping(List.of(record), REQUEST, true).getData().get(0).get("extra"));
    }

    @Test
    void mappingReportsEachValueThatDoesNotConvert() {
        Map<String, Object> record = Map.of("number", "A-2", "date", "2026-13-45", "flag", "yes",
                "lines", List.of(Map.of("item", "ok", "count", 1), Map.of("item", "bad", "count", 1.5)));
        DataMappingResult<List<Map<String, Object>>, List<ApiSaveError>> result = DataMappingUtil.mapping(List.of(record), REQUEST, false);
        assertFalse(result.isSuccess());
        ApiSaveError error = result.getError().get(0);
        // The root collects two errors, the impossible date and flag yes. The entry error stays on
        // its own row.
        assertEquals(2, error.getErrorSet().size());
        assertTrue(error.getErrorSet().contains("参数 flag 的值 yes 不能转换为 Boolean 类型。"));
        // The first line converts. The second fails because 1.5 does not become an Integer, where
        // 3.0 did.
        assertTrue(error.getChildErrorList().get(0).isSuccess());
        assertEquals("[参数 count 的值 1.5 不能转换为 Integer 类型。]", error.getChildErrorList().get(1).getErrorSet().toString());
    }

    @Test
    void mappingResultRenamesAndConvertsQueryRows() {
        // count hangs under lines through pid 2, so it is mapped inside each lines row.
        List<ApiResponseModel> response = List.of(new ApiResponseModel(new DynamicObject(row("resp", 1, 0, "total", "amount", "BigDecimal")), ApiServiceType.OPERATION),
                new ApiResponseModel(new DynamicObject(row("resp", 2, 0, "lines", "entryentity", "Entries")), ApiServiceType.OPERATION),
                new ApiResponseModel(new DynamicObject(row("resp", 3, 2, "count", "entryentity.qty", "Long")), ApiServiceType.OPERATION));
        List<Map<String, Object>> rows = DataMappingUtil.mappingResult(List.of(Map.of("amount", 3, "billno", "x",
                "entryentity", List.of(Map.of("qty", 2)))), response);
        // The undeclared billno is dropped, 3 becomes BigDecimal 3, and qty 2 becomes the Long 2.
        assertEquals(List.of(Map.of("total", new BigDecimal("3"), "lines", List.of(Map.of("count", 2L)))), rows);
    }

    @Test
    void judgeKeysAreRootOrEntryPropertiesOnly() {
        Map<String, List<String>> keys = ApiSave.getJudgeKey(REQUEST);
        // Keys are grouped by owner: $ for root properties and the entry property name for entry
        // fields.
        assertEquals(Map.of("$", List.of("billno"), "entryentity", List.of("material")), keys);
        // A key under a ComplexProp parent is refused, because its parent is not an entry model.
        List<ApiRequestModel> complex = List.of(req(1, 0, "address", "address", "Object", "ComplexProp", false),
                req(2, 1, "city", "address.city", "String", null, true));
        OpenApiException refused = assertThrows(OpenApiException.class, () -> ApiSave.getJudgeKey(complex));
        assertEquals("对象属性 [address.city] 不能作为候选键，原因：属性 address 不是准分录。", refused.getMessage());
    }
}
