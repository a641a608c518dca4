/*
 * Stand-in for the hosting platform's operation service. It runs a registered operation on
 * records by id as the platform does: the plug-in adds its validators; each validator runs over
 * the records still in the set and reports errors per record, which take the record out of the
 * set; in the transaction, the plug-in's work runs and then the operation's own effect by its
 * kind (save, submit: billstatus B, audit: billstatus C, delete, push by its conversion rule);
 * then afterExecuteOperationTransaction. A failure in the transaction rolls the store back.
 */
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.host.Registry;
import kd.bos.host.Store;
import kd.bos.servicehelper.botp.ConvertServiceHelper;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entity, Object[] ids, OperateOption option) {
        JSONObject registration = Registry.operation(entity, operationKey);
        Store store = Store.current();
        OperationResult result = new OperationResult();
        List<DynamicObject> records = new ArrayList<>();
        for (Object id : ids) {
            DynamicObject record = store.get(entity, id);
            if (record == null) {
                result.addErrorInfo(new OperateInfo(id, "record " + id + " of " + entity + " not found"));
            } else {
                records.add(record);
            }
        }
        AbstractOperationServicePlugIn plugIn = (AbstractOperationServicePlugIn) Registry.newInstance(registration.getString("plugin"));
        Map<String, Object> operateMeta = new HashMap<>(registration);
        plugIn.initialize(operateMeta, result, option);

        List<AbstractValidator> validators = new ArrayList<>();
        plugIn.onAddValidators(validators);
        for (AbstractValidator validator : validators) {
            ExtendedDataEntity[] dataEntities = records.stream().map(ExtendedDataEntity::new).toArray(ExtendedDataEntity[]::new);
            validator.initialize(operationKey, dataEntities);
            validator.validate();
            Set<Object> failed = new HashSet<>();
            for (OperateInfo error : validator.getErrors()) {
                result.addErrorInfo(error);
                failed.add(String.valueOf(error.getPkValue()));
            }
            records.removeIf(record -> failed.contains(String.valueOf(record.getPkValue())));
        }

        DynamicObject[] dataEntities = records.toArray(new DynamicObject[0]);
        if (dataEntities.length > 0) {
            JSONObject snapshot = store.snapshot();
            try {
                plugIn.beginOperationTransaction(dataEntities);
                applyKind(registration, entity, dataEntities, option);
                for (DynamicObject record : dataEntities) {
                    result.getSuccessPkIds().add(record.getPkValue());
                }
            } catch (RuntimeException e) {
                store.restore(snapshot);
                for (DynamicObject record : dataEntities) {
                    result.addErrorInfo(new OperateInfo(record.getPkValue(), String.valueOf(e.getMessage())));
                }
            }
        }
        plugIn.afterExecuteOperationTransaction(new AfterOperationArgs(dataEntities));
        return result;
    }

    private static void applyKind(JSONObject registration, String entity, DynamicObject[] records, OperateOption option) {
        Store store = Store.current();
        String kind = registration.getString("kind");
        for (DynamicObject record : records) {
            switch (kind) {
                case "submit":
                    record.set("billstatus", "B");
                    store.save(record);
                    break;
                case "audit":
                    record.set("billstatus", "C");
                    store.save(record);
                    break;
                case "save":
                    store.save(record);
                    break;
                case "delete":
                    store.delete(entity, record.getPkValue());
                    break;
                default:
                    break;
            }
        }
        if ("push".equals(kind)) {
            JSONObject variables = registration.getJSONObject("variables");
            if (variables != null) {
                variables.forEach((name, value) -> option.setVariableValue(name, String.valueOf(value)));
            }
            Object[] ids = new Object[records.length];
            for (int i = 0; i < records.length; i++) {
                ids[i] = records[i].getPkValue();
            }
            SaveServiceHelper.save(ConvertServiceHelper.push(registration.getString("rule"), ids, option));
        }
    }
}
