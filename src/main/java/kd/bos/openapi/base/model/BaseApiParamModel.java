/*
 * Reads one interface parameter row from a configuration entry. Every field name except id and pid
 * is built from a prefix, so one reader serves both request and response rows. Rows form a tree
 * through pid, and a missing id or pid is stored as 0.
 */
package kd.bos.openapi.base.model;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 接口参数行：参数名、对象属性名、类型、层级；pid 指向上级参数行，根实体的参数行 pid 为0
 */
public class BaseApiParamModel {
    private final Long id;
    private final Long pid;
    private final String paramName;
    private final String propName;
    private final String paramType;
    private final int level;
    private final String dataModel;

    /**
     * The prefix is joined directly to each suffix, so resp reads respparamname, respobjpropname,
     * respparamtype, resp_level and respdatamodel.
     */
    protected BaseApiParamModel(DynamicObject entry, String prefix) {
        this.id = toLong(entry.get("id"));
        this.pid = toLong(entry.get("pid"));
        this.paramName = entry.getString(prefix + "paramname");
        this.propName = entry.getString(prefix + "objpropname");
        this.paramType = entry.getString(prefix + "paramtype");
        this.level = entry.getInt(prefix + "_level");
        this.dataModel = entry.getString(prefix + "datamodel");
    }

    /**
     * Null becomes 0 and any other value goes through its string form, so both 12 and "12" give
     * 12L, while non-numeric text throws NumberFormatException.
     */
    private static Long toLong(Object value) {
        return value == null ? 0L : Long.valueOf(value.toString());
    }

    public Long getId() {
        return id;
    }

    public Long getPid() {
        return pid;
    }

    public String getParamName() {
        return paramName;
    }

    public String getPropName() {
        return propName;
    }

    public String getParamType() {
        return paramType;
    }

    public int getLevel() {
        return level;
    }

    public String getDataModel() {
        return dataModel;
    }
}
