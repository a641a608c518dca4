package kd.tmc.cdm.business.validate.basedata;

import edraftbank.EDraftBank;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 银行连接测试：单据所用银行账户须能连通电票平台。
 * 应付票据取出票人账户；业务处理单取其票据的出票人账户，没有时取保证金账户，再取银行账号。
 */
public class TestConnectValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        String billNo = EmptyUtil.isNoEmpty(bill.getString("billno")) ? bill.getString("billno") : bill.getString("draftbillno");
        String account = getAccountNumber(bill);
        if (EmptyUtil.isEmpty(account)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("单据“%s”没有银行账户，无法连接电票平台。",
                    "TestConnectValidator_0", "tmc-cdm-business", billNo));
        } else if (!EDraftBank.testConnect(account)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("单据“%1$s”的银行账户“%2$s”连接电票平台失败，请稍后再试。",
                    "TestConnectValidator_1", "tmc-cdm-business", billNo, account));
        }
    }

    /**
     * The bank account number through which the record deals with the e-draft platform: its own
     * drawer account (a draft), else the first drawer account among its entries' drafts (a trade
     * bill), else its deposit account, else its bank account text; null when it has none.
     */
    public static String getAccountNumber(DynamicObject bill) {
        String account = bill.getString("draweraccount.bankaccountnumber");
        if (EmptyUtil.isEmpty(account)) {
            for (DynamicObject row : bill.getDynamicObjectCollection("entrys")) {
                account = row.getString("draftbill.draweraccount.bankaccountnumber");
                if (EmptyUtil.isNoEmpty(account)) {
                    return account;
                }
            }
            account = bill.getString("depositaccount.bankaccountnumber");
        }
        return EmptyUtil.isNoEmpty(account) ? account : bill.getString("bankacct");
    }
}
