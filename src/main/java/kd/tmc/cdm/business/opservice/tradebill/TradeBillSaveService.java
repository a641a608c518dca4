/*
 * Fills amounts on saved or submitted trade bills and saves them together: a zero entry amount
 * takes its draft's amount, and the header amount is the sum of the entry amounts.
 * TradeBillSubmitEleService reuses both helpers.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 交易单保存（提交）：分录交易金额为空时取票据金额，表头金额为分录交易金额之和
 */
public class TradeBillSaveService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
        for (DynamicObject tradeBill : dataEntitys) {
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                entry.set("billamt", getEntryAmount(entry));
            }
            tradeBill.set("amount", getTradeAmount(tradeBill));
        }
        SaveServiceHelper.save(dataEntitys);
    }

    /** 分录的交易金额：已填则取之，否则为票据金额。 */
    public static BigDecimal getEntryAmount(DynamicObject entry) {
        BigDecimal billAmt = entry.getBigDecimal("billamt");
        DynamicObject draftBill = entry.getDynamicObject("draftbill");
        // A zero amount counts as unfilled. For example, billamt 0 with a draft of 5000 gives
        // 5000, billamt 3000 gives 3000, and with no draft the zero is returned.
        if (billAmt.signum() == 0 && draftBill != null) {
            return draftBill.getBigDecimal("amount");
        }
        return billAmt;
    }

    /** 交易单金额：各分录交易金额之和。 */
    public static BigDecimal getTradeAmount(DynamicObject tradeBill) {
        BigDecimal amount = BigDecimal.ZERO;
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            // Sums through getEntryAmount rather than the stored field, so the total is right even
            // before the entries have been written back.
            amount = amount.add(getEntryAmount(entry));
        }
        return amount;
    }
}
