/*
 * Plugs the operation that syncs electronic trade bill status into the base operation plugin by
 * returning a business service and a validator array from its two overrides.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillSyncEbStatusService;
import kd.tmc.cdm.business.validate.basedata.ElcWorkTimeBeValidator;
import kd.tmc.cdm.business.validate.tradebill.TradeBillSyncEbStatusValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 同步电子商票状态插件
 *
 */
public class TradeBillSyncEbStatusOp extends TmcOperationServicePlugIn {
    @Override
    public ITmcBizOppService getBizOppService() {
        // Builds a new service instance on every call.
        return new TradeBillSyncEbStatusService();
    }

    @Override
    public AbstractTmcBizOppValidator[] getBizOppValidators() {
        // Builds a new array on every call, with TradeBillSyncEbStatusValidator first and
        // ElcWorkTimeBeValidator second.
        return new AbstractTmcBizOppValidator[]{new TradeBillSyncEbStatusValidator(),new ElcWorkTimeBeValidator()};
    }
}
