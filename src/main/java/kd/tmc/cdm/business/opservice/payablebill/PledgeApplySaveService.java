package kd.tmc.cdm.business.opservice.payablebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

public class PledgeApplySaveService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
    }
}
