/*
 * Replacement of the shared framework's guarantee-use validator: on submit, every guarantee
 * contract in the payable draft's entry_gcontract must be audited (billstatus C) and list the
 * draft's drawer (drawercompany, else drawerorg, as the payable import takes it; a draft with
 * neither passes that part) among its guaranteed organisations.
 */
package kd.tmc.fbp.business.validate.guaranteeuse;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

public class GuaranteeUseSaveOrSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        if (!"submit".equals(getOperateKey())) {
            return;
        }
        DynamicObject bill = dataEntity.getDataEntity();
        long drawerId = bill.getLong("drawercompany.id");
        if (drawerId == 0) {
            drawerId = bill.getLong("drawerorg.id");
        }
        for (DynamicObject row : bill.getDynamicObjectCollection("entry_gcontract")) {
            DynamicObject contract = row.getDynamicObject("gcontract");
            if (contract == null) {
                continue;
            }
            if (!"C".equals(contract.getString("billstatus"))) {
                addErrorMessage(dataEntity, String.format("担保合同“%s”未审核，不能提交。", contract.getString("billno")));
                continue;
            }
            boolean guaranteed = drawerId == 0;
            for (DynamicObject org : contract.getDynamicObjectCollection("entry_guaranteedorg")) {
                guaranteed |= org.getLong("b_guaranteedorg") == drawerId;
            }
            if (!guaranteed) {
                addErrorMessage(dataEntity, String.format("担保合同“%s”的被担保人不包含出票人，不能提交。", contract.getString("billno")));
            }
        }
    }
}
