/*
 * Supplies the validators and the service for the batch save or submit operation on payable bills.
 * The validator set depends on the operation key: submit adds GuaranteeUseSaveOrSubmitValidator
 * after PayableBillApBatchSaveOrSubmitOpValidator, while every other key, save included, gets only
 * the latter. PayableBillApBatchSaveOrSubmitService serves both keys.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.PayableBillApBatchSaveOrSubmitService;
import kd.tmc.cdm.business.validate.payablebill.PayableBillApBatchSaveOrSubmitOpValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.business.validate.guaranteeuse.GuaranteeUseSaveOrSubmitValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 应付票据批量保存/提交op
 */
public class PayableBillApBatchSaveOrSubmitOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        String operationKey = (String) this.operateMeta.get("key");
        // The match is exact and case-sensitive, so a missing key falls through to the save
        // branch.
        if ("submit".equals(operationKey)) {
            return new AbstractTmcBizOppValidator[]{new PayableBillApBatchSaveOrSubmitOpValidator()
                    , new GuaranteeUseSaveOrSubmitValidator()};
        } else {
            return new AbstractTmcBizOppValidator[]{new PayableBillApBatchSaveOrSubmitOpValidator()};
        }
    }

    @Override
    public ITmcBizOppService getBizOppService() {
        return new PayableBillApBatchSaveOrSubmitService();
    }
}
