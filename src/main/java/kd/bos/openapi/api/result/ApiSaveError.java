/*
 * Error tree for a bill or entry row: unique-key values, de-duplicated messages in insertion
 * order, and one child per nested entry row. DataMappingUtil fills it through the mutable
 * collections returned by the getters.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 一张单据（或一行分录）的映射错误，下级分录行的错误在 childErrorList 中
 */
public class ApiSaveError {
    /**
     * Null for a top-level bill; for an entry row, it is the entry parameter's property name.
     */
    private final String entryKey;
    /**
     * Unique-key property name mapped to the raw request value, in parameter order.
     */
    private final Map<String, Object> keys = new LinkedHashMap<>();
    private final Set<String> errorSet = new LinkedHashSet<>();
    private final List<ApiSaveError> childErrorList = new ArrayList<>();

    public ApiSaveError(String entryKey) {
        this.entryKey = entryKey;
    }

    /**
     * 本行及所有下级行都没有错误
     */
    public boolean isSuccess() {
        // Recursive check: a bill with no messages but one entry row holding a message is
        // unsuccessful, and an empty child list counts as success.
        return errorSet.isEmpty() && childErrorList.stream().allMatch(ApiSaveError::isSuccess);
    }

    public String getEntryKey() {
        return entryKey;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public Set<String> getErrorSet() {
        return errorSet;
    }

    public List<ApiSaveError> getChildErrorList() {
        return childErrorList;
    }
}
