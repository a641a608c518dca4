/*
 * Submit plug-in that returns TradeBillSaveService as its service, with TradeBillSubmitValidator
 * as the main validator and the change and surety-deduction validators as extra ones.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillSaveService;
import kd.tmc.cdm.business.validate.tradebill.TradeBillChangeValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBillSubmitValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBillSuretyDeductionValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 提交
 */
public class TradeBillSubmitOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService(){
        // A new service instance is returned on each call, so no service state carries over
        // between calls.
        return new TradeBillSaveService();
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TradeBillSubmitValidator();
    }

    @Override
    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        return new AbstractTmcBizOppValidator[] {
                new TradeBillChangeValidator(),
                new TradeBillSuretyDeductionValidator()
        };
    }
}
