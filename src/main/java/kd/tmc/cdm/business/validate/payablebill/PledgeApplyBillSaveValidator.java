/*
 * Applies the discount application save checks to pledge applications, changing only the
 * application name shown in the messages.
 */
package kd.tmc.cdm.business.validate.payablebill;

import kd.bos.dataentity.resource.ResManager;

/**
 * 质押申请单保存校验：规则与贴现申请单相同（须有票据分录；每张票据已审核、已登记、属于申请单的资金组织，且不重复）。
 */
public class PledgeApplyBillSaveValidator extends DiscountApplyBillSaveValidator {

    @Override
    protected String getApplyName() {
        return ResManager.loadKDString("质押", "PledgeApplyBillSaveValidator_0", "tmc-cdm-business");
    }
}
