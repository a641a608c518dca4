/*
 * Generates deposit payment bills for payoff trade bills. Every bill must be audited, a payoff,
 * flagged with a deposit and carry a positive deposit amount; otherwise a business exception stops
 * the whole batch. The ids are then pushed together in one conversion through the payment-bill
 * rule, with the option variable deposit set to "true", and the generated bills are saved.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 保证金扣款：已审核且有保证金的兑付交易单下推保证金付款单（变量 deposit=true）并保存
 */
public class TradeBillDrawSuretyBillService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
        Object[] ids = new Object[dataEntitys.length];
        for (int i = 0; i < dataEntitys.length; i++) {
            DynamicObject tradeBill = dataEntitys[i];
            boolean isDepositPayOff = BillStatusEnum.AUDIT.getValue().equals(tradeBill.getString("billstatus"))
                    && DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeBill.getString("tradetype"))
                    && tradeBill.getBoolean("deposit") && tradeBill.getBigDecimal("depositamount").signum() > 0;
            // The check throws on the first bad bill, before any push, so nothing is pushed unless
            // every bill passes.
            if (!isDepositPayOff) {
                throw new KDBizException(ResManager.loadKDString("交易单“%s”不是已审核且有保证金的兑付交易，不能生成保证金付款单。",
                        "TradeBillDrawSuretyBillService_0", "tmc-cdm-business", tradeBill.getString("billno")));
            }
            ids[i] = tradeBill.getPkValue();
        }
        OperateOption option = OperateOption.create();
        option.setVariableValue("deposit", "true");
        SaveServiceHelper.save(ConvertServiceHelper.push("cdm_drafttradebill_cas_paybill", ids, option));
    }
}
