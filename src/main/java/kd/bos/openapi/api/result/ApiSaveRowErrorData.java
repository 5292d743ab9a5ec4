/*
 * Immutable error record for a bill or entry row. It holds the entity key, key values, messages,
 * and optional row positions. The shorter constructors leave the positions null.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 单据或分录行的错误；行号从1开始，下级分录行另记其上级行号
 */
public class ApiSaveRowErrorData {
    private final String entityKey;
    private final Map<String, Object> keys;
    private final List<String> rowMsg;
    /**
     * Null for top-level rows and for the constructors that do not pass it.
     */
    private final Integer parentRowIndex;
    private final Integer rowIndex;

    public ApiSaveRowErrorData(String entityKey, Map<String, Object> keys, Collection<String> rowMsg) {
        // Bill-level error with no row positions.
        this(entityKey, keys, rowMsg, null, null);
    }

    public ApiSaveRowErrorData(String entityKey, Map<String, Object> keys, Collection<String> rowMsg, int rowIndex) {
        // The int is boxed into rowIndex, and parentRowIndex stays null.
        this(entityKey, keys, rowMsg, null, rowIndex);
    }

    public ApiSaveRowErrorData(String entityKey, Map<String, Object> keys, Collection<String> rowMsg,
            Integer parentRowIndex, Integer rowIndex) {
        this.entityKey = entityKey;
        this.keys = keys;
        // Copies the messages into a new ArrayList, so later changes to the caller's collection do
        // not reach this record.
        this.rowMsg = new ArrayList<>(rowMsg);
        this.parentRowIndex = parentRowIndex;
        this.rowIndex = rowIndex;
    }

    public String getEntityKey() {
        return entityKey;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public List<String> getRowMsg() {
        return rowMsg;
    }

    public Integer getParentRowIndex() {
        return parentRowIndex;
    }

    public Integer getRowIndex() {
        return rowIndex;
    }
}
