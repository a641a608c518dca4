/*
 * Submits electronic trade bills. For each entry it sends the trade-type instruction with the
 * draft number to the e-draft bank, marks the entry as processing and fills its amount the way
 * TradeBillSaveService does. The header then gets the summed amount and submitted status, and all
 * bills are saved in one call after the loop. TradeBillSyncEbStatusService later polls the entries
 * left processing.
 */
package kd.tmc.cdm.business.opservice.tradebill;

import edraftbank.EDraftBank;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.business.validate.basedata.TestConnectValidator;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 交易单提交（电子票据）：每张票据的交易指令发送到银行电子票据平台，交易状态为处理中，交易单为已提交；
 * 金额与纸票提交相同（分录交易金额为空时取票据金额，表头金额为其和）
 */
public class TradeBillSubmitEleService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
        for (DynamicObject tradeBill : dataEntitys) {
            String tradeType = tradeBill.getString("tradetype");
            // 与银行连接测试使用同一账号
            String accountNumber = TestConnectValidator.getAccountNumber(tradeBill);
            for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
                DynamicObject draftBill = entry.getDynamicObject("draftbill");
                // The trade type value itself is the instruction name sent to the bank.
                EDraftBank.send(tradeType, draftBill.getString("draftbillno"), accountNumber);
                entry.set("transtatus", DraftTranStatusEnum.PROCESSING.getValue());
                entry.set("billamt", TradeBillSaveService.getEntryAmount(entry));
            }
            tradeBill.set("amount", TradeBillSaveService.getTradeAmount(tradeBill));
            tradeBill.set("billstatus", BillStatusEnum.SUBMIT.getValue());
        }
        SaveServiceHelper.save(dataEntitys);
    }
}
