/*
 * Polls the e-draft bank for trade-bill entries still processing. A success answer completes the
 * trade through TradeBillAuditService.completeTrade, a failed answer marks the entry failing, and
 * any other answer leaves it processing. A bill becomes audited once no entry is left processing,
 * and all bills are saved together.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import edraftbank.EDraftBank;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 同步电子票据交易状态：向银行查询处理中的票据，成功则完成交易，失败则交易状态为失败；
 * 没有处理中的票据时交易单为已审核
 */
public class TradeBillSyncEbStatusService implements ITmcBizOppService {

    /** 银行答复：交易成功 / 失败，其余为处理中 */
    private static final String BANK_SUCCESS = "success";
    private static final String BANK_FAILED = "failed";

    @Override
    public void process(DynamicObject[] dataEntitys) {
        for (DynamicObject tradeBill : dataEntitys) {
            String tradeType = tradeBill.getString("tradetype");
            boolean processing = false;
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                // Entries that are already successful or failing are not queried again.
                if (!DraftTranStatusEnum.PROCESSING.getValue().equals(entry.getString("transtatus"))) {
                    continue;
                }
                String status = EDraftBank.queryStatus(entry.getString("draftbill.draftbillno"));
                if (BANK_SUCCESS.equals(status)) {
                    TradeBillAuditService.completeTrade(tradeType, entry);
                } else if (BANK_FAILED.equals(status)) {
                    entry.set("transtatus", DraftTranStatusEnum.FAILING.getValue());
                } else {
                    processing = true;
                }
            }
            // Also reached when every entry failed or none was processing. For example, one
            // success and one unsettled answer keep the bill's status; a later run turns the bill
            // audited once the second answer is success or failed.
            if (!processing) {
                tradeBill.set("billstatus", BillStatusEnum.AUDIT.getValue());
            }
        }
        SaveServiceHelper.save(dataEntitys);
    }
}
