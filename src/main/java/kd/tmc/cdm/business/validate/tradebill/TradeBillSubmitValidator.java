package kd.tmc.cdm.business.validate.tradebill;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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
        if (entrys.isEmpty()) {
            addErrorMessage(dataEntity, String.format("交易单“%s”没有票据明细，不能提交。", billNo));
            return;
        }
        for (int i = 0; i < entrys.size(); i++) {
            if (entrys.get(i).getDynamicObject("draftbill") == null) {
                addErrorMessage(dataEntity, String.format("交易单“%s”第%s行未选择票据，不能提交。", billNo, i + 1));
            }
        }
        String tradeType = tradeBill.getString("tradetype");
        String missing = null;
        if (EmptyUtil.isEmpty(tradeType)) {
            missing = "交易类型";
        } else if (DraftTradeTypeEnum.ENDORSE.getValue().equals(tradeType) && !hasPayee(tradeBill)) {
            missing = "被背书人";
        } else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType) && !hasPayee(tradeBill)) {
            missing = "收款人";
        } else if (DraftTradeTypeEnum.PLEDGE.getValue().equals(tradeType) && tradeBill.getDynamicObject("pledgeebase") == null) {
            missing = "质权人";
        } else if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && tradeBill.getDynamicObject("bank") == null) {
            missing = "贴现银行";
        }
        if (missing != null) {
            addErrorMessage(dataEntity, String.format("交易单“%s”未填写%s，不能提交。", billNo, missing));
        }
    }

    /** 被背书人（收款人）：类型为“其他”时为文本，否则为基础资料。 */
    private static boolean hasPayee(DynamicObject tradeBill) {
        if ("other".equals(tradeBill.getString("payeetypetext"))) {
            return EmptyUtil.isNoEmpty(tradeBill.getString("beendorsortext"));
        }
        return tradeBill.getDynamicObject("beendorsor") != null;
    }
}
