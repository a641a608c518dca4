/*
 * Replacement of the shared framework's operation validator: validates each record of the
 * operation, and a record that gets an error message leaves the operation.
 */
package kd.tmc.fbp.business.validate;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

public abstract class AbstractTmcBizOppValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity dataEntity : getDataEntities()) {
            validateBill(dataEntity);
        }
    }

    protected abstract void validateBill(ExtendedDataEntity dataEntity);
}
