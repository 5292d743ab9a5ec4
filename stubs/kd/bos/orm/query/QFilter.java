// Stand-in for the ORM's filter: a property path, "=" or "!=", and a value; a reference compares by its id.
package kd.bos.orm.query;

import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;

public class QFilter {
    private final String property;
    private final String compare;
    private final Object value;

    public QFilter(String property, String compare, Object value) {
        this.property = property;
        this.compare = compare;
        this.value = value;
    }

    public boolean test(DynamicObject object) {
        Object actual = object.get(property);
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).get("id");
        }
        boolean equal = Objects.equals(actual == null ? null : actual.toString(), value == null ? null : value.toString());
        return "!=".equals(compare) ? !equal : equal;
    }
}
