/*
 * Stand-in for the hosting platform's record type: the name of an entity (or entry) and the field
 * list that says which field refers to which entity, which is an entry and which is multi-valued.
 */
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.Collections;
import java.util.Map;

import kd.bos.host.Metadata;

public class DynamicObjectType {

    private final String name;
    private final Map<String, Object> fields;

    public DynamicObjectType(String name, Map<String, Object> fields) {
        this.name = name;
        this.fields = fields == null ? Collections.emptyMap() : fields;
    }

    public String getName() {
        return name;
    }

    /** The field's declaration: an entity name (reference), a map (entry), a list (multi-value), or null (plain). */
    public Object field(String prop) {
        return fields.get(prop);
    }

    /** The entity a reference field points at; "@x" takes it from the record's field x. */
    public String refEntity(String prop) {
        Object decl = fields.get(prop);
        return decl instanceof String ? (String) decl : null;
    }

    public boolean isEntry(String prop) {
        return fields.get(prop) instanceof Map;
    }

    public boolean isMulti(String prop) {
        return fields.get(prop) instanceof java.util.List;
    }

    @SuppressWarnings("unchecked")
    public DynamicObjectType childType(String prop) {
        Object decl = fields.get(prop);
        if (decl instanceof Map) {
            return new DynamicObjectType(prop, (Map<String, Object>) decl);
        }
        if (decl instanceof java.util.List) {
            return new DynamicObjectType(prop, Collections.singletonMap("fbasedataid", ((java.util.List<?>) decl).get(0)));
        }
        return new DynamicObjectType(prop, null);
    }

    public static DynamicObjectType of(String entity) {
        return Metadata.type(entity);
    }
}
