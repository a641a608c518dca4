/*
 * Binds the trade bill audit operation to TradeBillAuditService for the business work and to
 * TradeBillSuretyDeductionValidator for validation, both created fresh on each request from the
 * operation base class.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillAuditService;
import kd.tmc.cdm.business.validate.tradebill.TradeBillSuretyDeductionValidator;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * 票据审核操作服务
 */
public class TradeBillAuditOp extends TmcOperationServicePlugIn {

	public ITmcBizOppService getBizOppService() {
		return new TradeBillAuditService();
	}

	@Override
	public AbstractTmcBizOppValidator getBizOppValidator() {
		return new TradeBillSuretyDeductionValidator();
	}
}
