// Stand-in for the platform's data entity: a map of properties; dotted paths walk into referenced objects.
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject() {
    }

    /** Builds an object from parsed JSON: nested objects become references, arrays of objects collections. */
    public DynamicObject(Map<String, Object> map) {
        map.forEach((key, value) -> values.put(key, wrap(value)));
    }

    @SuppressWarnings("unchecked")
    private static Object wrap(Object value) {
        if (value instanceof Map) {
            return new DynamicObject((Map<String, Object>) value);
        }
        if (value instanceof Iterable && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new DynamicObjectCollection();
            for (Object row : (Iterable<?>) value) {
                rows.add(row instanceof DynamicObject ? (DynamicObject) row : (DynamicObject) wrap(row));
            }
            return rows;
        }
        return value;
    }

    public Object get(String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return values.get(path);
        }
        Object ref = values.get(path.substring(0, dot));
        return ref instanceof DynamicObject ? ((DynamicObject) ref).get(path.substring(dot + 1)) : null;
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    public String getString(String path) {
        Object value = get(path);
        return value == null ? null : String.valueOf(value);
    }

    public int getInt(String path) {
        Object value = get(path);
        return value == null ? 0 : value instanceof Number ? ((Number) value).intValue() : Integer.parseInt(value.toString());
    }

    public boolean getBoolean(String path) {
        Object value = get(path);
        return value != null && ("true".equals(value.toString()) || "1".equals(value.toString()));
    }

    public DynamicObject getDynamicObject(String path) {
        return (DynamicObject) get(path);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) values.computeIfAbsent(name, k -> new DynamicObjectCollection());
    }

    /** The texts of a multi-language property by language; a plain text stands for the default language. */
    @SuppressWarnings("unchecked")
    public Map<String, String> getLocaleString(String name) {
        Object value = values.get(name);
        if (value instanceof DynamicObject) {
            Map<String, String> texts = new LinkedHashMap<>();
            ((DynamicObject) value).values.forEach((k, v) -> texts.put(k, String.valueOf(v)));
            return texts;
        }
        return value == null ? Collections.emptyMap() : Collections.singletonMap("zh_CN", value.toString());
    }
}
