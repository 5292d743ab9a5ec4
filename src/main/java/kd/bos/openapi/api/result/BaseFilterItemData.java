/*
 * Immutable per-bill outcome of a filter-based operation: id, number, success flag and message.
 */
package kd.bos.openapi.api.result;

/**
 * 按条件处理的一张单据的结果
 */
public class BaseFilterItemData {
    private final Object id;
    private final String number;
    private final boolean billStatus;
    private final String message;

    public BaseFilterItemData(Object id, String number, boolean billStatus, String message) {
        this.id = id;
        this.number = number;
        this.billStatus = billStatus;
        this.message = message;
    }

    public Object getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public boolean isBillStatus() {
        return billStatus;
    }

    public String getMessage() {
        return message;
    }
}
