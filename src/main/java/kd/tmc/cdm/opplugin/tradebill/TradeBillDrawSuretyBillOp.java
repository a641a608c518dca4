/*
 * Submit plug-in for surety deductions; it supplies only a fresh TradeBillDrawSuretyBillService
 * per call and declares no validators of its own.
 */
package kd.tmc.cdm.opplugin.tradebill;

import kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawSuretyBillService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @Description 保证金扣款提交操作插件
 */
public class TradeBillDrawSuretyBillOp extends TmcOperationServicePlugIn {

    @Override
    public ITmcBizOppService getBizOppService(){
        return new TradeBillDrawSuretyBillService();
    }
}
