/*
 * Collects the draft ids on a trade bill's entries and queries other cdm_drafttradebill records in
 * submitted status that hold any of them. It adds one message per matching query row. The bill's
 * own id is excluded, so validating an already submitted bill does not match itself.
 */
package kd.tmc.cdm.business.validate.tradebill;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;

/**
 * 交易单票据占用校验：交易单的票据不能在其他已提交未审核的交易单中
 */
public class TradeBillChangeValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject tradeBill = dataEntity.getDataEntity();
        Set<Long> draftIds = new HashSet<>(16);
        for (DynamicObject entry : tradeBill.getDynamicObjectCollection("entrys")) {
            DynamicObject draftBill = entry.getDynamicObject("draftbill");
            if (draftBill != null) {
                draftIds.add(draftBill.getLong("id"));
            }
        }
        // With no drafts selected there is nothing to look up, and the in-filter is never built
        // from an empty set.
        if (draftIds.isEmpty()) {
            return;
        }
        QFilter filter = new QFilter("billstatus", "=", BillStatusEnum.SUBMIT.getValue());
        filter.and(new QFilter("id", "!=", tradeBill.getPkValue()));
        filter.and(new QFilter("entrys.draftbill.id", "in", draftIds));
        for (DynamicObject row : QueryServiceHelper.query("cdm_drafttradebill",
                "billno, entrys.draftbill.id as draftid, entrys.draftbill.draftbillno as draftbillno", new QFilter[]{filter})) {
            // The query returns a row for every entry of a matching bill, including drafts this
            // bill does not hold, so this test keeps only the shared drafts.
            if (draftIds.contains(row.getLong("draftid"))) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据“%s”已在交易单“%s”中提交且未审核，不能重复交易。",
                        "TradeBillChangeValidator_0", "tmc-cdm-business", row.getString("draftbillno"), row.getString("billno")));
            }
        }
    }
}
