/*
 * Submit plug-in for electronic acceptance bills: each call builds a new
 * TradeBillSubmitEleService, and four validators are supplied with no main validator overridden.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillSubmitEleService;
import kd.tmc.cdm.business.validate.basedata.ElcWorkTimeBeValidator;
import kd.tmc.cdm.business.validate.basedata.TestConnectValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBilSubmitEleValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBillChangeValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 提交（电子承兑汇票）
 */
public class TradeBillSubmitEleOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService(){
        return new TradeBillSubmitEleService();
    }

    @Override
    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        // Listed in array order. The connection-test and working-time validators come from the
        // basedata package; the other two are tradebill validators.
        return new AbstractTmcBizOppValidator[] {
                new TradeBillChangeValidator(),
                new TradeBilSubmitEleValidator(),
                new TestConnectValidator(),
                new ElcWorkTimeBeValidator()
        };
    }
}
