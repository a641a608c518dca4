/*
 * Sends an issue instruction to the e-draft bank for each payable draft, using the account from
 * TestConnectValidator.getAccountNumber, marks the draft as sending, and saves all drafts once the
 * loop ends.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import edraftbank.EDraftBank;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.validate.basedata.TestConnectValidator;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 应付票据提交电票平台：向银行发送出票指令，票据的操作状态记为“已发送，处理中”。
 */
public class PayableBillSubmitEleService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
        for (DynamicObject bill : dataEntitys) {
            EDraftBank.send("issue", bill.getString("draftbillno"), TestConnectValidator.getAccountNumber(bill));
            // PayableBillSubmitEleValidator rejects a draft whose operation status is non-empty,
            // so this value blocks a second submit.
            bill.set("opstatus", DraftBillOpStatusEnum.SENDING.getValue());
        }
        SaveServiceHelper.save(dataEntitys);
    }
}
