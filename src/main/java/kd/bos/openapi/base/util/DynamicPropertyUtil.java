/*
 * Matches the two entry model names exactly and case-sensitively, so null or any other name gives
 * false.
 */
package kd.bos.openapi.base.util;

/**
 * 动态属性工具
 */
public class DynamicPropertyUtil {
    /**
     * 属性模型是否为分录（含子分录）
     */
    public static boolean isEntry(String dataModel) {
        return "EntryProp".equals(dataModel) || "SubEntryProp".equals(dataModel);
    }
}
