/*
 * Builds a response parameter row from a configuration entry. The shared fields come through the
 * base reader under the resp prefix, and the data class code comes from a field of its own.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * 返回参数行（resp 前缀的字段），可配置隐私数据分类编码
 */
public class ApiResponseModel extends BaseApiParamModel {
    private final String dataClassCode;

    public ApiResponseModel(DynamicObject entry, ApiServiceType apiServiceType) {
        super(entry, "resp");
        this.dataClassCode = entry.getString("respdataclasscode");
    }

    public String getDataClassCode() {
        return dataClassCode;
    }
}
