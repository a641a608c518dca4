/*
 * Allows syncing electronic draft status only when at least one entry is processing. A bill whose
 * entries are all success, failing or blank gets an error.
 */
package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 同步电子票据状态校验：交易单有处理中的票据
 */
public class TradeBillSyncEbStatusValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject tradeBill = dataEntity.getDataEntity();
        // anyMatch is false on an empty entry list, so a bill without entries is rejected as well.
        boolean processing = tradeBill.getDynamicObjectCollection("entrys").stream()
                .anyMatch(entry -> DraftTranStatusEnum.PROCESSING.getValue().equals(entry.getString("transtatus")));
        if (!processing) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”没有处理中的票据，无需同步状态。",
                    "TradeBillSyncEbStatusValidator_0", "tmc-cdm-business", tradeBill.getString("billno")));
        }
    }
}
