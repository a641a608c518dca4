/*
 * Wires the pledge application save operation to PledgeApplyBillSaveValidator for business
 * validation and to PledgeApplySaveService for save processing, and both are created new on each
 * call.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.PledgeApplySaveService;
import kd.tmc.cdm.business.validate.payablebill.PledgeApplyBillSaveValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 质押申请单保存op
 */
public class PledgeApplyBillSaveOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new PledgeApplySaveService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new PledgeApplyBillSaveValidator();
    }
}
