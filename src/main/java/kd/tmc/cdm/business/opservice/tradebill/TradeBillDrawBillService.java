package kd.tmc.cdm.business.opservice.tradebill;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

public class TradeBillDrawBillService implements ITmcBizOppService {

    private final List<String> successLockDraftIdList;

    public TradeBillDrawBillService(List<String> successLockDraftIdList) {
        this.successLockDraftIdList = successLockDraftIdList;
    }

    @Override
    public void process(DynamicObject[] dataEntitys) {
    }
}
