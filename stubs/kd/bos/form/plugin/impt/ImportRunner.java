/*
 * Part of the hosting platform's stand-in: runs an import as the platform does. The rows (a JSON
 * array: what the platform reads from a spreadsheet) go to the registered import plug-in's
 * beforeSave in batches, each row's data carrying its number as "rowNum"; the rows left are
 * saved: "new" inserts, "override" updates the record found by the "KeyFields" option,
 * "overridenew" updates it or inserts. References given as {id}, {number}, {billno} or {name}
 * (or another field, e.g. {bankaccountnumber}) are resolved to records of the referenced entity;
 * a new record starts from its entity's "@defaults". The plug-in then hears afterSave; the log
 * holds each failed row's start index and message.
 */
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.host.Values;

public class ImportRunner {

    private static final String[] REF_KEYS = {"id", "number", "billno", "name"};

    /** Gives the log ("log": row, message) and the saved records ("saved"). */
    public static JSONObject run(String entity, JSONArray rows, Map<String, Object> option) {
        BatchImportPlugin plugIn = (BatchImportPlugin) Registry.newInstance(Registry.importOf(entity).getString("plugin"));
        plugIn.initialize(new ImportContext(option));
        ImportLogger logger = new ImportLogger();
        JSONArray saved = new JSONArray();
        int batchSize = Math.max(1, plugIn.getBatchImportSize());
        for (int start = 0; start < rows.size(); start += batchSize) {
            List<ImportBillData> batch = new ArrayList<>();
            for (int i = start; i < Math.min(rows.size(), start + batchSize); i++) {
                // as the platform does, each row's data carries the row's number as "rowNum"
                JSONObject data = new JSONObject(new java.util.LinkedHashMap<>(rows.getJSONObject(i)));
                data.put("rowNum", String.valueOf(i + 1));
                batch.add(new ImportBillData(data, i + 1));
            }
            plugIn.beforeSave(batch, logger);
            List<Object> ids = new ArrayList<>();
            for (ImportBillData row : batch) {
                Object id = null;
                try {
                    id = save(entity, row.getData(), option);
                } catch (RuntimeException e) {
                    logger.log(row.getStartIndex(), e.getMessage()).fail();
                }
                ids.add(id);
            }
            plugIn.afterSave(batch, ids);
            // the records as stored after the plug-in's afterSave (which may complete them)
            for (Object id : ids) {
                if (id != null) {
                    saved.add(Store.current().raw(entity, id));
                }
            }
        }
        JSONArray log = new JSONArray();
        for (ImportLogger.Entry entry : logger.getEntries()) {
            JSONObject item = new JSONObject(new java.util.LinkedHashMap<>());
            item.put("row", entry.getRowIndex());
            item.put("message", entry.getMessage());
            item.put("failed", entry.isFailed());
            log.add(item);
        }
        JSONObject result = new JSONObject(new java.util.LinkedHashMap<>());
        result.put("log", log);
        result.put("saved", saved);
        return result;
    }

    private static Object save(String entity, JSONObject row, Map<String, Object> option) {
        String importType = String.valueOf(option.getOrDefault("importtype", "new"));
        DynamicObject record = "new".equals(importType) ? null : findByKeyFields(entity, row, String.valueOf(option.get("KeyFields")));
        if (record == null && "override".equals(importType)) {
            throw new KDBizException("no " + entity + " record matches the key fields " + option.get("KeyFields"));
        }
        if (record == null) {
            record = new DynamicObject(Metadata.type(entity));
            JSONObject defaults = Metadata.fields(entity).getJSONObject("@defaults");
            if (defaults != null) {
                defaults.forEach(record::set);
            }
        }
        apply(record, row);
        Store.current().save(record);
        return record.getPkValue();
    }

    private static DynamicObject findByKeyFields(String entity, JSONObject row, String keyFields) {
        List<String> keys = new ArrayList<>();
        for (String key : keyFields.split(",")) {
            if (!key.trim().isEmpty() && !"null".equals(key.trim()) && row.get(key.trim()) != null) {
                keys.add(key.trim());
            }
        }
        if (keys.isEmpty()) {
            return null;
        }
        for (DynamicObject record : Store.current().all(entity)) {
            boolean match = true;
            for (String key : keys) {
                Object value = row.get(key);
                Object stored = record.get(key);
                if (value instanceof JSONObject) {
                    value = resolve(record.getDynamicObjectType().refEntity(key), (JSONObject) value, key);
                }
                match &= Values.comparable(stored).equals(Values.comparable(value));
            }
            if (match) {
                return record;
            }
        }
        return null;
    }

    private static void apply(DynamicObject record, JSONObject row) {
        DynamicObjectType type = record.getDynamicObjectType();
        for (Map.Entry<String, Object> field : row.entrySet()) {
            String prop = field.getKey();
            Object value = field.getValue();
            if ("rowNum".equals(prop)) {
                continue;
            }
            if (type.isEntry(prop) && value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(prop);
                rows.clear();
                for (Object item : (JSONArray) value) {
                    apply(rows.addNew(), (JSONObject) item);
                }
            } else if (type.isMulti(prop) && value instanceof JSONArray) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(prop);
                rows.clear();
                String refEntity = type.childType(prop).refEntity("fbasedataid");
                for (Object item : (JSONArray) value) {
                    rows.addNew().set("fbasedataid", item instanceof JSONObject ? resolve(refEntity, (JSONObject) item, prop) : item);
                }
            } else if (type.refEntity(prop) != null && value instanceof JSONObject) {
                String refEntity = type.refEntity(prop);
                if (refEntity.startsWith("@")) {
                    refEntity = row.containsKey(refEntity.substring(1)) ? row.getString(refEntity.substring(1)) : record.getString(refEntity.substring(1));
                }
                record.set(prop, resolve(refEntity, (JSONObject) value, prop));
            } else {
                record.set(prop, value);
            }
        }
    }

    /** The id of the record that the object names, or null when it names none. */
    private static Object resolve(String entity, JSONObject ref, String prop) {
        // the usual keys first, then any other field the object names (e.g. bankaccountnumber)
        List<String> keys = new ArrayList<>(java.util.Arrays.asList(REF_KEYS));
        ref.keySet().stream().filter(key -> !keys.contains(key)).forEach(keys::add);
        for (String key : keys) {
            Object wanted = ref.get(key);
            if (wanted == null || "".equals(wanted)) {
                continue;
            }
            if ("id".equals(key)) {
                return wanted;
            }
            for (DynamicObject candidate : entity == null ? new ArrayList<DynamicObject>() : Store.current().all(entity)) {
                if (Values.comparable(candidate.get(key)).equals(Values.comparable(wanted))) {
                    return candidate.getPkValue();
                }
            }
        }
        for (String key : keys) {
            if (ref.get(key) != null && !"".equals(ref.get(key))) {
                throw new KDBizException(prop + ": no " + entity + " record with " + key + " " + ref.get(key));
            }
        }
        return null;
    }
}
