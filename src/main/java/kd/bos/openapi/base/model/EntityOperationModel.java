/*
 * Finds the operation number that a business object configures for an operation type by scanning
 * its operations collection. The save, submit and unaudit getters are shortcuts for fixed type
 * names.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务对象配置的操作，按操作类型取操作编码，未配置时为null
 */
public class EntityOperationModel {
    private final DynamicObject entity;

    public EntityOperationModel(DynamicObject entity) {
        this.entity = entity;
    }

    /**
     * Returns the number of the first operation whose type matches. A null entity or no match
     * gives null. opType is dereferenced for every row, so it must not be null when rows exist.
     */
    public String getOperation(String opType) {
        if (entity != null) {
            for (DynamicObject op : entity.getDynamicObjectCollection("operations")) {
                if (opType.equals(op.getString("type"))) {
                    return op.getString("number");
                }
            }
        }
        return null;
    }

    public String getSave() {
        return getOperation("save");
    }

    public String getSubmit() {
        return getOperation("submit");
    }

    public String getUnAudit() {
        return getOperation("unaudit");
    }
}
