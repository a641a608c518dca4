/*
 * Runs the cancel-notice-claim operation on receivable bills through a service that shares this
 * plugin's operation result. After the transaction, it removes every bill with recorded errors
 * from the success list.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.OperateInfo;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.tmc.cdm.business.opservice.receivablebill.ReceivableCancelNoticeClaimService;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.opplugin.TmcOperationServicePlugIn;

/**
 * @description 应收票据-取消提示认领操作服务插件
 */
public class ReceivableCancelNoticeClaimOp extends TmcOperationServicePlugIn {

    @Override
    public AbstractTmcBizOppValidator getBizOppValidator() {
        return super.getBizOppValidator();
    }

    public ITmcBizOppService getBizOppService() {
        ReceivableCancelNoticeClaimService cancelNoticeClaimService = new ReceivableCancelNoticeClaimService();
        // The service writes its errors into this same result, and the cleanup after the
        // transaction reads them from there.
        cancelNoticeClaimService.setOperationResult(this.operationResult);
        return cancelNoticeClaimService;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // 从成功列表中移除出错的单据
        super.afterExecuteOperationTransaction(e);
        // Error primary keys are collected into a set, and any success id found in it is removed.
        // Without this step, a bill the service reported as failed would also be listed as
        // succeeded.
        Set<Object> errorIds = operationResult.getAllErrorInfo().stream().map(OperateInfo::getPkValue).collect(Collectors.toSet());
        operationResult.getSuccessPkIds().removeIf(errorIds::contains);
    }
}
