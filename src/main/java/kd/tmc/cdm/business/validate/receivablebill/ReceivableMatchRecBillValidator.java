/*
 * Reuses every check of the hand-generation receipt-bill validator it extends and changes only the
 * operation name returned by getOperateName.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import kd.bos.dataentity.resource.ResManager;

/**
 * 应收票据-匹配收款单校验：与手动生单相同，票据已审核、已登记，且还没有由它生成的收款单。
 */
public class ReceivableMatchRecBillValidator extends ReceivableHandGenRecBillValidator {

    @Override
    protected String getOperateName() {
        return ResManager.loadKDString("匹配收款单", "ReceivableMatchRecBillValidator_0", "tmc-cdm-business");
    }
}
