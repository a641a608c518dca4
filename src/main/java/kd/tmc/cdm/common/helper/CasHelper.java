package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * 收付款单票据信息
 */
public class CasHelper {

    /** One cas_draftinfo row per draft: the draft, its amount and currency, and its 1-based index. */
    public static void addCasRecDraftInfoEntry(DynamicObjectCollection entries, DynamicObject[] drafts) {
        for (DynamicObject draft : drafts) {
            DynamicObject row = entries.addNew();
            row.set("draftbillinfo", draft);
            row.set("transamount", draft.getBigDecimal("amount"));
            row.set("recbillcurrency", draft.getDynamicObject("currency"));
            row.set("srcbillindex", entries.size());
        }
    }
}
