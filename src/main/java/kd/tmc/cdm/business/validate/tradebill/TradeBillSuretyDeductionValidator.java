/*
 * Runs only when the deposit flag or the deposit-deduction flag is set. It then requires a deposit
 * account and checks that deposit plus deduction does not exceed the amount from
 * TradeBillSaveService.getTradeAmount. The account check does not return early, so both errors can
 * be added for one bill.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cdm.business.opservice.tradebill.TradeBillSaveService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 保证金扣款校验：勾选保证金或保证金扣款时，须有保证金账户，且保证金金额与扣款金额之和不超过交易金额
 */
public class TradeBillSuretyDeductionValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject tradeBill = dataEntity.getDataEntity();
        // Either flag alone is enough to trigger both checks.
        if (!tradeBill.getBoolean("depositdeduct") && !tradeBill.getBoolean("deposit")) {
            return;
        }
        String billNo = tradeBill.getString("billno");
        if (tradeBill.getDynamicObject("depositaccount") == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”已勾选保证金，请填写保证金账户。",
                    "TradeBillSuretyDeductionValidator_0", "tmc-cdm-business", billNo));
        }
        BigDecimal depositAmount = tradeBill.getBigDecimal("depositamount");
        BigDecimal deductAmount = tradeBill.getBigDecimal("deductamount");
        // 交易金额为各分录交易金额之和（提交时由此写入表头金额）
        BigDecimal amount = TradeBillSaveService.getTradeAmount(tradeBill);
        // Equality is allowed: deposit 200 plus deduction 50 passes against a trade amount of 250
        // and fails against 240.
        if (depositAmount.add(deductAmount).compareTo(amount) > 0) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”保证金金额%s与扣款金额%s之和超过交易金额%s。",
                    "TradeBillSuretyDeductionValidator_1", "tmc-cdm-business", billNo,
                    depositAmount.toPlainString(), deductAmount.toPlainString(), amount.toPlainString()));
        }
    }
}
