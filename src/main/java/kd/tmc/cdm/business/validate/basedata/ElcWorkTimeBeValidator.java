package kd.tmc.cdm.business.validate.basedata;

import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class ElcWorkTimeBeValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
    }
}
