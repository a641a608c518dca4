/*
 * Checks a trade bill before submission: it must have entries, each row must name a draft, and the
 * header must carry the party or bank that its trade type needs. Row errors are reported one per
 * row. At most one missing header field is reported, chosen by the first branch of the trade-type
 * chain that matches.
 */
package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 交易单提交校验：有票据明细，每行选了票据，并填写交易类型所需的字段
 */
public class TradeBillSubmitValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject tradeBill = dataEntity.getDataEntity();
        String billNo = tradeBill.getString("billno");
        DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
        // Without entries nothing else is checked, not even the trade type.
        if (entrys.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”没有票据明细，不能提交。",
                    "TradeBillSubmitValidator_0", "tmc-cdm-business", billNo));
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {
            if (entrys.get(i).getDynamicObject("draftbill") == null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”第%s行未选择票据，不能提交。",
                        "TradeBillSubmitValidator_1", "tmc-cdm-business", billNo, i + 1));
            }
        }
        String tradeType = tradeBill.getString("tradetype");
        // Only one label is ever chosen. For example, an endorse bill with no endorsee gets the
        // endorsee label, and trade types outside this chain, such as collect, need no extra
        // field.
        String missing = null;
        if (EmptyUtil.isEmpty(tradeType)) {
            missing = ResManager.loadKDString("交易类型", "TradeBillSubmitValidator_2", "tmc-cdm-business");
        } else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) && !hasPayee(tradeBill)) {
            missing = ResManager.loadKDString("被背书人", "TradeBillSubmitValidator_3", "tmc-cdm-business");
        } else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType) && !hasPayee(tradeBill)) {
            missing = ResManager.loadKDString("收款人", "TradeBillSubmitValidator_4", "tmc-cdm-business");
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType) && tradeBill.getDynamicObject("pledgeebase") == null) {
            missing = ResManager.loadKDString("质权人", "TradeBillSubmitValidator_5", "tmc-cdm-business");
        } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && tradeBill.getDynamicObject("bank") == null) {
            missing = ResManager.loadKDString("贴现银行", "TradeBillSubmitValidator_6", "tmc-cdm-business");
        }
        if (missing != null) {
            addErrorMessage(dataEntity, ResManager.loadKDString("交易单“%s”未填写%s，不能提交。",
                    "TradeBillSubmitValidator_7", "tmc-cdm-business", billNo, missing));
        }
    }

    /** 被背书人（收款人）：类型为“其他”时为文本，否则为基础资料。 */
    private static boolean hasPayee(DynamicObject tradeBill) {
        // A payee type of "other" is satisfied by non-empty free text. Any other type, including a
        // blank one, requires the base-data record.
        if ("other".equals(tradeBill.getString("payeetypetext"))) {
            return EmptyUtil.isNoEmpty(tradeBill.getString("beendorsortext"));
        }
        return tradeBill.getDynamicObject("beendorsor") != null;
    }
}
