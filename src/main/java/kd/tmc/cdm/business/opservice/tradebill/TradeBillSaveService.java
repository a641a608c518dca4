package kd.tmc.cdm.business.opservice.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.tmc.fbp.business.opservice.ITmcBizOppService;

public class TradeBillSaveService implements ITmcBizOppService {

    @Override
    public void process(DynamicObject[] dataEntitys) {
    }
}
