/*
 * Wires the draw (开立) operation to its service and validators. One draft id list is created per
 * plug-in instance, and the same list object is handed to both TradeBillDrawBillService and
 * TradeBillDrawBillValidator, so both work on shared state. The change and surety-deduction
 * validators are supplied as extra validators.
 */
package kd.tmc.cdm.opplugin.tradebill;

import java.util.ArrayList;
import java.util.List;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillService;
import kd.tmc.cdm.business.validate.tradebill.TradeBillChangeValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBillDrawBillValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBillSuretyDeductionValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 开立
 */
public class TradeBillDrawBillOp extends TmcOperationServicePlugIn {

    /**
     * Mutable and shared by reference: if either factory method created its own list, the
     * validator and the service would stop seeing the same ids.
     */
    private List<String> successLockDraftIdList = new ArrayList<>(8);

    @Override
    public ITmcBizOppService getBizOppService(){
        return new TradeBillDrawBillService(successLockDraftIdList);
    }

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new TradeBillDrawBillValidator(successLockDraftIdList);

    }

    @Override
    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        return new AbstractTmcBizOppValidator[] {
                new TradeBillChangeValidator(),
                new TradeBillSuretyDeductionValidator()
        };
    }
}
