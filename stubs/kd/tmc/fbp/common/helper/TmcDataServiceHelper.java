/*
 * Replacement of the shared framework's data helper: loads by the platform's data service, and
 * builds a multi-value field's rows (fbasedataid) from records.
 */
package kd.tmc.fbp.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class TmcDataServiceHelper {

    public static DynamicObject loadSingle(Object pk, String entity) {
        return BusinessDataServiceHelper.loadSingle(pk, entity);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return BusinessDataServiceHelper.load(pks, type);
    }

    public static DynamicObject[] load(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.load(entity, selectFields, filters);
    }

    public static DynamicObject loadSingleFromCache(String entity, String selectFields, QFilter[] filters) {
        return BusinessDataServiceHelper.loadSingleFromCache(entity, selectFields, filters);
    }

    public static DynamicObjectCollection generateMultiPropValue(DynamicObject bill, String multiPropName, DynamicObject[] values) {
        DynamicObjectCollection rows = new DynamicObjectCollection(bill.getDynamicObjectType().childType(multiPropName));
        for (DynamicObject value : values) {
            DynamicObject row = rows.addNew();
            row.set("fbasedataid", value);
            row.set("fbasedataid_id", value == null ? null : value.getPkValue());
        }
        return rows;
    }
}
