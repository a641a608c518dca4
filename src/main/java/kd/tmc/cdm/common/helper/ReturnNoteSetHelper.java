package kd.tmc.cdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 退票款对接设置
 */
public class ReturnNoteSetHelper {

    /** Whether the company's parameter "isreturnnote" is set; false without a company. */
    public static boolean isReturnNote(DynamicObject company, DynamicObject bill) {
        return company != null && DraftHelper.getCdmParameterBoolean(company.getLong("id"), "isreturnnote");
    }
}
