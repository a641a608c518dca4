/*
 * Rejects submitting a trade bill that has no entries. On a bill with entries, it reports each row
 * that has no draft selected or whose transaction status is already success or processing. Each
 * offending row adds its own message, so one bill can collect several errors.
 */
package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 交易单提交（电子票据）校验：有票据明细，且没有已交易成功或处理中的票据
 */
public class TradeBilSubmitEleValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject tradeBill = dataEntity.getDataEntity();
        String billNo = tradeBill.getString("billno");
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        // An empty entry list stops here, because there are no rows left to check.
        if (entrys.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”没有票据明细，不能提交。",
                    "TradeBilSubmitEleValidator_0", "tmc-cdm-business", billNo));
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {
            DynamicObject entry = entrys.get(i);
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            // A failing or blank status passes both comparisons, so a draft whose earlier trade
            // failed can be submitted again.
            String tranStatus = entry.getString("transtatus");
            if (draftBill == null) {
                // The row number in the message is 1-based: the entry at i = 2 is reported as row
                // 3.
                addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”第%s行未选择票据，不能提交。",
                        "TradeBilSubmitEleValidator_1", "tmc-cdm-business", billNo, i + 1));
            } else if (DraftTranStatusEnum.SUCCESS.getValue().equals(tranStatus)
                    || DraftTranStatusEnum.PROCESSING.getValue().equals(tranStatus)) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”的票据“%s”已交易成功或正在处理中，不能重复提交。",
                        "TradeBilSubmitEleValidator_2", "tmc-cdm-business", billNo, draftBill.getString("draftbillno")));
            }
        }
    }
}
