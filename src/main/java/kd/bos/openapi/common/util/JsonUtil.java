/*
 * Serializes with fastjson, sorting map keys and bean fields, so equal content always produces
 * identical text that can be compared or hashed.
 */
package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

public class JsonUtil {
    /**
     * 按字段名排序序列化，内容相同则文本相同
     */
    public static String toStringBySortField(Object value) {
        return JSON.toJSONString(value, SerializerFeature.MapSortField, SerializerFeature.SortField);
    }
}
