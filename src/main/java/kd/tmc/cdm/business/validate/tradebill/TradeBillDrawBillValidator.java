package kd.tmc.cdm.business.validate.tradebill;

import java.util.List;

import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class TradeBillDrawBillValidator extends AbstractTmcBizOppValidator {

    private final List<String> successLockDraftIdList;

    public TradeBillDrawBillValidator(List<String> successLockDraftIdList) {
        this.successLockDraftIdList = successLockDraftIdList;
    }

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
    }
}
