/*
 * Checks a payable draft before it is sent to the e-draft platform: it must be audited, registered
 * and have an empty operation status. The three checks are independent, so one draft may collect
 * up to three messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据提交电票平台校验：票据已审核、已登记，且尚未发送过银行（操作状态为空）。
 */
public class PayableBillSubmitEleValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        String draftBillNo = bill.getString("draftbillno");
        if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”未审核，不能提交电票平台。",
                    "PayableBillSubmitEleValidator_0", "tmc-cdm-business", draftBillNo));
        }
        String draftBillStatus = bill.getString("draftbillstatus");
        if (!DraftBillStatusEnum.REGISTERED.getValue().equals(draftBillStatus)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”的票据状态为“%2$s”，只有已登记的票据可以提交电票平台。",
                    "PayableBillSubmitEleValidator_1", "tmc-cdm-business", draftBillNo, DraftBillStatusEnum.getName(draftBillStatus)));
        }
        // PayableBillSubmitEleService sets the operation status to sending after the issue
        // instruction, so any value here means the draft was already sent.
        if (EmptyUtil.isNoEmpty(bill.getString("opstatus"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已提交过电票平台，不能重复提交。",
                    "PayableBillSubmitEleValidator_2", "tmc-cdm-business", draftBillNo));
        }
    }
}
