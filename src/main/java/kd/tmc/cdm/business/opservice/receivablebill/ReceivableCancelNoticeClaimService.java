package kd.tmc.cdm.business.opservice.receivablebill;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

public class ReceivableCancelNoticeClaimService implements ITmcBizOppService {

    private OperationResult operationResult;

    public void setOperationResult(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) {
    }
}
