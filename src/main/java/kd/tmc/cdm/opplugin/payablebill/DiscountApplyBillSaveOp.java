/*
 * Wires the discount application save operation. DiscountApplyBillSaveValidator supplies the
 * business validation and DiscountApplySaveService the save processing, and each is created fresh
 * on every call.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.DiscountApplySaveService;
import kd.tmc.cdm.business.validate.payablebill.DiscountApplyBillSaveValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 贴现申请单保存op
 */
public class DiscountApplyBillSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new DiscountApplySaveService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new DiscountApplyBillSaveValidator();
    }
}
