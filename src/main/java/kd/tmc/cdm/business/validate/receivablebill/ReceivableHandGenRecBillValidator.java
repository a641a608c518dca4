/*
 * Checks a receivable draft before a receipt bill is generated from it by hand: it must be
 * audited, registered and not yet the source of any receipt bill. The checks form an else-if
 * chain, so only the first failure is reported, and the receipt-bill lookup runs only when both
 * statuses pass.
 */
package kd.tmc.cdm.business.validate.receivablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 应收票据-手动生单校验：票据已审核、已登记，且还没有由它生成的收款单。
 */
public class ReceivableHandGenRecBillValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        String draftBillNo = bill.getString("draftbillno");
        if (!BillStatusEnum.AUDIT.getValue().equals(bill.getString("billstatus"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”未审核，不能%2$s。",
                    "ReceivableHandGenRecBillValidator_0", "tmc-cdm-business", draftBillNo, getOperateName()));
        } else if (!DraftBillStatusEnum.REGISTERED.getValue().equals(bill.getString("draftbillstatus"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”的票据状态为“%2$s”，只有已登记的票据才能%3$s。",
                    "ReceivableHandGenRecBillValidator_1", "tmc-cdm-business", draftBillNo,
                    DraftBillStatusEnum.getName(bill.getString("draftbillstatus")), getOperateName()));
        } else if (QueryServiceHelper.queryOne("cas_recbill", "id,billno", new QFilter[]{new QFilter("sourcebillid", "=", bill.getPkValue()),
                new QFilter("sourcebilltype", "=", "cdm_receivablebill")}) != null) {
            // A receipt bill counts as generated when its source bill id is this draft's key and
            // its source bill type is cdm_receivablebill.
            addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”已生成收款单，不能%2$s。",
                    "ReceivableHandGenRecBillValidator_2", "tmc-cdm-business", draftBillNo, getOperateName()));
        }
    }

    /** 提示中的操作名称 */
    protected String getOperateName() {
        // Shared by all three messages; a subclass can override it to reuse these checks under
        // another operation name.
        return ResManager.loadKDString("手动生成收款单", "ReceivableHandGenRecBillValidator_3", "tmc-cdm-business");
    }
}
