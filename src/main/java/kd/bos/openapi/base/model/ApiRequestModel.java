/*
 * Request parameter row read through the base model with the "req" field prefix, plus a flag
 * marking it as a unique key. DataMappingUtil records the raw values of unique-key parameters in
 * each bill's error keys.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 请求参数行（req 前缀的字段），可标记为候选键
 */
public class ApiRequestModel extends BaseApiParamModel {
    private final boolean uniqueKey;

    public ApiRequestModel(DynamicObject entry) {
        super(entry, "req");
        this.uniqueKey = entry.getBoolean("uniquekey");
    }

    public boolean isUniqueKey() {
        return uniqueKey;
    }
}
