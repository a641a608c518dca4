/*
 * Stand-in for the hosting platform's record. It holds the values of one record of a named
 * entity; a reference field holds the referenced record (or its id, loaded from the store when
 * read), an entry or multi-value field holds a DynamicObjectCollection, and dotted paths such as
 * "company.name" read through references.
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class DynamicObject {

    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    /** The raw values, for the store. */
    public Map<String, Object> values() {
        return values;
    }

    public Object getPkValue() {
        return values.get("id");
    }

    public Object get(String prop) {
        if (values.containsKey(prop) && !type.isEntry(prop) && !type.isMulti(prop) && type.refEntity(prop) == null) {
            return values.get(prop);
        }
        int dot = prop.indexOf('.');
        if (dot > 0 && !values.containsKey(prop)) {
            Object head = get(prop.substring(0, dot));
            String rest = prop.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return "id".equals(rest) ? head : null;
        }
        if (type.isEntry(prop) || type.isMulti(prop)) {
            Object value = values.get(prop);
            if (!(value instanceof DynamicObjectCollection)) {
                DynamicObjectCollection rows = new DynamicObjectCollection(type.childType(prop));
                values.put(prop, rows);
                return rows;
            }
            return value;
        }
        String ref = type.refEntity(prop);
        Object value = values.get(prop);
        if (ref != null && value != null && !(value instanceof DynamicObject)) {
            String entity = ref.startsWith("@") ? getString(ref.substring(1)) : ref;
            DynamicObject loaded = entity == null || Values.isZeroId(value) ? null : Store.current().get(entity, value);
            if (loaded != null) {
                values.put(prop, loaded);
            }
            return loaded;
        }
        return value;
    }

    public void set(String prop, Object value) {
        values.put(prop, value);
    }

    public String getString(String prop) {
        return Values.toStr(get(prop));
    }

    public long getLong(String prop) {
        return Values.toLong(get(prop));
    }

    public boolean getBoolean(String prop) {
        return Values.toBool(get(prop));
    }

    public BigDecimal getBigDecimal(String prop) {
        BigDecimal value = Values.toDecimal(get(prop));
        return value == null ? BigDecimal.ZERO : value;
    }

    public java.util.Date getDate(String prop) {
        return Values.toDate(get(prop));
    }

    public DynamicObject getDynamicObject(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObject ? (DynamicObject) value : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String prop) {
        Object value = get(prop);
        return value instanceof DynamicObjectCollection ? (DynamicObjectCollection) value : new DynamicObjectCollection();
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
