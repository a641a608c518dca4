/*
 * Fills defaults on payable drafts saved or submitted in batch, then saves them all in one call.
 * The receive/pay type becomes payable draft, the draft status becomes registered and the bill
 * status becomes saved, each only where that field is empty.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据批量保存/提交：补齐默认值（收付类型为应付票据，票据状态为已登记，单据状态为暂存）后保存。
 */
public class PayableBillApBatchSaveOrSubmitService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
        for (DynamicObject bill : dataEntitys) {
            setDefault(bill, "rptype", ReceivePayTypeEnum.PAYBILL.getValue());
            setDefault(bill, "draftbillstatus", DraftBillStatusEnum.REGISTERED.getValue());
            setDefault(bill, "billstatus", BillStatusEnum.SAVE.getValue());
        }
        SaveServiceHelper.save(dataEntitys);
    }

    /**
     * Writes only when the current value is empty, so a value the user or an import already set is
     * kept.
     */
    private void setDefault(DynamicObject bill, String field, String value) {
        if (EmptyUtil.isEmpty(bill.getString(field))) {
            bill.set(field, value);
        }
    }
}
