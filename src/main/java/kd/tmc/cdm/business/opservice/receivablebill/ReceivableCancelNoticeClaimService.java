/*
 * Clears the notice-claim flag on receivable drafts and saves only those that had it set. Each
 * draft without the flag gets an error entry, naming its draft number, in the operation result
 * supplied through setOperationResult.
 */
package kd.tmc.cdm.business.opservice.receivablebill;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

/**
 * 应收票据-取消提示认领服务。
 * 提示认领记在应收票据的标记字段 noticeclaim 上（true 表示票据已提示认领，等待认领）；
 * 取消时清除该标记并保存票据，没有提示认领的票据在共享的操作结果中记一条错误。
 */
public class ReceivableCancelNoticeClaimService implements ITmcBizOppService {

    /**
     * Must be set through setOperationResult before process runs whenever any draft may lack the
     * flag, because the else branch writes to it.
     */
    private OperationResult operationResult;

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) {
        List<DynamicObject> changed = new ArrayList<>();
        for (DynamicObject bill : dataEntitys) {
            if (bill.getBoolean("noticeclaim")) {
                bill.set("noticeclaim", false);
                changed.add(bill);
            } else {
                operationResult.addErrorInfo(new OperateInfo(bill.getPkValue(), ResManager.loadKDString("票据“%s”没有提示认领，不能取消提示认领。",
                        "ReceivableCancelNoticeClaimService_0", "tmc-cdm-business", bill.getString("draftbillno"))));
            }
        }
        // Only changed drafts are saved; when none had the flag, the array is empty.
        SaveServiceHelper.save(changed.toArray(new DynamicObject[0]));
    }
}
