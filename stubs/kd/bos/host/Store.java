/*
 * Part of the hosting platform's stand-in: the in-memory database. It holds the records of every
 * entity by id, filled from a data file (JSON: "records" by entity, references given by id), and
 * the file's other sections: "sysparams" (each organisation's application parameters), "settings",
 * "bank" (the e-draft bank stand-in's state) and "locks". Every read gives a fresh copy; a save
 * writes the record back, giving new ids to new records and entry rows.
 */
package kd.bos.host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Store {

    private static Store current = new Store(new JSONObject());

    private JSONObject data;
    private Map<String, Map<Long, JSONObject>> records;
    private long nextId;

    public Store(JSONObject data) {
        reset(data);
    }

    private void reset(JSONObject data) {
        this.data = data;
        this.records = new LinkedHashMap<>();
        this.nextId = data.getLongValue("nextId");
        JSONObject byEntity = data.getJSONObject("records");
        if (byEntity != null) {
            for (String entity : byEntity.keySet()) {
                Map<Long, JSONObject> rows = table(entity);
                for (Object row : byEntity.getJSONArray(entity)) {
                    JSONObject raw = (JSONObject) row;
                    long id = raw.getLongValue("id");
                    if (id == 0) {
                        id = newId();
                        raw.put("id", id);
                    }
                    nextId = Math.max(nextId, id);
                    rows.put(id, raw);
                }
            }
        }
        data.remove("records");
    }

    public static Store current() {
        return current;
    }

    public static Store use(Store store) {
        current = store;
        return store;
    }

    public static Store open(Path file) throws IOException {
        return use(new Store(JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8))));
    }

    public void write(Path file) throws IOException {
        Files.write(file, JSON.toJSONString(toJson(), SerializerFeature.PrettyFormat,
                SerializerFeature.DisableCircularReferenceDetect).getBytes(StandardCharsets.UTF_8));
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject(new LinkedHashMap<>());
        json.putAll(data);
        json.put("nextId", nextId);
        JSONObject byEntity = new JSONObject(new LinkedHashMap<>());
        records.forEach((entity, rows) -> byEntity.put(entity, new JSONArray(new ArrayList<>(rows.values()))));
        json.put("records", byEntity);
        return json;
    }

    /** A copy of the whole state, for rolling a transaction back. */
    public JSONObject snapshot() {
        return JSON.parseObject(JSON.toJSONString(toJson(), SerializerFeature.DisableCircularReferenceDetect));
    }

    public void restore(JSONObject snapshot) {
        // Data locks are not part of the transaction: they stay as they are.
        snapshot.put("locks", section("locks"));
        reset(snapshot);
    }

    /** A section of the data file other than the records ("sysparams", "settings", "bank", "locks"). */
    public JSONObject section(String name) {
        JSONObject section = data.getJSONObject(name);
        if (section == null) {
            section = new JSONObject(new LinkedHashMap<>());
            data.put(name, section);
        }
        return section;
    }

    private long newId() {
        return ++nextId;
    }

    private Map<Long, JSONObject> table(String entity) {
        return records.computeIfAbsent(entity, name -> new LinkedHashMap<>());
    }

    /** Every record of the entity (of each entity a view shows), as fresh records. */
    public List<DynamicObject> all(String entity) {
        List<DynamicObject> result = new ArrayList<>();
        for (String name : entities(entity)) {
            for (JSONObject raw : table(name).values()) {
                result.add(toRecord(name, raw));
            }
        }
        return result;
    }

    public DynamicObject get(String entity, Object id) {
        long key = Values.toLong(id);
        for (String name : entities(entity)) {
            JSONObject raw = records.containsKey(name) ? records.get(name).get(key) : null;
            if (raw != null) {
                return toRecord(name, raw);
            }
        }
        return null;
    }

    /** The stored form of a record (references as ids), as written to the data file. */
    public JSONObject raw(String entity, Object id) {
        for (String name : entities(entity)) {
            JSONObject raw = records.containsKey(name) ? records.get(name).get(Values.toLong(id)) : null;
            if (raw != null) {
                return raw;
            }
        }
        return null;
    }

    private List<String> entities(String entity) {
        List<String> view = Metadata.view(entity);
        return view.isEmpty() ? java.util.Collections.singletonList(entity) : view;
    }

    public void save(DynamicObject record) {
        String entity = record.getDynamicObjectType().getName();
        if (Values.toLong(record.getPkValue()) == 0) {
            record.set("id", newId());
        }
        table(entity).put(Values.toLong(record.getPkValue()), toRaw(record));
    }

    public boolean delete(String entity, Object id) {
        for (String name : entities(entity)) {
            if (records.containsKey(name) && records.get(name).remove(Values.toLong(id)) != null) {
                return true;
            }
        }
        return false;
    }

    private DynamicObject toRecord(String entity, JSONObject raw) {
        return fill(new DynamicObject(Metadata.type(entity)), raw);
    }

    private DynamicObject fill(DynamicObject record, JSONObject raw) {
        DynamicObjectType type = record.getDynamicObjectType();
        for (Map.Entry<String, Object> field : raw.entrySet()) {
            String prop = field.getKey();
            if (type.isEntry(prop) || type.isMulti(prop)) {
                DynamicObjectCollection rows = record.getDynamicObjectCollection(prop);
                for (Object item : (Collection<?>) field.getValue()) {
                    if (type.isEntry(prop)) {
                        fill(rows.addNew(), (JSONObject) item);
                    } else {
                        DynamicObject row = rows.addNew();
                        row.set("fbasedataid", item);
                        row.set("fbasedataid_id", item);
                    }
                }
            } else {
                record.set(prop, field.getValue());
            }
        }
        return record;
    }

    private JSONObject toRaw(DynamicObject record) {
        JSONObject raw = new JSONObject(new LinkedHashMap<>());
        DynamicObjectType type = record.getDynamicObjectType();
        for (Map.Entry<String, Object> field : record.values().entrySet()) {
            String prop = field.getKey();
            Object value = field.getValue();
            if (value instanceof DynamicObjectCollection) {
                JSONArray rows = new JSONArray();
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    if (type.isMulti(prop)) {
                        Object id = row.values().get("fbasedataid");
                        rows.add(id instanceof DynamicObject ? ((DynamicObject) id).getPkValue() : id);
                    } else {
                        if (Values.toLong(row.getPkValue()) == 0) {
                            row.set("id", newId());
                        }
                        rows.add(toRaw(row));
                    }
                }
                raw.put(prop, rows);
            } else if (value instanceof DynamicObject) {
                raw.put(prop, ((DynamicObject) value).getPkValue());
            } else if (value instanceof Date) {
                raw.put(prop, Values.formatDate((Date) value));
            } else {
                raw.put(prop, value);
            }
        }
        return raw;
    }
}
