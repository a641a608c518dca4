/*
 * Checks imported trade bills before save when the import type option is "new", and drops the rows
 * that fail. For each row, checkDraftBillNumber loads the referenced drafts by bill number into a
 * map. checkDraftBillStatus and checkDraftStatus then reuse that map, and checkDraftBillStatus
 * also writes each loaded draft's id back into the row JSON. The first failing check throws; its
 * message is logged against the row's start index, and the row is removed from the list the
 * framework passed in. Counterparty permissions are checked last, only for endorse and pledge.
 */
package kd.tmc.cdm.opplugin.tradebill;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.BillStatusEnum;
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 导入业务处理单
 *
 */
public class TradeBillImportOp extends BatchImportPlugin {

    private static Log LOGGERTOOL = LogFactory.getLog(TradeBillImportOp.class);

    private static final String NEW = "new";
    private static final String OVERRIDE = "override";
    private static final String OVERRIDE_NEW = "overridenew";
    /**
     * Returned as the batch size handed to the import framework.
     */
    private static final int MAX_IMPORT_SIZE = 10000000;
    private static final String IMPORT_TYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";

    /**
     * Trade types whose customer or supplier counterparty needs an organisation permission check
     * in checkOrgAuthCustomerOrSupply.
     */
    private static final Set<String> checkTradeTypes = Stream.of(DraftTradeTypeEnum.ENDORSE.getValue(), DraftTradeTypeEnum.PLEDGE.getValue()).collect(Collectors.toSet());
    /**
     * Trade types that require the draft status registered in checkDraftStatus.
     */
    private static final Set<String> registeredTradeTypes = Stream.of(
            DraftTradeTypeEnum.ENDORSE.getValue(),
            DraftTradeTypeEnum.COLLECT.getValue(),
            DraftTradeTypeEnum.DISCOUNT.getValue(),
            DraftTradeTypeEnum.PLEDGE.getValue(),
            DraftTradeTypeEnum.TRUSTEESHIP.getValue(),
            DraftTradeTypeEnum.PAYOFF.getValue()
    ).collect(Collectors.toSet());

    @Override
    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        // The framework's own beforeSave runs first, so the rows filtered below are the ones it
        // has already processed.
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        Map<String, Object> options = this.ctx.getOption();
        dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

    /**
     * Only the "new" import type is checked; any other type, or an empty list, leaves billdatas
     * untouched. String.valueOf turns a missing option into "null", which does not match.
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        Object importType = options.get(IMPORT_TYPE);
        LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
        if (EmptyUtil.isNoEmpty(billdatas)) {
            if (NEW.equals(String.valueOf(importType))) {
                handleAddData(billdatas, logger);
                LOGGERTOOL.info("handleAddData >>> end...");
            }
        }
    }

    /**
     * 新增数据：数据校验
     *
     * @param billdatas
     * @param logger
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        // The returned list is the same object as billdatas, already filtered in place; dealData
        // ignores the return value.
        return checkParams(billdatas, logger);
    }

    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // An explicit Iterator is used so failing rows can be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            // Reset for each row; only a non-empty message marks the row as failed.
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            // The checks run in this order and stop at the first exception. The map built first is
            // needed by both status checks, so they cannot run before it.
            try {
                // 校验票据
                //1.1承兑汇票分录的“票据编号”为空,校验不通过
                //1.2承兑汇票分录的“票据编号”在票据库不存在,校验不通过
                Map<String, DynamicObject> numberAndDraftDyMap = checkDraftBillNumber(data);
                //2.1单据状态必须为已审核
                //2.2资金组织一致性校验（导入文件与票据库）
                //2.3单据编号必须与票据库的一致
                checkDraftBillStatus(data, numberAndDraftDyMap);

                //校验票据具体业务处理单状态
                checkDraftStatus(data, numberAndDraftDyMap);

                //客户或供应商组织权限校验
                checkOrgAuthCustomerOrSupply(data);
            } catch (Exception exc) {
                // Any exception counts, including runtime errors from missing JSON keys. If the
                // exception's message is null or empty, the exception itself names the failure.
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    // The failure is logged at the row's start index in the import file before the
                    // row is removed.
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }
        }

        return billdatas;
    }

    /**
     * 背书、质押时校验客户或供应商的组织权限
     *
     * @param data
     */
    private void checkOrgAuthCustomerOrSupply(JSONObject data) {

        //背书：被背书人类型 payeetypetext，被背书人 beendorsor
        //质押：质权人类型 pledgeetype，质权人 pledgeebase

        //先判断是否是背书和质押相关的业务
        String tradeType = data.getString("tradetype");
        // The org id is looked up by company number for every row, even for trade types that are
        // not checked further; if this query or get(0) throws, the row fails.
        String companyNumber = data.getJSONObject("company").getString("number");
        DynamicObjectCollection queryComapnyData = QueryServiceHelper.query("bos_org", "id", new QFilter[]{
                new QFilter("number", "=", companyNumber)
        });
        long companyId = queryComapnyData.get(0).getLong("id");

        JSONObject baseData = null;
        String dealType = "";
        // Only endorse and pledge go further. For these, the counterparty type field names the
        // base data entity to load, and only bd_customer or bd_supplier are checked.
        if (checkTradeTypes.contains(tradeType)) {
            switch (tradeType) {
                case "endorse":
                    dealType = data.getString("payeetypetext");
                    //需要校验权限的背书类型,没有则表示是机构不需要校验
                    if (dealType.equals("bd_customer") || dealType.equals("bd_supplier")) {
                        baseData = data.getJSONObject("beendorsor");
                        if (baseData != null) {
                            // An absent beendorsor object skips the permission check instead of
                            // failing the row.
                            checkBaseDataAuth("Endorse", baseData, dealType, companyId);
                        }
                    }
                    break;
                case "pledge":
                    dealType = data.getString("pledgeetype");
                    if (dealType.equals("bd_customer") || dealType.equals("bd_supplier")) {
                        baseData = data.getJSONObject("pledgeebase");
                        if (baseData != null) {
                            // As with endorse, a missing pledgeebase skips the check.
                            checkBaseDataAuth("Pledge", baseData, dealType, companyId);
                        }
                    }
                    break;
            }
        }
    }

    private void checkBaseDataAuth(String businessType, JSONObject baseData, String dealType, long companyId) {
        // Loads enabled customer or supplier records with this number; BaseDataHelper raises the
        // permission error. An unmatched number passes an empty list.
        String number = baseData.getString("number");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        DynamicObject[] queryData = BusinessDataServiceHelper.load(dealType, "id,name,number", new QFilter[]{
                new QFilter("number", "=", number), enableFilter
        });
        List<DynamicObject> collectList = Arrays.stream(queryData).collect(Collectors.toList());

        BaseDataHelper.checkCustomerOrSupplyAuthByBatchName(businessType, dealType, collectList, companyId);
    }

    /**
     * 校验分录的票据单据编号并按单据编号加载票据
     *
     * @param data
     */
    private Map<String, DynamicObject> checkDraftBillNumber(JSONObject data) {
        // Stays empty when no draft matches, so every entry then fails the existence check below.
        Map<String, DynamicObject> draftNumberAndDyMap = new HashMap<>(16);
        JSONArray entrys = data.getJSONArray("entrys");
        //根据单据编号获得票据
        Set<String> draftbillNumberSet = new HashSet<>(8);
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = entrys.getJSONObject(i);
            boolean isExsitBillno = entry.containsKey("billnofield");
            if (isExsitBillno && EmptyUtil.isNoEmpty(entry.getString("billnofield"))) {
                draftbillNumberSet.add(entry.getString("billnofield"));
            }

        }

        // Company name and number are aliased into the result so checkDraftBillStatus can compare
        // them without another load.
        DynamicObjectCollection draftBillDyArr = QueryServiceHelper.query("cdm_draftbillf7", "id,billno,draftbillno,billstatus,subbillrange,issplit,company," +
                        "company.name as companyname,company.number as companynumber,rptype,draftbillstatus,draftbilltype",
                new QFilter[]{
                        new QFilter("billno", "in", draftbillNumberSet)
                });

        if (EmptyUtil.isNoEmpty(draftBillDyArr)) {
            // Keyed by billno; Collectors.toMap throws IllegalStateException if two returned
            // drafts share a billno, which fails the row.
            draftNumberAndDyMap = draftBillDyArr.stream().collect(Collectors.toMap(e -> e.getString("billno"), e -> {
                return e;
            }));
        }


        //本地票据库中不存在
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = entrys.getJSONObject(i);
            JSONObject draftbill = (JSONObject) entry.get("draftbill");
            boolean isExsitBillno = entry.containsKey("billnofield");
            // The file's draft number is used here only to name the draft in the error messages.
            String draftBillNo = draftbill.getString("draftbillno");
            // A missing or blank billnofield fails first; a number absent from the query result
            // fails second. Example: entries B1 and B2, with only B1 stored, throw the second
            // message naming B2.
            if (!isExsitBillno || EmptyUtil.isEmpty(entry.getString("billnofield"))) {
                throw new KDBizException(ResManager.loadKDString("已选票据分录的票据“%s”的“票据单据编号”为空，请检查。",
                        "TradeBillImportOp_3", "tmc-cdm-common",
                        draftBillNo));
            } else if (!draftNumberAndDyMap.containsKey(entry.getString("billnofield"))) {
                throw new KDBizException(ResManager.loadKDString("票据“%1$s”的单据编号“%2$s”在票据库中不存在，请核对。",
                        "TradeBillImportOp_4", "tmc-cdm-common",
                        draftBillNo, entry.getString("billnofield")));
            }
        }
        return draftNumberAndDyMap;
    }

    /**
     * 校验票据的单据状态、资金组织和票据号码
     *
     * @param data
     */
    private void checkDraftBillStatus(JSONObject data, Map<String, DynamicObject> numberAndDraftDyMap) {

        JSONArray entrys = data.getJSONArray("entrys");
        String companyNumber = data.getJSONObject("company").getString("number");
        String companyName = data.getJSONObject("company").getString("name");
        for (int i = 0; i < entrys.size(); i++) {
            JSONObject entry = entrys.getJSONObject(i);
            JSONObject draftbillJson = (JSONObject) entry.get("draftbill");
            String draftBillNo = draftbillJson.getString("draftbillno");

            String draftBillno = entry.getString("billnofield");

            // checkDraftBillNumber has already rejected every entry whose billnofield is not in
            // the map, so this lookup finds a draft.
            DynamicObject draftBill = numberAndDraftDyMap.get(draftBillno);
            String billStatus = draftBill.getString("billstatus");
            String draftBillnoDb = draftBill.getString("draftbillno");

            // A draft that is not audited fails before the organisation and number checks run.
            if (!EmptyUtil.equals(billStatus, BillStatusEnum.AUDIT.getValue())) {
                throw new KDBizException(ResManager.loadKDString("票据“%s”的单据状态须为“已审核”。",
                        "TradeBillImportOp_0", "tmc-cdm-common", draftBillno));
            } else {
                //2.2校验资金组织是否一致
                //2.3票据号码必须与票据库的一致

                String name = draftBill.getString("companyname");
                String number = draftBill.getString("companynumber");

                //有资金组织编码时按编码比较，否则按名称比较
                if (EmptyUtil.isNoEmpty(companyNumber)) {
                    if (!companyNumber.equals(number)) {
                        throw new KDBizException(ResManager.loadKDString("票据“%s”的“资金组织”与业务处理单的“资金组织”不一致。",
                                "TradeBillImportOp_5", "tmc-cdm-common",
                                draftBillno));
                    }
                } else if (EmptyUtil.isNoEmpty(companyName)) {
                    if (!companyName.equals(name)) {
                        throw new KDBizException(ResManager.loadKDString("票据“%s”的“资金组织”与业务处理单的“资金组织”不一致。",
                                "TradeBillImportOp_5", "tmc-cdm-common",
                                draftBillno));
                    }
                }

                // Compares the draft number from the file's draftbill object with the stored
                // draftbillno.
                if (!draftBillNo.equals(draftBillnoDb))
                    throw new KDBizException(ResManager.loadKDString("票据“%s”的“票据号码”和导入文件的“票据号码”不一致。",
                            "TradeBillImportOp_6", "tmc-cdm-common",
                            draftBillno));

                // Puts the library id into the row's draftbill object, so the row carries the
                // existing draft's id onward. This is the only change the check makes to the row.
                draftbillJson.put("id", draftBill.getLong("id"));
            }
        }
    }

    /**
     * 校验票据状态是否满足导入的业务处理类型
     *
     * @param data
     * @param numberAndDraftDyMap
     */
    private void checkDraftStatus(JSONObject data, Map<String, DynamicObject> numberAndDraftDyMap) {

        //校验票据具体业务处理单状态
        String tradeType = data.getString("tradetype");
        JSONArray entrys = data.getJSONArray("entrys");
        for (int i = 0; i < entrys.size(); i++) {

            JSONObject entry = entrys.getJSONObject(i);
            JSONObject draftbillJsonObject = (JSONObject) entry.get("draftbill");
            String draftBillNo = draftbillJsonObject.getString("draftbillno");
            String draftBillno = entry.getString("billnofield");

            DynamicObject draftBill = numberAndDraftDyMap.get(draftBillno);
            String draftBillStatusDB = draftBill.getString("draftbillstatus");
            String rpType = draftBill.getString("rptype");

            // The display names are used only in the error messages.
            String tradeName = DraftTradeTypeEnum.getName(tradeType);
            String draftBillStatusStr = DraftBillStatusEnum.getName(draftBillStatusDB);

            // All comparisons below ignore case. A trade type outside every rule here passes with
            // no status check.
            if (registeredTradeTypes.contains(tradeType) && !"registered".equalsIgnoreCase(draftBillStatusDB)) {
                String needDraftBillStatusStr = DraftBillStatusEnum.getName("registered");
                throw new KDBizException(ResManager.loadKDString("导入业务处理为“%1$s”的单据，票据“%2$s”的票据状态为“%3$s”，须为“%4$s”状态。",
                        "TradeBillImportOp_2", "tmc-cdm-common",
                        tradeName, draftBillNo, draftBillStatusStr, needDraftBillStatusStr));
            }

            // For payinterest the required status depends on rptype: receivebill drafts must be
            // endorsed and paybill drafts registered; other rptype values are not checked.
            if ("payinterest".equalsIgnoreCase(tradeType)) {
                if ("receivebill".equalsIgnoreCase(rpType) && !"endorsed".equalsIgnoreCase(draftBillStatusDB)) {
                    String needDraftBillStatusStr = DraftBillStatusEnum.getName("endorsed");
                    throw new KDBizException(ResManager.loadKDString("导入业务处理为“%1$s”的单据，票据“%2$s”的票据状态为“%3$s”，须为“%4$s”状态。",
                            "TradeBillImportOp_2", "tmc-cdm-common",
                            tradeName, draftBillNo, draftBillStatusStr, needDraftBillStatusStr));
                }
                if ("paybill".equalsIgnoreCase(rpType) && !"registered".equalsIgnoreCase(draftBillStatusDB)) {
                    String needDraftBillStatusStr = DraftBillStatusEnum.getName("registered");
                    throw new KDBizException(ResManager.loadKDString("导入业务处理为“%1$s”的单据，票据“%2$s”的票据状态为“%3$s”，须为“%4$s”状态。",
                            "TradeBillImportOp_2", "tmc-cdm-common",
                            tradeName, draftBillNo, draftBillStatusStr, needDraftBillStatusStr));
                }
            }
            // rlspledge requires the status pledged, and retrieve (below) requires collocated.
            if ("rlspledge".equalsIgnoreCase(tradeType) && !"pledged".equalsIgnoreCase(draftBillStatusDB)) {
                String needDraftBillStatusStr = DraftBillStatusEnum.getName("pledged");
                throw new KDBizException(ResManager.loadKDString("导入业务处理为“%1$s”的单据，票据“%2$s”的票据状态为“%3$s”，须为“%4$s”状态。",
                        "TradeBillImportOp_2", "tmc-cdm-common",
                        tradeName, draftBillNo, draftBillStatusStr, needDraftBillStatusStr));
            }
            if ("retrieve".equalsIgnoreCase(tradeType) && !"collocated".equalsIgnoreCase(draftBillStatusDB)) {
                String needDraftBillStatusStr = DraftBillStatusEnum.getName("collocated");
                throw new KDBizException(ResManager.loadKDString("导入业务处理为“%1$s”的单据，票据“%2$s”的票据状态为“%3$s”，须为“%4$s”状态。",
                        "TradeBillImportOp_2", "tmc-cdm-common",
                        tradeName, draftBillNo, draftBillStatusStr, needDraftBillStatusStr));
            }
            // Same rptype rule as payinterest. Example: a refund on a receivebill draft whose
            // status is registered fails, naming endorsed as the required status.
            if ("refund".equalsIgnoreCase(tradeType)) {
                if ("receivebill".equalsIgnoreCase(rpType) && !"endorsed".equalsIgnoreCase(draftBillStatusDB)) {
                    String needDraftBillStatusStr = DraftBillStatusEnum.getName("endorsed");
                    throw new KDBizException(ResManager.loadKDString("导入业务处理为“%1$s”的单据，票据“%2$s”的票据状态为“%3$s”，须为“%4$s”状态。",
                            "TradeBillImportOp_2", "tmc-cdm-common",
                            tradeName, draftBillNo, draftBillStatusStr, needDraftBillStatusStr));
                }
                if ("paybill".equalsIgnoreCase(rpType) && !"registered".equalsIgnoreCase(draftBillStatusDB)) {
                    String needDraftBillStatusStr = DraftBillStatusEnum.getName("registered");
                    throw new KDBizException(ResManager.loadKDString("导入业务处理为“%1$s”的单据，票据“%2$s”的票据状态为“%3$s”，须为“%4$s”状态。",
                            "TradeBillImportOp_2", "tmc-cdm-common",
                            tradeName, draftBillNo, draftBillStatusStr, needDraftBillStatusStr));
                }
            }


        }

    }
}
