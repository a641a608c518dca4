/*
 * Checks a discount application before save. It must have at least one entry, and each entry must
 * reference a draft that is audited, registered, in the application's company and not already on
 * an earlier row. Errors are collected per row, so one save can report several problems.
 * PledgeApplyBillSaveValidator reuses all of it, changing only the application name shown in the
 * messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 贴现申请单保存校验：须有票据分录；每张票据已审核、已登记、属于申请单的资金组织，且不重复。
 */
public class DiscountApplyBillSaveValidator extends AbstractTmcBizOppValidator {

    /** The application's kind, as the messages name it. */
    protected String getApplyName() {
        // Overridden by PledgeApplyBillSaveValidator; the value goes into each message that names
        // the application kind.
        return ResManager.loadKDString("贴现", "DiscountApplyBillSaveValidator_0", "tmc-cdm-business");
    }

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        String applyName = getApplyName();
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
        if (entrys.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("%1$s申请单“%2$s”没有票据明细，不能保存。",
                    "DiscountApplyBillSaveValidator_1", "tmc-cdm-business", applyName, bill.getString("billno")));
            // With no entries, the row checks are skipped and only this message is reported.
            return;
        }
        long companyId = bill.getLong("company.id");
        Set<Object> draftIds = new HashSet<>();
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject draft = entrys.get(i).getDynamicObject("draftbill");
            if (draft == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("第%d行票据明细未选择票据。",
                        "DiscountApplyBillSaveValidator_2", "tmc-cdm-business", i + 1));
                continue;
            }
            String draftBillNo = draft.getString("draftbillno");
            // The first occurrence passes. A later row with the same draft gets only the duplicate
            // message and skips the other checks; for example, rows A, B, A report A once as
            // duplicated.
            if (!draftIds.add(draft.getPkValue())) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”在票据明细中重复，请删除重复行。",
                        "DiscountApplyBillSaveValidator_3", "tmc-cdm-business", draftBillNo));
                continue;
            }
            // The status checks below run independently, so one draft can draw several messages.
            if (!BillStatusEnum.AUDIT.getValue().equals(draft.getString("billstatus"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”未审核，不能申请%2$s。",
                        "DiscountApplyBillSaveValidator_4", "tmc-cdm-business", draftBillNo, applyName));
            }
            String draftBillStatus = draft.getString("draftbillstatus");
            if (!DraftBillStatusEnum.REGISTERED.getValue().equals(draftBillStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%1$s”的票据状态为“%2$s”，只有已登记的票据可以申请%3$s。",
                        "DiscountApplyBillSaveValidator_5", "tmc-cdm-business", draftBillNo,
                        DraftBillStatusEnum.getName(draftBillStatus), applyName));
            }
            // Compared by id against the application's company, which is read once before the
            // loop.
            if (draft.getLong("company.id") != companyId) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”的资金组织与申请单的资金组织不一致。",
                        "DiscountApplyBillSaveValidator_6", "tmc-cdm-business", draftBillNo));
            }
        }
    }
}
