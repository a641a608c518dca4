/*
 * Runs the manual receipt-bill generation operation on receivable bills, checking them with
 * ReceivableHandGenRecBillValidator in place of the inherited validator.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.tmc.cdm.business.validate.receivablebill.ReceivableHandGenRecBillValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description 应收票据-手动生单操作服务插件
 */
public class ReceivableHandGenRecBillOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReceivableHandGenRecBillValidator();
    }

}
