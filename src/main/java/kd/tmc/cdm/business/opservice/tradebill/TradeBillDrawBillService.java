/*
 * Pushes each trade bill to a receipt or payment bill through the conversion rule chosen by
 * getConvertRule and saves the generated bills, one trade bill at a time. Afterwards, whatever
 * happens, the draft locks whose ids the caller passed in are released and the list is emptied.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.mutex.DataMutex;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 开立：交易单下推收款单（贴现、托收、付息）或付款单（兑付、赎回）并保存，最后释放校验器锁定的票据
 */
public class TradeBillDrawBillService implements ITmcBizOppService {

    /** 票据锁的实体 */
    public static final String DRAFT_LOCK_ENTITY = "cdm_draftbillf7";

    /**
     * Holds the caller's list itself rather than a copy, so the clear in process empties the
     * caller's list too.
     */
    private final List<String> successLockDraftIdList;

    public TradeBillDrawBillService(List<String> successLockDraftIdList) {
        this.successLockDraftIdList = successLockDraftIdList;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) {
        try {
            for (DynamicObject tradeBill : dataEntitys) {
                String rule = getConvertRule(tradeBill.getString("tradetype"));
                DynamicObject[] targets = ConvertServiceHelper.push(rule, new Object[]{tradeBill.getPkValue()}, OperateOption.create());
                SaveServiceHelper.save(targets);
            }
        } finally {
            // Runs in finally so the locks are freed even when a push or save throws. Clearing
            // afterwards keeps a second run from releasing the same ids again.
            for (String draftId : successLockDraftIdList) {
                DataMutex.release(DRAFT_LOCK_ENTITY, draftId);
            }
            successLockDraftIdList.clear();
        }
    }

    /** 交易类型对应的转换规则；不能开立收付款单的交易类型为 null。 */
    public static String getConvertRule(String tradeType) {
        // Discount, collection and interest payment produce a receipt bill; payoff and redeem
        // produce a payment bill.
        if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) || DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)
                || DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
            return "cdm_drafttradebill_cas_recbill";
        }
        if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType) || DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
            return "cdm_drafttradebill_cas_paybill";
        }
        return null;
    }
}
