/*
 * Completes the trades of audited trade bills: every entry whose transaction status is not failing
 * goes to completeTrade, which moves the referenced draft to the status its trade type leads to
 * and marks the entry successful. Each draft is reloaded and saved on its own inside
 * completeTrade, while the trade bills, carrying the new entry statuses, are saved together after
 * the loop. TradeBillSyncEbStatusService calls completeTrade for entries the bank reports as
 * successful.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 交易单审核：每条未失败的票据完成交易，票据状态按交易类型变更，交易状态为成功
 */
public class TradeBillAuditService implements ITmcBizOppService {

    /** 交易完成后票据的状态（交易类型 -> 票据状态）；付息等不在表中的交易不改变票据状态。 */
    private static final Map<String, String> DRAFT_STATUS_AFTER_TRADE = new HashMap<>(16);

    static {
        // Releasing a pledge, retrieving, refunding and redeeming all put the draft back to
        // registered. A trade type absent from this map, such as paying interest, leaves the draft
        // status unchanged.
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.ENDORSE.getValue(), DraftBillStatusEnum.ENDORSED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.DISCOUNT.getValue(), DraftBillStatusEnum.DISCOUNTED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.COLLECT.getValue(), DraftBillStatusEnum.COLLOCATED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.PLEDGE.getValue(), DraftBillStatusEnum.PLEDGED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.PAYOFF.getValue(), DraftBillStatusEnum.PAYOFFED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.RLSPLEDGE.getValue(), DraftBillStatusEnum.REGISTERED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.RETRIEVE.getValue(), DraftBillStatusEnum.REGISTERED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.REFUND.getValue(), DraftBillStatusEnum.REGISTERED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.TRUSTEESHIP.getValue(), DraftBillStatusEnum.TRUSTEESHIPED.getValue());
        DRAFT_STATUS_AFTER_TRADE.put(DraftTradeTypeEnum.REDEEM.getValue(), DraftBillStatusEnum.REGISTERED.getValue());
    }

    @Override
    public void process(DynamicObject[] dataEntitys) {
        for (DynamicObject tradeBill : dataEntitys) {
            String tradeType = tradeBill.getString("tradetype");
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                // Failing entries are skipped, so a failed transaction is neither completed nor
                // switched to success.
                if (!DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))) {
                    completeTrade(tradeType, entry);
                }
            }
        }
        SaveServiceHelper.save(dataEntitys);
    }

    /**
     * 交易完成：票据（重新加载后保存）变为交易类型对应的状态，交易单分录的交易状态为成功。
     * 审核与同步电子票据状态共用。
     */
    public static void completeTrade(String tradeType, DynamicObject entry) {
        String draftStatus = DRAFT_STATUS_AFTER_TRADE.get(tradeType);
        DynamicObject draftBill = entry.getDynamicObject("draftbill");
        if (draftStatus != null && draftBill != null) {
            // The draft is reloaded by primary key from cdm_draftbillf7, rather than changed
            // through the entry's reference, and saved at once; for example, a discount trade sets
            // it to discounted.
            DynamicObject draft = BusinessDataServiceHelper.loadSingle(draftBill.getPkValue(), "cdm_draftbillf7");
            draft.set("draftbillstatus", draftStatus);
            SaveServiceHelper.save(new DynamicObject[]{draft});
        }
        // Set even when no status mapping or no draft exists, so such entries still count as
        // successful.
        entry.set("transtatus", DraftTranStatusEnum.SUCCESS.getValue());
    }
}
