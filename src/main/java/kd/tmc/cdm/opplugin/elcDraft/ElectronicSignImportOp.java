/*
 * Validates and completes imported electronic draft sign-receipt rows for the
 * cdm_electronic_sign_deal entity. Each raw row first goes through beforeImportOp, which runs
 * fillDefaultDataAndCheck to check for duplicates, bad sub-ticket ranges, amount mismatches,
 * missing or reversed dates, a disabled organization and an unusable holding account. After the
 * batch, afterImportOp reloads by id only the rows flagged successful, fills fixed defaults such
 * as source, status, receive/pay type, initial range and initial amount, and saves them all in one
 * call. The default import key is id.
 */
package kd.tmc.cdm.opplugin.elcDraft;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.tmc.cdm.common.enums.DraftBillOpStatusEnum;
import kd.tmc.cdm.common.enums.EleDraftExistCatEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.helper.ReturnNoteSetHelper;
import kd.tmc.fbp.common.helper.TmcAccountHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;
import kd.tmc.fbp.opplugin.sysimport.AbstractTmcBatchImportPlugin;

/**
 * <p>电票签收单引入导入插件
 */
public class ElectronicSignImportOp extends AbstractTmcBatchImportPlugin {

    private static final Log LOGGER = LogFactory.getLog(ElectronicSignImportOp.class);
    /**
     * Face value of one sub-ticket unit; a split range covering N units must carry exactly N times
     * this amount.
     */
    private static final BigDecimal STANDARAMOUNT = new BigDecimal("0.01");
    private static final String CDM_ELECTRONIC_SIGN_DEAL = "cdm_electronic_sign_deal";

    @Override
    protected void beforeImportOp(Map<String, Object> rowdata, Map<String, Object> option) {
        fillDefaultDataAndCheck(rowdata);
    }

    @Override
    protected void afterImportOp(List<Map<String, Object>> datas) {
        // A null or empty batch has nothing to load or save.
        if (datas == null || datas.size() <= 0) {
            return;
        }
        // 需要逻辑就是根据导入的数据赋默认值
        DynamicObject[] electronicSignBills = TmcDataServiceHelper.load(datas.stream().filter(elem -> (Boolean) elem.get("success"))
                .map(elem -> elem.get("id")).toArray(), EntityMetadataCache.getDataEntityType(CDM_ELECTRONIC_SIGN_DEAL));
        // Only rows whose success flag is true were loaded above by their id, so rows not flagged
        // successful get none of these defaults.
        for (DynamicObject electronicSignBill : electronicSignBills) {
            // Failures are logged per bill so the rest of the batch still gets its defaults; a
            // bill that throws midway keeps the fields already set and is still saved below.
            try {
                // 核心数据导入数据来源都为导入
                electronicSignBill.set("datasource", "import");
                // 数据反馈状态默认值为“同步成功”
                electronicSignBill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
                // 生成数据是否为退票款对接
                boolean isReturnNote = ReturnNoteSetHelper.isReturnNote(electronicSignBill.getDynamicObject("company"), electronicSignBill);
                electronicSignBill.set("returnnotetag", isReturnNote);
                // 默认值收付类型为收票数据同步
                electronicSignBill.set("rptype", ReceivePayTypeEnum.RECEIVEBILL.getValue());
                // 反馈状态赋值为同步成功
                if (StringUtils.isEmpty(electronicSignBill.getString("opstatus")))
                    electronicSignBill.set("opstatus", DraftBillOpStatusEnum.SYNC_SUCCESS.getValue());
                // 默认为：回复
                String queryDraftType = electronicSignBill.getString("querydrafttype");
                // Keeps an imported query type and falls back to reply only when it is blank.
                electronicSignBill.set("querydrafttype", StringUtils.isEmpty(queryDraftType) ? EleDraftExistCatEnum.REPLY.getValue() : queryDraftType);
    
                // 赋值导入的签收账号
                electronicSignBill.set("applicantacctext", electronicSignBill.getString("conectno"));
    
                // 将“是否生成收付款单”设置为是
                electronicSignBill.set("isinsertpayorrec", Boolean.TRUE);
    
                // 子票区间
                String subRange = StringUtils.isEmpty(electronicSignBill.getString("subrange")) ? "0" : electronicSignBill.getString("subrange");
                // An empty range becomes "0", the same unsplit marker the duplicate lookup uses.
                electronicSignBill.set("subrange", subRange);
                // initsubrange stores the range as imported, next to the working subrange.
                electronicSignBill.set("initsubrange", subRange);
    
                // Records the imported amount as the initial amount, matching the initial range
                // set above.
                electronicSignBill.set("initamount", electronicSignBill.getBigDecimal("amount"));
    
                // interfacetype is "1" when no circulation status was imported and "0" when
                // cirstatus has any value.
                electronicSignBill.set("interfacetype", StringUtils.isEmpty(electronicSignBill.getString("cirstatus")) ? "1" : "0");
            } catch (Exception e) {
                LOGGER.error(e);
            }
        }
        // All loaded bills are saved together after the loop, including any whose defaulting
        // threw.
        SaveServiceHelper.save(electronicSignBills);
    }

    @Override
    public String getDefaultImportType() {
        // Default import mode, used together with id as the default key field.
        return "overridenew";
    }

    @Override
    public String getDefaultKeyFields() {
        return "id";
    }

    /**
     * 填充默认值和校验目标
     *
     * @param data rowdata
     */
    public void fillDefaultDataAndCheck(Map<String, Object> data) {
        String billNo = (String) data.get("billno");
        String connectNo = (String) data.get("conectno");
        String subRange = (String) data.get("subrange");
        // A range counts as split only when it is non-empty, not "0" and contains a dash, e.g.
        // "1-10000"; anything else is looked up as the whole ticket "0" below.
        boolean isSplit = EmptyUtil.isNoEmpty(subRange) && !"0".equals(subRange) && subRange.contains("-");
        // 以下条件来判断票号是否重复
        QFilter signImpFilter = new QFilter("billno", "=", billNo);
        signImpFilter.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
        signImpFilter.and(new QFilter("querydrafttype", "=", EleDraftExistCatEnum.REPLY.getValue()));
        signImpFilter.and(new QFilter("conectno", "=", connectNo));
        signImpFilter.and(new QFilter("subrange", "=", isSplit ? subRange : "0"));
        DynamicObject[] signBills = BusinessDataServiceHelper.load(CDM_ELECTRONIC_SIGN_DEAL,
                "id,entryentity", new QFilter[]{signImpFilter});
        // Only the first matching stored bill is compared: the row counts as a duplicate when its
        // entry count equals the size of the imported entryentity array, and a missing array
        // counts as zero.
        if (signBills.length > 0) {
            // 子分录数量相等，则为重复
            int localSize = signBills[0].getDynamicObjectCollection("entryentity").size();
            JSONArray entryEntityArray = (JSONArray) data.get("entryentity");
            int importSize = entryEntityArray == null ? 0 : entryEntityArray.size();
            if (importSize == localSize) {
                addErrMessage(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "ElectronicSignImportOp_0",
                        "tmc-cdm-opplugin", billNo));
            }
        }

        BigDecimal amount = new BigDecimal(String.valueOf(data.get("amount")));
        if (isSplit) {
            // Limit -1 keeps trailing empty parts; only the first two parts are read as start and
            // end.
            String[] subRangeArr = subRange.split("-", -1);
            String startRangeStr = subRangeArr[0];
            String endRangeStr = subRangeArr[1];
            long subStartFlag = 0L;
            long subEndFlag = 0L;
            try {
                subStartFlag = Long.parseLong(startRangeStr);
                subEndFlag = Long.parseLong(endRangeStr);
            } catch (NumberFormatException e) {
                // An end that is empty or not a number stays 0, so the range is refused below.
            }
            // Both ends must be non-zero and the end must not come before the start.
            if (0 == subStartFlag || 0 == subEndFlag || subEndFlag < subStartFlag) {
                addErrMessage(ResManager.loadKDString("票据“%s”的子票区间不正确，无法导入。", "ElectronicSignImportOp_1",
                        "tmc-cdm-opplugin", billNo));
            }
            // 计算分票数量
            long subbillquantity = subEndFlag - subStartFlag + 1;
            // 分票金额
            BigDecimal newAmount = BigDecimal.valueOf(subbillquantity).multiply(STANDARAMOUNT);
            // Example: "1-10000" gives 10000 units, and 10000 × 0.01 = 100.00; compareTo ignores
            // scale, so an imported amount of 100 or 100.00 both match.
            if (amount.compareTo(newAmount) != 0) {
                addErrMessage(ResManager.loadKDString("票据“%s”的子票区间与金额不匹配，无法导入。", "ElectronicSignImportOp_2",
                        "tmc-cdm-opplugin", billNo));
            }
        }

        Object issuedateStr = data.get("issueticketdate");
        Object exchangebillexpiredateStr = data.get("exchangebillexpiredate");
        // Both dates are required, and both are parsed with the yyyy-MM-dd pattern.
        if (!EmptyUtil.isEmpty(issuedateStr) && !EmptyUtil.isEmpty(exchangebillexpiredateStr)) {
            Date issuedate = DateUtils.stringToDate(String.valueOf(issuedateStr), "yyyy-MM-dd");
            Date exchangebillexpiredate = DateUtils.stringToDate(String.valueOf(data.get("exchangebillexpiredate")), "yyyy-MM-dd");
            // Equal dates pass, because only an issue date strictly after the expiry date is
            // rejected.
            if (issuedate.after(exchangebillexpiredate)) {
                addErrMessage(ResManager.loadKDString("票据“%s”的票据到期日早于出票日期，无法导入。", "ElectronicSignImportOp_3",
                        "tmc-cdm-opplugin", billNo));
            }
        } else {
            addErrMessage(ResManager.loadKDString("票据“%s” 的汇票到期日或出票日期为空，无法导入。", "ElectronicSignImportOp_6",
                    "tmc-cdm-opplugin", billNo));
        }

        // 判断资金组织是否未启用
        JSONObject company = (JSONObject) data.get("company");
        String number = company.getString("number");
        // The organization must exist under the imported company number and be enabled.
        DynamicObject bos_org = BusinessDataServiceHelper.loadSingleFromCache("bos_org", "id,number,enable",
                new QFilter[]{new QFilter("number", "=", number), new QFilter("enable", "=", "1")});
        if (EmptyUtil.isEmpty(bos_org)) {
            addErrMessage(ResManager.loadKDString("票据“%s”对应的资金组织未启用，无法导入。", "ElectronicSignImportOp_4",
                    "tmc-cdm-opplugin", billNo));
            // Returns early because the account check below needs this organization's id.
            return;
        }
        long orgID = bos_org.getLong("id");
        // 账户需要有对应资金组织的使用权限
        QFilter accountAuthAssignFilter = TmcAccountHelper.getAccountBankFilterByOrg(orgID);
        QFilter bankaccountFilter = new QFilter("bankaccountnumber", "=", connectNo);
        QFilter acctstatusFilter = new QFilter("acctstatus", "!=", "closed");
        DynamicObject bd_accountbank = BusinessDataServiceHelper.loadSingleFromCache("bd_accountbanks",
                "id,acctstatus", new QFilter[]{accountAuthAssignFilter, bankaccountFilter, acctstatusFilter});
        if (EmptyUtil.isEmpty(bd_accountbank)) {
            addErrMessage(ResManager.loadKDString("票据“%s”的资金组织无持票账号的使用权限或账户已销户，无法导入。",
                    "ElectronicSignImportOp_5", "tmc-cdm-opplugin", billNo));
        }
    }
}
