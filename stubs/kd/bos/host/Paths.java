/*
 * Part of the hosting platform's stand-in: reads a dotted field path on a record, fanning out over
 * the rows of an entry or multi-value field met on the way.
 */
package kd.bos.host;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class Paths {

    private Paths() {
    }

    public static List<Object> values(DynamicObject record, String path) {
        if (record == null) {
            return Collections.singletonList(null);
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        if (dot < 0 || record.values().containsKey(path)) {
            return Collections.singletonList(record.get(path));
        }
        Object value = record.get(head);
        String rest = path.substring(dot + 1);
        if (value instanceof DynamicObjectCollection) {
            List<Object> result = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) value) {
                result.addAll(values(row, rest));
            }
            return result;
        }
        if (value instanceof DynamicObject) {
            return values((DynamicObject) value, rest);
        }
        return Collections.singletonList("id".equals(rest) ? value : null);
    }

    /** The entry or multi-value field a path starts with on this record, or null. */
    public static String entryHead(DynamicObject record, String path) {
        int dot = path.indexOf('.');
        if (dot < 0) {
            return null;
        }
        String head = path.substring(0, dot);
        boolean entry = record.getDynamicObjectType().isEntry(head) || record.getDynamicObjectType().isMulti(head);
        return entry ? head : null;
    }
}
