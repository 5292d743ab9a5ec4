/*
 * One bill's line in a save result: id, number, key values, its position in the request, a success
 * flag and row errors. Every field except errors is set through setters; errors is a fixed list
 * that callers add to through getErrors.
 */
package kd.bos.openapi.api.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 保存结果中的一张单据
 */
public class ApiSaveItemData {
    private Object id;
    private String number;
    private Map<String, Object> keys;
    /**
     * Position of the bill within the request's data list.
     */
    private int billIndex;
    /**
     * True when the bill succeeded.
     */
    private boolean billStatus;
    /**
     * Final and never null; its contents are changed through getErrors.
     */
    private final List<ApiSaveRowErrorData> errors = new ArrayList<>();

    public Object getId() {
        return id;
    }

    public void setId(Object id) {
        this.id = id;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Map<String, Object> getKeys() {
        return keys;
    }

    public void setKeys(Map<String, Object> keys) {
        this.keys = keys;
    }

    public int getBillIndex() {
        return billIndex;
    }

    public void setBillIndex(int billIndex) {
        this.billIndex = billIndex;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public void setBillStatus(boolean billStatus) {
        this.billStatus = billStatus;
    }

    public List<ApiSaveRowErrorData> getErrors() {
        return errors;
    }
}
