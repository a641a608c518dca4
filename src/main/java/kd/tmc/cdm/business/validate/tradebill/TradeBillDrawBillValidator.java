/*
 * Checks that a trade bill is audited and that TradeBillDrawBillService has a conversion rule for
 * its trade type. It then takes a DataMutex lock on each selected draft whose entry did not fail.
 * Locking is all-or-nothing per bill: if one draft is held elsewhere, the locks already taken for
 * this bill are released and an error is added. Ids locked for bills that pass are appended to the
 * list passed in by the caller.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.mutex.DataMutex;
import kd.tmc.cdm.business.opservice.tradebill.TradeBillDrawBillService;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 开立校验：交易单已审核、交易类型可开立收付款单，并锁定其票据（锁定成功的票据记入共享列表，由开立服务释放）
 */
public class TradeBillDrawBillValidator extends AbstractTmcBizOppValidator {

    /**
     * Supplied by whoever builds the validator and filled across every bill validated; it is never
     * cleared here, so it accumulates ids from all passing bills.
     */
    private final List<String> successLockDraftIdList;

    public TradeBillDrawBillValidator(List<String> successLockDraftIdList) {
        this.successLockDraftIdList = successLockDraftIdList;
    }

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject tradeBill = dataEntity.getDataEntity();
        String billNo = tradeBill.getString("billno");
        if (!BillStatusEnum.AUDIT.getValue().equals(tradeBill.getString("billstatus"))) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”未审核，不能开立收付款单。",
                    "TradeBillDrawBillValidator_0", "tmc-cdm-business", billNo));
            return;
        }
        String tradeType = tradeBill.getString("tradetype");
        if (TradeBillDrawBillService.getConvertRule(tradeType) == null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”的交易类型“%s”不能开立收付款单。",
                    "TradeBillDrawBillValidator_1", "tmc-cdm-business", billNo,
                    DraftTradeTypeEnum.getName(tradeType)));
            return;
        }
        // 锁定交易成功（未失败）的票据，任一票据被其他开立占用时释放本单已锁定的票据
        String owner = String.valueOf(tradeBill.getPkValue());
        List<String> lockedIds = new ArrayList<>(8);
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill == null || DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))) {
                continue;
            }
            String draftId = String.valueOf(draftBill.getPkValue());
            if (!DataMutex.require(TradeBillDrawBillService.DRAFT_LOCK_ENTITY, draftId, owner)) {
                for (String lockedId : lockedIds) {
                    DataMutex.release(TradeBillDrawBillService.DRAFT_LOCK_ENTITY, lockedId);
                }
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”正被其他开立操作占用，请稍后再试。",
                        "TradeBillDrawBillValidator_2", "tmc-cdm-business", draftBill.getString("draftbillno")));
                return;
            }
            lockedIds.add(draftId);
        }
        // Ids reach the shared list only after every draft of the bill is locked, so a bill that
        // fails midway adds nothing to it.
        successLockDraftIdList.addAll(lockedIds);
    }
}
