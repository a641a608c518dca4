/*
 * Validates payable drafts in a batch save or submit with three independent checks, each adding
 * its own message. The required fields must be filled, the expiry date may not precede the issue
 * date, and no other payable draft may hold the same draft number and sub-bill range. Messages
 * name the bill by its bill number, or by its draft number when the bill number is empty.
 */
package kd.tmc.cdm.business.validate.payablebill;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 应付票据批量保存/提交校验：必录项已录入，到期日不早于出票日，票据号码（含子票区间）未被其他应付票据登记。
 */
public class PayableBillApBatchSaveOrSubmitOpValidator extends AbstractTmcBizOppValidator {

    /** 必录字段及其名称 */
    private static final Map<String, String> REQUIRED_FIELDS = new LinkedHashMap<>();

    static {
        // Insertion order is kept, so missing field names are listed in this order.
        REQUIRED_FIELDS.put("company", ResManager.loadKDString("资金组织", "PayableBillApBatchSaveOrSubmitOpValidator_3", "tmc-cdm-business"));
        REQUIRED_FIELDS.put("draftbilltype", ResManager.loadKDString("票据类型", "PayableBillApBatchSaveOrSubmitOpValidator_4", "tmc-cdm-business"));
        REQUIRED_FIELDS.put("draftbillno", ResManager.loadKDString("票据号码", "PayableBillApBatchSaveOrSubmitOpValidator_5", "tmc-cdm-business"));
        REQUIRED_FIELDS.put("amount", ResManager.loadKDString("票面金额", "PayableBillApBatchSaveOrSubmitOpValidator_6", "tmc-cdm-business"));
        REQUIRED_FIELDS.put("issuedate", ResManager.loadKDString("出票日期", "PayableBillApBatchSaveOrSubmitOpValidator_7", "tmc-cdm-business"));
        REQUIRED_FIELDS.put("draftbillexpiredate", ResManager.loadKDString("到期日期", "PayableBillApBatchSaveOrSubmitOpValidator_8", "tmc-cdm-business"));
    }

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        DynamicObject bill = dataEntity.getDataEntity();
        String billNo = EmptyUtil.isNoEmpty(bill.getString("billno")) ? bill.getString("billno") : bill.getString("draftbillno");
        List<String> missing = new ArrayList<>();
        for (Map.Entry<String, String> field : REQUIRED_FIELDS.entrySet()) {
            // All missing fields go into one message; for example, a bill lacking company and
            // amount gets a single error listing both names, joined by the Chinese enumeration
            // comma.
            if (EmptyUtil.isEmpty(bill.get(field.getKey()))) {
                missing.add(field.getValue());
            }
        }
        if (!missing.isEmpty()) {
            addErrorMessage(dataEntity, ResManager.loadKDString("应付票据“%1$s”的%2$s不能为空。",
                    "PayableBillApBatchSaveOrSubmitOpValidator_0", "tmc-cdm-business", billNo, String.join("、", missing)));
        }
        Date issueDate = bill.getDate("issuedate");
        Date expireDate = bill.getDate("draftbillexpiredate");
        // Skipped when either date is missing, since that case is already reported above. Equal
        // dates pass because before is strict.
        if (issueDate != null && expireDate != null && expireDate.before(issueDate)) {
            addErrorMessage(dataEntity, ResManager.loadKDString("应付票据“%s”的到期日期不能早于出票日期。",
                    "PayableBillApBatchSaveOrSubmitOpValidator_1", "tmc-cdm-business", billNo));
        }
        String draftBillNo = bill.getString("draftbillno");
        // No lookup runs without a draft number, which the required-field check already reports.
        if (EmptyUtil.isNotEmpty(draftBillNo)) {
            // 同一票据号码（及子票区间）只能登记一次
            QFilter filter = new QFilter("draftbillno", "=", draftBillNo);
            // The sub-bill range must match too, so one draft number can be registered once per
            // distinct sub-bill range.
            filter.and(new QFilter("subbillrange", "=", bill.getString("subbillrange")));
            // Excludes the bill itself, so re-saving an existing draft does not match its own
            // record.
            filter.and(new QFilter("id", "!=", bill.getPkValue()));
            DynamicObject other = QueryServiceHelper.queryOne("cdm_payablebill", "id,billno", new QFilter[]{filter});
            if (other != null) {
                addErrorMessage(dataEntity, ResManager.loadKDString("票据号码“%1$s”已由应付票据“%2$s”登记，不能重复登记。",
                        "PayableBillApBatchSaveOrSubmitOpValidator_2", "tmc-cdm-business", draftBillNo, other.getString("billno")));
            }
        }
    }
}
