/*
 * Wires the confirm-invalidate operation to PayableBillDeleteselfValidator as its only business
 * validator; no operation service is supplied here.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.validate.payablebill.PayableBillDeleteselfValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 确认作废op
 */
public class ConfirmInvalidOp extends TmcOperationServicePlugIn {


    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new PayableBillDeleteselfValidator();
    }
}
