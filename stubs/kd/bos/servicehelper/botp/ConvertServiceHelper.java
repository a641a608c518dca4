/*
 * Stand-in for the hosting platform's conversion (push) service. A registered rule names the
 * source and target entities, the plug-in, the header field map ("fields": target field to source
 * path, or "=text" for a fixed value), the target entry built one row per source row ("entry":
 * name and field map; with "onePerBill", one row per target bill, from its first source row),
 * the source entry whose rows are the source rows ("rowEntry") and the
 * fields whose values group source rows into target bills ("group", by default the source id).
 * Each target carries its source rows as "ConvertSource"; the option's variables reach the
 * plug-in. The targets are given back unsaved.
 */
package kd.bos.servicehelper.botp;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.ConvertOption;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;
import kd.bos.host.Registry;
import kd.bos.host.Store;

public class ConvertServiceHelper {

    public static DynamicObject[] push(String ruleId, Object[] sourceIds, OperateOption option) {
        JSONObject rule = Registry.rule(ruleId);
        String source = rule.getString("source");
        MainEntityType targetType = Metadata.type(rule.getString("target"));
        AbstractConvertPlugIn plugIn = (AbstractConvertPlugIn) Registry.newInstance(rule.getString("plugin"));
        plugIn.initialize(targetType, new ConvertOption(option.getVariables()));

        JSONObject fields = rule.getJSONObject("fields") == null ? new JSONObject() : rule.getJSONObject("fields");
        JSONObject entry = rule.getJSONObject("entry");
        JSONObject entryFields = entry == null ? new JSONObject() : entry.getJSONObject("fields");
        JSONArray group = rule.getJSONArray("group") == null ? new JSONArray() : rule.getJSONArray("group");
        Set<String> srcFields = new LinkedHashSet<>();
        srcFields.add("id");
        fields.values().forEach(path -> addPath(srcFields, path));
        entryFields.values().forEach(path -> addPath(srcFields, path));
        group.forEach(path -> addPath(srcFields, path));
        plugIn.afterBuildQueryParemeter(new AfterBuildQueryParemeterEventArgs(srcFields));

        String rowEntry = rule.getString("rowEntry");
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        DynamicObjectType rowType = new DynamicObjectType(source, null);
        for (Object id : sourceIds) {
            DynamicObject record = Store.current().get(source, id);
            if (record == null) {
                throw new KDBizException("record " + id + " of " + source + " not found");
            }
            List<DynamicObject> entryRows = new ArrayList<>();
            if (rowEntry == null) {
                entryRows.add(null);
            } else {
                entryRows.addAll(record.getDynamicObjectCollection(rowEntry));
            }
            for (DynamicObject entryRow : entryRows) {
                DynamicObject row = new DynamicObject(rowType);
                for (String path : srcFields) {
                    Object value = rowEntry != null && path.startsWith(rowEntry + ".")
                            ? entryRow.get(path.substring(rowEntry.length() + 1)) : record.get(path);
                    row.set(path, value);
                }
                StringBuilder key = new StringBuilder(String.valueOf(record.getPkValue()));
                group.forEach(path -> key.append('|').append(kd.bos.host.Values.comparable(row.get(path.toString()))));
                groups.computeIfAbsent(key.toString(), k -> new ArrayList<>()).add(row);
            }
        }

        ExtendedDataEntitySet targets = new ExtendedDataEntitySet();
        List<DynamicObject> result = new ArrayList<>();
        for (List<DynamicObject> rows : groups.values()) {
            DynamicObject target = new DynamicObject(targetType);
            fields.forEach((targetField, path) -> target.set(targetField, value(rows.get(0), path.toString())));
            if (entry != null) {
                for (DynamicObject row : entry.getBooleanValue("onePerBill") ? rows.subList(0, 1) : rows) {
                    DynamicObject targetRow = target.getDynamicObjectCollection(entry.getString("name")).addNew();
                    entryFields.forEach((targetField, path) -> targetRow.set(targetField, value(row, path.toString())));
                }
            }
            ExtendedDataEntity extended = new ExtendedDataEntity(target);
            extended.setValue("ConvertSource", rows);
            targets.add(targetType.getName(), extended);
            result.add(target);
        }
        Map<String, DynamicProperty> properties = new LinkedHashMap<>();
        srcFields.forEach(path -> properties.put(path, new DynamicProperty(path)));
        plugIn.afterFieldMapping(new AfterFieldMappingEventArgs(targets, properties));
        return result.toArray(new DynamicObject[0]);
    }

    private static void addPath(Set<String> srcFields, Object path) {
        if (!path.toString().startsWith("=")) {
            srcFields.add(path.toString());
        }
    }

    private static Object value(DynamicObject row, String path) {
        return path.startsWith("=") ? path.substring(1) : row.get(path);
    }
}
