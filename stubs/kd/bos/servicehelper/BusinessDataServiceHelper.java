// Stand-in for the platform's ORM service: the records of seed.json, one list per entity, matched by the filters.
package kd.bos.servicehelper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    private static final Map<String, List<DynamicObject>> RECORDS = new LinkedHashMap<>();

    static {
        try (InputStream in = BusinessDataServiceHelper.class.getResourceAsStream("/seed.json")) {
            Map<String, List<Map<String, Object>>> seed = new ObjectMapper().readValue(in, Map.class);
            seed.forEach((entity, rows) -> {
                List<DynamicObject> list = new ArrayList<>();
                rows.forEach(row -> list.add(new DynamicObject(row)));
                RECORDS.put(entity, list);
            });
        } catch (Exception e) {
            throw new IllegalStateException("seed.json: " + e.getMessage(), e);
        }
    }

    /**
     * Ignores fields and returns whole seed records; the platform loads only the listed
     * properties.
     */
    public static DynamicObject[] load(String entity, String fields, QFilter[] filters) {
        List<DynamicObject> found = new ArrayList<>();
        for (DynamicObject record : RECORDS.getOrDefault(entity, new ArrayList<>())) {
            boolean match = true;
            for (QFilter filter : filters) {
                match &= filter.test(record);
            }
            if (match) {
                found.add(record);
            }
        }
        return found.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(Object pk, String entity) {
        DynamicObject[] found = load(entity, "", new QFilter[] {new QFilter("id", "=", pk)});
        return found.length == 0 ? null : found[0];
    }

    /**
     * Ignores entity, giving an untyped object; the platform builds one from that entity's
     * metadata.
     */
    public static DynamicObject newDynamicObject(String entity) {
        return new DynamicObject();
    }
}
