/*
 * Wires the operation that submits payable bills to the electronic draft platform.
 * PayableBillSubmitEleService does the work, and PayableBillSubmitEleValidator,
 * TestConnectValidator and ElcWorkTimeBeValidator are its validators.
 */
package kd.tmc.cdm.opplugin.payablebill;

import kd.tmc.cdm.business.opservice.payablebill.PayableBillSubmitEleService;
import kd.tmc.cdm.business.validate.basedata.ElcWorkTimeBeValidator;
import kd.tmc.cdm.business.validate.basedata.TestConnectValidator;
import kd.tmc.cdm.business.validate.payablebill.PayableBillSubmitEleValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 应付票据提交电票平台op
 */
public class PayableBillSubmitEleOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService() {
        return new PayableBillSubmitEleService();
    }

    @Override
    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        // A new array of new validator instances is built on every call, always in this order.
        return new AbstractTmcBizOppValidator[]{new PayableBillSubmitEleValidator(), new TestConnectValidator(), new ElcWorkTimeBeValidator()};
    }

}
