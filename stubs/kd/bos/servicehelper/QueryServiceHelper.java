/*
 * Stand-in for the hosting platform's query service: flat rows of the selected fields of the
 * records that pass the filters. A selected field is a path ("bank.bebank.number") or
 * "path as alias"; a reference gives its id; a path into an entry gives one row per entry row.
 */
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.host.Paths;
import kd.bos.host.Store;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectType rowType = new DynamicObjectType(entity, null);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType);
        String[][] fields = parse(selectFields);
        // Here the filters are tested one record at a time against every record of the entity held
        // in the in-memory store, whereas the platform's query service turns the filters into a
        // database query and reads the matching rows from the database.
        for (DynamicObject record : Store.current().all(entity)) {
            if (!QFilter.testAll(filters, record)) {
                continue;
            }
            String entry = null;
            for (String[] field : fields) {
                entry = entry == null ? Paths.entryHead(record, field[0]) : entry;
            }
            List<DynamicObject> rows = new ArrayList<>();
            if (entry == null) {
                rows.add(null);
            } else {
                rows.addAll(record.getDynamicObjectCollection(entry));
                if (rows.isEmpty()) {
                    rows.add(null);
                }
            }
            for (DynamicObject entryRow : rows) {
                DynamicObject flat = result.addNew();
                for (String[] field : fields) {
                    Object value;
                    if (entry != null && field[0].startsWith(entry + ".")) {
                        value = entryRow == null ? null : entryRow.get(field[0].substring(entry.length() + 1));
                    } else {
                        value = record.get(field[0]);
                    }
                    flat.set(field[1], value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value);
                }
            }
        }
        return result;
    }

    public static DynamicObject queryOne(String entity, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = query(entity, selectFields, filters);
        return rows.isEmpty() ? null : rows.get(0);
    }

    private static String[][] parse(String selectFields) {
        List<String[]> fields = new ArrayList<>();
        for (String item : selectFields.split(",")) {
            String text = item.trim();
            if (text.isEmpty()) {
                continue;
            }
            String[] parts = text.split("\\s+as\\s+");
            fields.add(new String[]{parts[0].trim(), parts.length > 1 ? parts[1].trim() : parts[0].trim()});
        }
        return fields.toArray(new String[0][]);
    }
}
