/*
 * Allows a payable draft to be voided only while its draft status is registered and no trade-bill
 * entry references it. The status check returns early, so the trade-bill lookup runs only for
 * registered drafts and at most one message is added per draft.
 */
package kd.tmc.cdm.business.validate.payablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 应付票据确认作废校验：只有仍为“已登记”且未被业务处理单使用的票据可以作废。
 */
public class PayableBillDeleteselfValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        String draftBillNo = bill.getString("draftbillno");
        String draftBillStatus = bill.getString("draftbillstatus");
        if (!DraftBillStatusEnum.REGISTERED.getValue().equals(draftBillStatus)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”的票据状态为“%2$s”，只有已登记的票据可以作废。",
                    "PayableBillDeleteselfValidator_0", "tmc-cdm-business", draftBillNo,
                    DraftBillStatusEnum.getName(draftBillStatus)));
            return;
        }
        // 被业务处理单分录引用的票据不能作废
        QFilter filter = new QFilter("entrys.draftbill", "=", bill.getPkValue());
        // Any trade bill with an entry pointing at this draft blocks voiding, whatever that trade
        // bill's own status; the one returned is named in the message.
        DynamicObject tradeBill = QueryServiceHelper.queryOne("cdm_drafttradebill", "id,billno", new QFilter[]{filter});
        if (tradeBill != null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”已被业务处理单“%2$s”使用，不能作废。",
                    "PayableBillDeleteselfValidator_1", "tmc-cdm-business", draftBillNo, tradeBill.getString("billno")));
        }
    }
}
