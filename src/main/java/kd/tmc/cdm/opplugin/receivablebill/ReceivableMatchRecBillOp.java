/*
 * Runs the receipt-bill matching operation on receivable bills, checking them with
 * ReceivableMatchRecBillValidator in place of the inherited validator.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import kd.tmc.cdm.business.validate.receivablebill.ReceivableMatchRecBillValidator;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description 应收票据-匹配收款单操作服务插件
 */
public class ReceivableMatchRecBillOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return new ReceivableMatchRecBillValidator();
    }
}
