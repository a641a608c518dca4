/*
 * Sets a discount application's amounts, then saves all bills in one call: each entry row's amount
 * is overwritten with its draft's face amount, and the header amount becomes their sum. For
 * example, rows of 3000 and 2000 give 5000. PledgeApplySaveService inherits this unchanged.
 */
package kd.tmc.cdm.business.opservice.payablebill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 贴现申请单保存：每行金额取其票据的票面金额，表头金额为各行之和。
 */
public class DiscountApplySaveService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
        for (DynamicObject bill : dataEntitys) {
            BigDecimal total = BigDecimal.ZERO;
            for (DynamicObject row : bill.getDynamicObjectCollection("entrys")) {
                BigDecimal amount = row.getBigDecimal("draftbill.amount");
                row.set("amount", amount);
                total = total.add(amount);
            }
            bill.set("amount", total);
        }
        SaveServiceHelper.save(dataEntitys);
    }
}
