/*
 * Checks and completes imported receivable draft bill rows just before the batch import saves
 * them, and drops every row that fails after logging its message at the row's start index.
 * beforeSave first caches the company organisations and their duplicate-check parameters. It then
 * picks one of three flows from the import type option: add, override, or update-and-add, where
 * the last splits rows by whether a matching bill already exists. A chain of lookup helpers checks
 * each row's JSON and rewrites user-typed numbers or names into canonical base-data name and
 * number pairs. Duplicate draft numbers are then rejected, first among rows of the same batch and
 * then against registered bills in the database, with every removal done in place on the caller's
 * lists.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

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
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * The maps and companyId are per-instance state filled during beforeSave. companyId is overwritten
 * for every row, so any helper that reads it must run after setReceivernameByCompany has handled
 * the same row.
 */
public class ReceivableBillImportOp extends BatchImportPlugin {

    private static Log LOGGERTOOL = LogFactory.getLog(ReceivableBillImportOp.class);
    /**
     * Values of the importtype option that dealData compares as strings. A value that matches
     * neither NEW nor OVERRIDE goes to the update-and-add flow.
     */
    private static final String NEW = "new";
    private static final String OVERRIDE = "override";
    private static final String OVERRIDE_NEW = "overridenew";
    private static final int MAX_IMPORT_SIZE = 10000000;
    /**
     * Keys read from the import context options: the import type and a comma-separated list of
     * fields used to find existing bills.
     */
    private static final String IMPORT_TYPE = "importtype";
    private static final String KEY_FIELDS = "KeyFields";
    /**
     * Id of the company resolved for the row being checked, or -1 when no organisation matched.
     * The base-data helpers pass it to the customer and supplier authorization filter.
     */
    private Long companyId;
    /**
     * Maps an organisation id to its ignorejudgere parameter string, filled by
     * getCompanySystemParam. A value containing the text "rec" switches off receivable duplicate
     * checks for rows of that company.
     */
    private Map<Long, String> openParamOrgIdMap = new HashMap<>(16);
    /**
     * Organisations grouped by number, filled by cacheBaseData. Both duplicate checks read it
     * to turn a row's company number into an organisation id for the parameter lookup.
     */
    private Map<String, List<DynamicObject>> orgNumberMap = new HashMap<>(16);
    /**
     * Organisations grouped by name, filled together with orgNumberMap from the same batch of
     * company names.
     */
    private Map<String, List<DynamicObject>> orgNameMap = new HashMap<>(16);

    /**
     * The in-batch duplicate comparison only sees rows inside one billdatas list, so this size
     * bounds which imported rows get compared with each other.
     */
    protected int getBatchImportSize() {
        return MAX_IMPORT_SIZE;
    }

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");

        Map<String, Object> options = this.ctx.getOption();
        dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

    /**
     * Routes the batch by import type. String.valueOf turns a missing option into "null", which
     * matches neither constant, so a missing type runs the update-and-add flow just as
     * "overridenew" does.
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        // 获取导入类型
        Object importType = options.get(IMPORT_TYPE);
        // 获取更新字段
        Object keyFields = options.get(KEY_FIELDS);

        LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
        // An empty batch skips everything. Otherwise the organisation and parameter caches must be
        // loaded before any flow, because both duplicate checks read them.
        if (EmptyUtil.isNoEmpty(billdatas)) {
            // 缓存公司组织信息和系统参数
            cacheBaseData(billdatas);
            // 新增数据
            if (NEW.equals(String.valueOf(importType))) {
                handleAddData(billdatas, logger);
                LOGGERTOOL.info("handleAddData >>> end...");
                // 覆写数据
            } else if (OVERRIDE.equals(String.valueOf(importType))) {
                handleUpdateData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateData >>> end...");
            } else {
                // 更新并新增
                handleUpdateAddData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateAddData >>> end...");
            }
        }
    }

    /**
     * Runs the full check chain, then the in-batch duplicate check, then the database duplicate
     * check, in that order. checkParams must come first because it writes the canonical
     * draftbilltype number that the type map and both duplicate checks look up. Every step removes
     * failing rows from the same list object, so the returned list is billdatas itself, reduced in
     * place.
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        // 校验并补全导入数据，不合法的数据记录错误信息
        List<ImportBillData> checkedBillDatas = checkParams(billdatas, logger);
        // 批量查询票据类型
        List<ImportBillData> billBatchQueryList = new ArrayList<>(checkedBillDatas.size());
        billBatchQueryList.addAll(checkedBillDatas);
        // The map from bill type number to record is built once for the batch, so the pairwise
        // comparison needs no query for each pair. It only holds numbers that
        // checkDraftBillTypeAndSettlementType wrote back for rows that passed.
        Map<String, DynamicObject> numberBillTypeMap = queryBatchBillTypeByNumber(billBatchQueryList);
        LOGGERTOOL.info("handleAddData >>> checkImportRepeatDraftBillNo start...");
        // 校验导入数据和数据库已有数据重复性
        checkedBillDatas = checkImportRepeatDraftBillNo(checkedBillDatas, logger, numberBillTypeMap);
        LOGGERTOOL.info("handleAddData >>> checkDBRepeatDraftBillNo start...");
        // The database check removes failing rows through its iterator. Its returned list of
        // rejected rows is not needed here.
        checkDBRepeatDraftBillNo(checkedBillDatas, logger);
        return checkedBillDatas;
    }

    /**
     * The update flow checks fewer fields than the add flow: amount and bill type only when they
     * are supplied, no required draft number, and no defaults. Only rows that change the draft
     * number are checked against the database. For example, if the matched bill holds number A, a
     * row giving B is checked, while a row giving A or leaving it blank is not.
     */
    private List<ImportBillData> handleUpdateData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {

        // 校验并补全导入数据，不合法的数据记录错误信息
        LOGGERTOOL.info("handleUpdateData >>> checkUpdateParams start...");
        List<ImportBillData> checkedBillDatas = checkUpdateParams(billdatas, logger);
        LOGGERTOOL.info("handleUpdateData >>> getNeedCheckRepeatData start...");
        // This list holds only rows whose draft number changes. Rows whose key lookup throws are
        // logged and removed from checkedBillDatas inside the call.
        List<ImportBillData> needCheckRepeatList = getNeedCheckRepeatData(checkedBillDatas, logger, keyFields);
        LOGGERTOOL.info("handleUpdateData >>> checkDBRepeatDraftBillNo start...");
        // The database check removes failures only from needCheckRepeatList. The same row objects
        // are then taken out of the main list on the next line.
        List<ImportBillData> repeatDataList = checkDBRepeatDraftBillNo(needCheckRepeatList, logger);
        LOGGERTOOL.info("handleUpdateData >>> removeErrorData start...");
        removeErrorData(checkedBillDatas, repeatDataList);
        return checkedBillDatas;
    }

    /**
     * Sends each row to the update flow if its key fields match an existing bill, and to the add
     * flow otherwise. Rows that survive either flow are kept, and all others are removed from
     * billdatas. For example, with 5 rows where 2 match existing bills, if one update row and one
     * add row fail, billdatas ends with 3 rows.
     */
    private void handleUpdateAddData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        List<ImportBillData> needUpdateDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> needAddDataList = new ArrayList<>(billdatas.size());
        List<ImportBillData> errorDataList = new ArrayList<>(billdatas.size());
        for (ImportBillData rowData : billdatas) {
            JSONObject data = rowData.getData();

            // One database query per row. A non-numeric id or amount key value throws here, and
            // that row alone is logged and left out of both flows.
            DynamicObject receivablebill;
            try {
                receivablebill = queryBillsByKeyFields(data, keyFields);
            } catch (Exception exc) {
                logger.log(rowData.getStartIndex(), StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString()).fail();
                continue;
            }
            if (!EmptyUtil.isEmpty(receivablebill)) {
                needUpdateDataList.add(rowData);
            } else {
                needAddDataList.add(rowData);
            }
        }

        List<ImportBillData> updatedResultList = handleUpdateData(needUpdateDataList, logger, keyFields);
        List<ImportBillData> addedResultList = handleAddData(needAddDataList, logger);
        updatedResultList.addAll(addedResultList);
        // Rejected rows are the input minus the survivors of both flows. removeAll matches them
        // through ImportBillData equality.
        errorDataList.addAll(billdatas);
        errorDataList.removeAll(updatedResultList);

        removeErrorData(billdatas, errorDataList);
    }

    /**
     * Builds an equality filter for each configured key field from that field's value in the row,
     * and returns the id and draftbillno of one matching bill. Blank entries in the
     * comma-separated list are dropped, so "draftbillno,,company" gives two fields. A field whose
     * value type fits none of the branches adds no filter.
     */
    private DynamicObject queryBillsByKeyFields(JSONObject data, Object keyFields) {
        List<String> uniqueKeyFields = new ArrayList<>(8);
        if (!EmptyUtil.isEmpty(keyFields)) {
            String fieldStrs = String.valueOf(keyFields);
            String[] fields = fieldStrs.split(",");
            uniqueKeyFields = Arrays.asList(fields).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        List<QFilter> filters = new ArrayList<>(uniqueKeyFields.size());
        for (String field : uniqueKeyFields) {
            Object fieldObject = data.get(field);
            // Base-data fields come in as JSON objects, so they are matched on the referenced
            // record's number.
            if (fieldObject instanceof JSONObject) {
                Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                filters.add(new QFilter(field + ".number", "=", fieldMap.get("number")));
            } else if (fieldObject instanceof String) {
                // Text values are converted by field name. "amount" becomes a BigDecimal, any name
                // containing "date" (such as issuedate) is parsed as yyyy-MM-dd, "id" becomes a
                // Long, and everything else is compared as text.
                if (StringUtils.equals("amount", field)) {
                    BigDecimal bigDecimal = new BigDecimal(String.valueOf(fieldObject));
                    filters.add(new QFilter(field, "=", bigDecimal));
                } else if (StringUtils.contains(field, "date")) {
                    Date fieldDate = DateUtils.stringToDate(String.valueOf(fieldObject), "yyyy-MM-dd");
                    filters.add(new QFilter(field, "=", fieldDate));
                } else if (StringUtils.equals("id", field)) {
                    Long idValue = Long.valueOf(String.valueOf(fieldObject));
                    filters.add(new QFilter(field, "=", idValue));
                } else {
                    String fieldStr = String.valueOf(fieldObject);
                    filters.add(new QFilter(field, "=", fieldStr));
                }
            } else if (fieldObject instanceof Map) {
                if (StringUtils.equals("description", field)) {
                    Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                    filters.add(new QFilter(field, "=", fieldMap.get("zh_CN")));
                }
            } else if (fieldObject instanceof Integer || fieldObject instanceof Double || fieldObject instanceof BigDecimal) {
                filters.add(new QFilter(field, "=", fieldObject));
            } else if (fieldObject instanceof Boolean) {
                Boolean fieldFlag = (Boolean) fieldObject;
                if (fieldFlag) {
                    filters.add(new QFilter(field, "=", 1));
                } else {
                    filters.add(new QFilter(field, "=", 0));
                }
            }
        }
        return QueryServiceHelper.queryOne("cdm_receivablebill", "id,draftbillno", filters.toArray(new QFilter[0]));
    }

    /**
     * Removes each rejected row from the checked list. Rows that are not present are left alone by
     * List.remove.
     */
    private void removeErrorData(List<ImportBillData> checkedBillDatas, List<ImportBillData> errorDataList) {
        Iterator<ImportBillData> it = errorDataList.iterator();
        while (it.hasNext()) {
            ImportBillData rowData = it.next();
            checkedBillDatas.remove(rowData);
        }
    }

    /**
     * Runs every field check on each row and stops at the first exception. The order matters.
     * issplit gets its default before the bill type check reads it, and setValueBySysParam sets
     * companyId before the party lookups use it. setAcceptDate runs last because it reads the
     * canonical bill type number. The expiry-date cache is shared by all rows of this call.
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // 根据付款行编码、名称或联行号补全付款行和联行号，若传入值为空，跳过
                setDrawerbank(data);
                // 检查能否拆分、票面金额（子票包金额）
                checkSplitInfoAndAmount(data);
                checkDraftBillTypeAndSettlementType(data, draftTypeIdAndValidDataMap);
                setValueBySysParam(data);
                checkDeliver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                checkDraftbillno(data);
                setDefaultValue(data);
                setAcceptDate(data);

            } catch (Exception exc) {
                errorMessage = exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }

        }
        return billdatas;
    }

    /**
     * Collects the distinct bill type numbers of the batch and loads them with a single "in"
     * query. When two records share a number, toMap keeps the first one. If no row has a number,
     * no query runs and an empty map is returned.
     */
    private Map<String, DynamicObject> queryBatchBillTypeByNumber(List<ImportBillData> billBatchQueryList) {
        Set<String> numberSet = new HashSet<>(billBatchQueryList.size());

        for (ImportBillData rowData : billBatchQueryList) {
            JSONObject data = rowData.getData();
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            if (null != draftBillTypeNumberJSON) {
                String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
                if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
                    numberSet.add(draftBillTypeNumber);
                }
            }

        }

        Map<String, DynamicObject> numberBillTypeMap = new HashMap<>();
        if (!EmptyUtil.isEmpty(numberSet)) {
            QFilter draftBillTypeNumberFilter = new QFilter("number", "in", numberSet);
            DynamicObject[] dynamicObjects = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype", new QFilter[]{draftBillTypeNumberFilter});
            numberBillTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(v -> v.getString("number"), o -> o, (o1, o2) -> o1, HashMap::new));

        }
        return numberBillTypeMap;
    }

    /**
     * Same pattern as checkParams, but amount and bill type are only checked when present. The
     * draft number is not required and no pool lock default is set, because update rows may carry
     * just the fields being changed.
     */
    private List<ImportBillData> checkUpdateParams(List<ImportBillData> billdatas, ImportLogger logger) {
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // 根据付款行编码、名称或联行号补全付款行和联行号，若传入值为空，跳过
                setDrawerbank(data);
                // 检查能否拆分、票面金额（子票包金额）
                if (EmptyUtil.isNotEmpty(data.getString("amount"))) {
                    checkSplitInfoAndAmount(data);
                }
                if (null != data.getJSONObject("draftbilltype")) {
                    checkDraftBillTypeAndSettlementType(data, draftTypeIdAndValidDataMap);
                }
                setValueBySysParam(data);
                checkDeliver(data);
                checkAccepter(data);
                checkAcceptPromiser(data);
                checkIssuePromiser(data);
                setAcceptDate(data);

            } catch (Exception exc) {
                errorMessage = exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }

        }
        return billdatas;
    }

    /**
     * Returns the rows that need a database duplicate check: those whose key fields match a bill
     * and whose non-blank draftbillno differs from that bill's. A row whose key lookup throws is
     * logged and removed from billdatas, and it is not returned.
     */
    private List<ImportBillData> getNeedCheckRepeatData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        Iterator<ImportBillData> it = billdatas.iterator();
        List<ImportBillData> needCheckRepeatList = new ArrayList<>(billdatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                boolean isUpdateDraftBillNoFlag = false;
                DynamicObject receivablebill = queryBillsByKeyFields(data, keyFields);
                if (!EmptyUtil.isEmpty(receivablebill)) {
                    String draftbillnoUpdate = data.getString("draftbillno");
                    String draftbillnoDB = receivablebill.getString("draftbillno");
                    if (EmptyUtil.isNotEmpty(draftbillnoUpdate)) {
                        isUpdateDraftBillNoFlag = !StringUtils.equals(draftbillnoUpdate, draftbillnoDB);
                    }
                }
                if (isUpdateDraftBillNoFlag) {
                    needCheckRepeatList.add(rowData);
                }

            } catch (Exception exc) {
                errorMessage = exc.getMessage();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    it.remove();
                }
            }

        }
        return needCheckRepeatList;
    }

    /**
     * 校验拆分信息和票面/子票包金额
     *
     * @param data
     */
    private void checkSplitInfoAndAmount(JSONObject data) {

        // The add flow always calls this method, so a missing amount rejects the row. The update
        // flow only calls it when amount is present.
        if(EmptyUtil.isEmpty(data.getString("amount"))){
            throw new KDBizException(ResManager.loadKDString("导入文件中必须配置“票面金额（子票包金额）”字段且该字段不能为空。",
                    "ReceivableBillImportOp_0", "tmc-cdm-opplugin"));
        }

        Boolean issplit = data.getBoolean("issplit");
        BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
        BigDecimal amount = data.getBigDecimal("amount");
        String subbillquantity = data.getString("subbillquantity");
        Long subbillstartflag;
        try{
            // fastjson's getLong throws on text that is not a number. That exception is turned
            // into a readable row message here, while a missing value stays null.
            subbillstartflag = data.getLong("subbillstartflag");
        } catch(Exception e){
            throw new KDBizException(
                    ResManager.loadKDString("子票包开始标识只能是大于0的整数。", "CdmBizResource_107_6_4", "tmc-cdm-common"));
        }
        Long subbillendflag;
        try{
            subbillendflag = data.getLong("subbillendflag");
        } catch (Exception e){
            throw new KDBizException(
                    ResManager.loadKDString("子票包结束标识只能是大于0的整数。", "CdmBizResource_107_6_5", "tmc-cdm-common"));
        }

        // A missing issplit is written back as false, because later code unboxes
        // data.getBoolean("issplit") directly into a boolean.
        if (issplit == null) {
            issplit = false;
            data.put("issplit",false);
        }
        // A splittable bill needs quantity, start flag and end flag all present before the amount
        // and range arithmetic below can run.
        if (issplit && (EmptyUtil.isEmpty(subbillquantity)
                || EmptyUtil.isEmpty(subbillstartflag) || EmptyUtil.isEmpty(subbillendflag))) {
            throw new KDBizException(ResManager.loadKDString("能否拆分为是时，导入文件中子票包数量、子票包开始标识、子票包结束标识必须配置且必填。",
                    "ReceivableBillImportOp_3", "tmc-cdm-opplugin"));
        }
        if (issplit) {// 能否拆分字段有值导入的处理
            // The range is stored as "start-end", for example 1 and 10000 give "1-10000". Both
            // duplicate checks parse it back with split("-").
            data.put("subbillrange", subbillstartflag + "-" + subbillendflag);
            // 票面金额（子票包金额）须等于子票包数量乘以0.01，否则不合法。
            if (data.getBigDecimal("subbillquantity").multiply(new BigDecimal("0.01").setScale(2, BigDecimal.ROUND_HALF_UP)).compareTo(amount) != 0) 
            {
                // Reached when amount does not equal quantity × 0.01. With quantity 10000 the
                // product is 100.00, so an amount of 100 or 100.00 passes because compareTo
                // ignores scale, while 99.99 is rejected.
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额（子票包金额）和子票包数量两者之间不满足计算关系。",
                        "ReceivableBillImportOp_1", "tmc-cdm-opplugin"));
            }
            // The range must hold exactly the stated quantity. Start 1 and end 10000 give 10000 -
            // 1 + 1 = 10000.
            long calQuantity = data.getLong("subbillendflag") - data.getLong("subbillstartflag") + 1;
            long quantity = data.getLong("subbillquantity");
            if (calQuantity != quantity) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系。",
                        "ReceivableBillImportOp_2", "tmc-cdm-opplugin"));
            }
        }

        // A non-split bill, or one with no parent amount, takes its amount as the parent amount. A
        // split bill must not exceed its parent, so amount 100 with parent 80 is rejected.
        if (Boolean.FALSE.equals(issplit) || EmptyUtil.isEmpty(data.getString("supperbillamount"))) {
            data.put("supperbillamount", data.getBigDecimal("amount"));
        } else if (issplit && amount.compareTo(supperBillAmount) > 0) {
            // 能否拆分为是时，票面金额不能大于母票总金额
            throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额（子票包金额）不能大于母票金额。", "ReceivableBillImportOp_4", "tmc-cdm-opplugin"));
        }
        // Non-split rows get fixed zero split fields and a standard amount of 0.01, which
        // overwrites anything the file supplied for them.
        if (!issplit) {
            data.put("standardbillamount", 0.01);
            data.put("subbillquantity", 0);
            data.put("subbillrange", 0);
            data.put("subbillstartflag", 0);
            data.put("subbillendflag", 0);
            data.put("billidentitycode","");
        } else {
            // Split rows record the original range and amount, and start with the available amount
            // equal to the amount. The identity code joins the draft number and the range, for
            // example "N1" and "1-10000" give "N1-1-10000". It stays empty when no draft number
            // has been given yet, because checkDraftbillno runs later.
            String subDraftBillRange = data.getString("subbillrange");
            //给原子票包范围赋值
            data.put("originalsubbillrang", subDraftBillRange);
            data.put("originalsubbillamount", amount);
            data.put("availableamount", amount);
            String draftBillNo = data.getString("draftbillno");
            //票据唯一识别码
            data.put("billidentitycode",StringUtils.isNotEmpty(draftBillNo) ? draftBillNo + "-" + subDraftBillRange : "");

        }

    }

    /**
     * 票据号码不能为空
     *
     * @param data
     */
    private void checkDraftbillno(JSONObject data) {
        // Only the add flow calls this. In the update flow a blank draft number means the stored
        // number is kept.
        String draftBillNo = data.getString("draftbillno");
        if (StringUtils.isEmpty(draftBillNo)) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("字段“%s”不能为空。", "CdmBizResource_120", "tmc-cdm-common"),
                            ResManager.loadKDString("票据号码", "CdmBizResource_132", "tmc-cdm-common")));
        }
    }

    /**
     * Only the add flow calls this. A missing pool lock status is imported as "0".
     */
    private void setDefaultValue(JSONObject data) {
        String poolLockStatus = data.getString("poollockstatus");
        if (EmptyUtil.isEmpty(poolLockStatus)) {
            data.put("poollockstatus", "0");
        }
    }

    /**
     * 设置与业务标识的公司相关的系统设置信息
     *
     * @param data
     */
    private void setValueBySysParam(JSONObject data) {
        // The receiver runs first because it rewrites the company JSON to the canonical number.
        // setDrawer then looks the company up by that number, even when the file gave only the
        // company name.
        setReceivernameByCompany(data);
        setDrawernameByDeliver(data);
    }

    /**
     * 检查票据类型和加载结算方式信息
     *
     * @param data
     */
    private void checkDraftBillTypeAndSettlementType(JSONObject data, Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap) {
        // A row with no bill type object is rejected. The update flow skips this method entirely
        // when the object is absent.
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        if (draftBillTypeNumberJSON == null) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("字段“%s”不能全都为空。", "CdmBizResource_170", "tmc-cdm-common"),
                            ResManager.loadKDString("票据类型.编码和票据类型.名称", "CdmBizResource_130", "tmc-cdm-common")));
        }
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
        DynamicObject[] draftBillTypes = new DynamicObject[0];
        // The number is tried first. If it matches several records the first one is used. If it
        // matches none, the name must then match exactly one record, otherwise the row fails with
        // a message naming both values.
        if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype,defaulttime,defaultunit",
                    new QFilter[]{draftBillTypeNumberFilter});

            if (draftBillTypes.length < 1) {
                if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                    QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
                    draftBillTypes = TmcDataServiceHelper.load("cdm_billtype",
                            "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNameFilter});
                    if (draftBillTypes.length < 1) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("字段“%1$s”的值“%2$s”和字段“%3$s”的值“%4$s”都不合法。", "CdmBizResource_171",
                                        "tmc-cdm-common"),
                                ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common"),
                                draftBillTypeNumber,
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common"),
                                draftBillTypeName));
                    } else if (draftBillTypes.length > 1) {
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果", "CdmBizResource_174",
                                        "tmc-cdm-common"),
                                ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common"),
                                draftBillTypeName));
                    }
                } else {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("字段“%1$s”的值“%2$s”不合法。", "CdmBizResource_121", "tmc-cdm-common"),
                            ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common"),
                            draftBillTypeNumber));
                }
            }
        } else {
            // With no number, the name must match exactly one record. When both number and name
            // are blank, nothing is loaded and the row passes this check unchanged.
            if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                QFilter draftBillTypeNameFilter = new QFilter("name", "=", draftBillTypeName);
                draftBillTypes = TmcDataServiceHelper.load("cdm_billtype", "id,settlementtype,defaulttime,defaultunit",
                        new QFilter[]{draftBillTypeNameFilter});
                if (draftBillTypes.length < 1) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("字段“%1$s”的值“%2$s”不合法。", "CdmBizResource_121", "tmc-cdm-common"),
                            ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common"),
                            draftBillTypeName));
                } else if (draftBillTypes.length > 1) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果", "CdmBizResource_174",
                                    "tmc-cdm-common"),
                            ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common"),
                            draftBillTypeName));
                }
            }
        }
        // Writes back the canonical name and number. setAcceptDate, queryBatchBillTypeByNumber and
        // checkDBRepeatDraftBillNo then find the type by number even when the file gave only its
        // name.
        if (!EmptyUtil.isEmpty(draftBillTypes)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", draftBillTypes[0].getString("name"));
            jsonObject.put("number", draftBillTypes[0].getString("number"));
            data.put("draftbilltype", jsonObject);
            // 校验能否拆分字段和票据类型的兼容
            String settlementType = draftBillTypes[0].getString("settlementtype");
            // Only the BUSINESS and BANK settlement types allow splitting. A split row of any
            // other type is rejected.
            boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                    || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            Boolean issplit = data.getBoolean("issplit");
            if (Boolean.TRUE.equals(issplit) && !isSupportSplit) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("票据类型.编码“%s”能否拆分的值不合法，只有承兑汇票才支持票据拆分。", "CdmBizResource_133",
                                "tmc-cdm-common"),
                        draftBillTypeNumber));
            }
            // 根据票据类型取出默认天数和时间单位
            setDraftExpireDate(data, draftTypeIdAndValidDataMap, draftBillTypes[0]);

        }
    }

    /**
     * Fills in the expiry date only when the file leaves it empty, gives an issue date, and the
     * bill type is known. It computes the date from the type with DraftHelper.dealDateByImport and
     * records it per type id, keyed by issue date, in the map shared across the rows of one check
     * call. Later rows of that type and issue date read their date from that map.
     */
    private void setDraftExpireDate(JSONObject data, Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap, DynamicObject drafttypeDy) {
        String draftExpireDate = data.getString("draftbillexpiredate");
        String issueDateStr = data.getString("issuedate");
        if (EmptyUtil.isEmpty(draftExpireDate) && EmptyUtil.isNoEmpty(issueDateStr) && !EmptyUtil.isEmpty(drafttypeDy)) {
            Map<Date, Date> map = draftTypeIdAndValidDataMap.get(drafttypeDy.getLong("id"));
            Date issueDate = DateUtils.stringToDate(issueDateStr, "yyyy-MM-dd");
            // No entry exists yet for this type and issue date, so the date is computed and the
            // issue date to expiry date pair is added to the type's map. If the helper returns
            // null, nothing is cached and the field stays empty.
            if (EmptyUtil.isEmpty(map) || map.size() == 0 || !map.containsKey(issueDate)) {
                Date draftExpireDateNew = DraftHelper.dealDateByImport(drafttypeDy, issueDate);
                if (null != draftExpireDateNew) {
                    data.put("draftbillexpiredate", draftExpireDateNew);
                    Map<Date, Date> dateMap = EmptyUtil.isEmpty(map) ? new HashMap<Date, Date>(16) : map;
                    dateMap.put(issueDate, draftExpireDateNew);
                    draftTypeIdAndValidDataMap.put(drafttypeDy.getLong("id"), dateMap);

                }
            } else {
                Date draftExpireDateNew = map.get(issueDate);
                if(null != draftExpireDateNew){
                    data.put("draftbillexpiredate", draftExpireDateNew);
                }
            }
        }
    }

    /**
     * 根据业务标识的公司,填写公司系统设置的收款方
     *
     * @param data
     */
    private void setReceivernameByCompany(JSONObject data) {

        // Resolves the row's company by number and then by name. It rewrites the company JSON to
        // the canonical pair and records its id in companyId. companyId is reset to -1 for every
        // row, so a company from an earlier row never carries over to a row whose company is
        // missing or not found.
        JSONObject companyJSON = data.getJSONObject("company");
        DynamicObject[] companies = new DynamicObject[0];
        companyId = -1L;
        if (null != companyJSON) {
            String companyNumber = companyJSON.getString("number");
            String companyName = companyJSON.getString("name");
            if (EmptyUtil.isNotEmpty(companyNumber)) {
                QFilter companyNumberFilter = new QFilter("number", "=", companyNumber);
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number",
                        new QFilter[]{companyNumberFilter});
                // The name is only tried when the number matches no organisation.
                if (companies.length < 1 && EmptyUtil.isNotEmpty(companyName)) {
                    QFilter companyNameFilter = new QFilter("name", "=", companyName);
                    companies = TmcDataServiceHelper.load("bos_org", "id,name,number",
                            new QFilter[]{companyNameFilter});
                }                
                if (companies.length > 0) {
                    // 根据业务标识的公司,填写公司系统设置的收款方;根据业务标识的公司,该公司是否二手票进行判断,如果是二手票不将收款方名称带入
                    boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                    if (!isSecondHandBill) {
                        data.put("receivername", companies[0].getString("name"));
                    }
                    // 如果业务标识的公司，基础资料没有查询到，则不赋值。
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", companies[0].getString("name"));
                    jsonObject.put("number", companies[0].getString("number"));
                    data.put("company", jsonObject);
                    companyId = companies[0].getLong("id");
                }
            } else {
                if (EmptyUtil.isNotEmpty(companyName)) {
                    QFilter companyNameFilter = new QFilter("name", "=", companyName);
                    companies = TmcDataServiceHelper.load("bos_org", "id,name,number",
                            new QFilter[]{companyNameFilter});
                    if (companies.length > 0) {
                        // 根据业务标识的公司,填写公司系统设置的收款方;根据业务标识的公司,该公司是否二手票进行判断,如果是二手票不将收款方名称带入
                        boolean isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                        if (!isSecondHandBill) {
                            data.put("receivername", companies[0].getString("name"));
                        }
                        // 如果业务标识的公司，基础资料没有查询到，则不赋值。
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", companies[0].getString("name"));
                        jsonObject.put("number", companies[0].getString("number"));
                        data.put("company", jsonObject);
                        companyId = companies[0].getLong("id");
                    }
                }
            }
        }

    }

    /**
     * 根据付款人类别和付款人填写付款方，如果二手票，则不能自动带入付款方名称
     *
     * @param data
     */
    private void setDrawernameByDeliver(JSONObject data) {
        // Fills the drawer name from the deliver party, looked up in the entity named by
        // payeetype. Any payee type outside the four listed leaves the row unchanged.
        String payeeType = data.getString("payeetype");
        JSONObject deliverJSON = data.getJSONObject("deliver");
        if (EmptyUtil.isNotEmpty(payeeType) && null != deliverJSON) {
            String deliverNumber = deliverJSON.getString("number");
            String deliverName = deliverJSON.getString("name");
            if (StringUtils.equals(payeeType, "bd_supplier")) {
                setDrawer(data, deliverNumber, deliverName, "bd_supplier");
            } else if (StringUtils.equals(payeeType, "bos_org")) {
                setDrawer(data, deliverNumber, deliverName, "bos_org");
            } else if (StringUtils.equals(payeeType, "bd_customer")) {
                setDrawer(data, deliverNumber, deliverName, "bd_customer");
            } else if (StringUtils.equals(payeeType, "bos_user")) {
                setDrawer(data, deliverNumber, deliverName, "bos_user");
            }
        }
    }

    /**
     * Loads the enabled record of entityName by number, falling back to name when the number
     * matches nothing, and copies its name into drawername. The company's second-hand parameter is
     * read only when the company JSON has a number. When that parameter is true, drawername keeps
     * the imported value.
     */
    private void setDrawer(JSONObject data, String number, String name, String entityName) {
        JSONObject companyJSON = data.getJSONObject("company");
        DynamicObject[] companies = new DynamicObject[0];
        boolean isSecondHandBill = false;
        if (null != companyJSON) {
            String companyNumber = companyJSON.getString("number");
            if (EmptyUtil.isNotEmpty(companyNumber)) {
                // 根据业务标识的公司,该公司是否二手票进行判断,如果是二手票不将付款方名称带入
                QFilter companyNumberFilter = new QFilter("number", "=", companyNumber);
                companies = TmcDataServiceHelper.load("bos_org", "id,name,number",
                        new QFilter[]{companyNumberFilter});
                if (companies.length > 0) {
                    isSecondHandBill = DraftHelper.getCdmParameterBoolean(companies[0].getLong("id"), "issecondhandbill");
                }
            }
        }
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if (EmptyUtil.isNotEmpty(number)) {
            QFilter numberFilter = new QFilter("number", "=", number);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number",
                    new QFilter[]{numberFilter, enableFilter});
            if (dynamicObjects.length < 1 && EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number",
                        new QFilter[]{nameFilter, enableFilter});
            }
            if (dynamicObjects.length > 0) {
                if (!isSecondHandBill) {
                    data.put("drawername", dynamicObjects[0].getString("name"));
                }
            }
        } else {
            if (EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number",
                        new QFilter[]{nameFilter, enableFilter});
                if (dynamicObjects.length > 0) {
                    if (!isSecondHandBill) {
                        data.put("drawername", dynamicObjects[0].getString("name"));
                    }
                }
            }
        }
    }

    /**
     * Replaces the deliver party with the canonical record from the entity chosen by payeetype. It
     * uses the deliver JSON when present, and otherwise the free-text delivername. Without a payee
     * type, or with an unknown one, nothing changes.
     */
    private void checkDeliver(JSONObject data) {
        String payeeType = data.getString("payeetype");
        JSONObject deliverJSON = data.getJSONObject("deliver");
        String deliveName = data.getString("delivername");
        if (EmptyUtil.isNotEmpty(payeeType)) {
            if (null != deliverJSON) {
                String deliverNumber = deliverJSON.getString("number");
                String deliverName = deliverJSON.getString("name");
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    setBaseDataAndText(data, deliverNumber, deliverName, "bd_supplier", "deliver",
                            "delivername", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    setBaseDataAndText(data, deliverNumber, deliverName, "bos_org", "deliver", "delivername",
                            "delivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    setBaseDataAndText(data, deliverNumber, deliverName, "bd_customer", "deliver",
                            "delivername", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    setBaseDataAndText(data, deliverNumber, deliverName, "bos_user", "deliver", "delivername",
                            "delivertype");
                }
            } else if (EmptyUtil.isNotEmpty(deliveName)) {
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    setBaseDataByText(data, deliveName, "bd_supplier", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    setBaseDataByText(data, deliveName, "bos_org", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    setBaseDataByText(data, deliveName, "bd_customer", "deliver", "delivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    setBaseDataByText(data, deliveName, "bos_user", "deliver", "delivertype");
                }
            }
        }
    }

    /**
     * Finds an enabled record by number, falling back to name, or by name alone when no number is
     * given. It then writes three fields: the canonical name and number JSON under baseDataName,
     * the record's name into sameNameText, and the entity name into baseDataType. When nothing is
     * found, the row's fields stay as imported.
     */
    private void setBaseDataAndText(JSONObject data, String number, String name, String entityName,
                                    String baseDataName, String sameNameText, String baseDataType) {
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        QFilter enableFilter = new QFilter("enable", "=", "1");
        if (EmptyUtil.isNotEmpty(number)) {
            QFilter numberFilter = new QFilter("number", "=", number);
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number",
                    new QFilter[]{numberFilter, enableFilter});
            if (dynamicObjects.length < 1 && EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number",
                        new QFilter[]{nameFilter, enableFilter});
            }
            if (dynamicObjects.length > 0) {
                // For the entity and field pairs that BaseDataHelper reports, the matches are cut
                // down to those the current companyId is authorised to use, so the first remaining
                // record is the one written.
                if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                    List<DynamicObject> collectList = Arrays.stream(dynamicObjects).collect(Collectors.toList());
                    List<DynamicObject> correctHasAuthDyList = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("ReceivableBill", entityName, collectList, companyId);
                    dynamicObjects = correctHasAuthDyList.toArray(new DynamicObject[0]);
                }
                if (dynamicObjects.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", dynamicObjects[0].getString("name"));
                    jsonObject.put("number", dynamicObjects[0].getString("number"));
                    data.put(baseDataName, jsonObject);
                    data.put(sameNameText, dynamicObjects[0].getString("name"));
                    data.put(baseDataType, entityName);
                }
            }
        } else {
            if (EmptyUtil.isNotEmpty(name)) {
                QFilter nameFilter = new QFilter("name", "=", name);
                dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number",
                        new QFilter[]{nameFilter, enableFilter});
                if (dynamicObjects.length > 0) {
                    if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                        List<DynamicObject> collectList = Arrays.stream(dynamicObjects).collect(Collectors.toList());
                        List<DynamicObject> correctHasAuthDyList = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("ReceivableBill", entityName, collectList, companyId);
                        dynamicObjects = correctHasAuthDyList.toArray(new DynamicObject[0]);
                    }
                    if (dynamicObjects.length > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", dynamicObjects[0].getString("name"));
                        jsonObject.put("number", dynamicObjects[0].getString("number"));
                        data.put(baseDataName, jsonObject);
                        data.put(sameNameText, dynamicObjects[0].getString("name"));
                        data.put(baseDataType, entityName);
                    }
                }
            }
        }
    }

    /**
     * Text-only variant for when the party JSON is missing. It looks up enabled records by name,
     * filters them by authorization like setBaseDataAndText, and writes the canonical JSON and
     * entity type but not the text field.
     */
    private void setBaseDataByText(JSONObject data, String name, String entityName, String baseDataName,
                                   String baseDataType) {
        DynamicObject[] dynamicObjects = new DynamicObject[0];
        if (EmptyUtil.isNotEmpty(name)) {
            QFilter nameFilter = new QFilter("name", "=", name);
            QFilter enableFilter = new QFilter("enable", "=", "1");
            dynamicObjects = TmcDataServiceHelper.load(entityName, "id,name,number",
                    new QFilter[]{nameFilter, enableFilter});
            if (dynamicObjects.length > 0) {
                if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                    List<DynamicObject> collectList = Arrays.stream(dynamicObjects).collect(Collectors.toList());
                    List<DynamicObject> correctHasAuthDyList = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("ReceivableBill", entityName, collectList, companyId);
                    dynamicObjects = correctHasAuthDyList.toArray(new DynamicObject[0]);
                }
                if (dynamicObjects.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", dynamicObjects[0].getString("name"));
                    jsonObject.put("number", dynamicObjects[0].getString("number"));
                    data.put(baseDataName, jsonObject);
                    data.put(baseDataType, entityName);
                }
            }
        }
    }

    /**
     * Resolves the acceptor bank in bd_bebank by number, falling back to name. When found, both
     * the bank JSON and acceptername are set to the canonical values.
     */
    private void checkAccepter(JSONObject data) {
        JSONObject accepterbebankJSON = data.getJSONObject("accepterbebank");
        String accepterName = data.getString("acceptername");
        DynamicObject[] accepters = new DynamicObject[0];
        if (null != accepterbebankJSON) {
            String accepterbebankNumber = accepterbebankJSON.getString("number");
            String accepterbebankName = accepterbebankJSON.getString("name");
            if (EmptyUtil.isNotEmpty(accepterbebankNumber)) {
                QFilter accepterbebankNumberFilter = new QFilter("number", "=", accepterbebankNumber);
                accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                        new QFilter[]{accepterbebankNumberFilter});
                if (accepters.length < 1 && EmptyUtil.isNotEmpty(accepterbebankName)) {
                    QFilter accepterbebankNameFilter = new QFilter("name", "=", accepterbebankName);
                    accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                            new QFilter[]{accepterbebankNameFilter});

                }
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("accepterbebank", jsonObject);
                    data.put("acceptername", accepters[0].getString("name"));
                }
            } else {
                if (EmptyUtil.isNotEmpty(accepterbebankName)) {
                    QFilter accepterbebankNameFilter = new QFilter("name", "=", accepterbebankName);
                    accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                            new QFilter[]{accepterbebankNameFilter});
                    if (accepters.length > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", accepters[0].getString("name"));
                        jsonObject.put("number", accepters[0].getString("number"));
                        data.put("accepterbebank", jsonObject);
                        data.put("acceptername", accepters[0].getString("name"));
                    }
                }
            }
        } else {
            // With no bank JSON, the free-text acceptor name is used to find the bank. Only the
            // bank JSON is filled and the imported name is kept.
            if (EmptyUtil.isNotEmpty(accepterName)) {
                QFilter accepternameFilter = new QFilter("name", "=", accepterName);
                accepters = TmcDataServiceHelper.load("bd_bebank", "id,name,number",
                        new QFilter[]{accepternameFilter});
                if (accepters.length > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters[0].getString("name"));
                    jsonObject.put("number", accepters[0].getString("number"));
                    data.put("accepterbebank", jsonObject);
                }
            }

        }
    }

    /**
     * Same routing as checkDeliver for the acceptance promiser. The type in acceptpromisertype
     * picks the entity, and the resolved entity name is stored in accpromisetype.
     */
    private void checkAcceptPromiser(JSONObject data) {
        String acceptpromiserType = data.getString("acceptpromisertype");
        JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
        String acceptpromiseName = data.getString("acceptpromisername");
        if (EmptyUtil.isNotEmpty(acceptpromiserType)) {
            if (null != acceptpromiserJSON) {
                String acceptpromiserNumber = acceptpromiserJSON.getString("number");
                String acceptpromiserName = acceptpromiserJSON.getString("name");
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_supplier",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_org",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_customer",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_user",
                            "acceptpromiser", "acceptpromisername", "accpromisetype");
                }
            } else if (EmptyUtil.isNotEmpty(acceptpromiseName)) {
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    setBaseDataByText(data, acceptpromiseName, "bd_supplier", "acceptpromiser",
                            "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    setBaseDataByText(data, acceptpromiseName, "bos_org", "acceptpromiser",
                            "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    setBaseDataByText(data, acceptpromiseName, "bd_customer", "acceptpromiser",
                            "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    setBaseDataByText(data, acceptpromiseName, "bos_user", "acceptpromiser",
                            "accpromisetype");
                }
            }
        }
    }

    /**
     * Same routing as checkDeliver for the issue promiser. The resolved entity name is stored in
     * isspromisetype.
     */
    private void checkIssuePromiser(JSONObject data) {
        String issuepromiserType = data.getString("issuepromisertype");
        JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
        String issuepromiseName = data.getString("issuepromisername");
        if (EmptyUtil.isNotEmpty(issuepromiserType)) {
            if (null != issuepromiserJSON) {
                String issuepromiserNumber = issuepromiserJSON.getString("number");
                String issuepromiserName = issuepromiserJSON.getString("name");
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_supplier",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_org",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_customer",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_user",
                            "issuepromiser", "issuepromisername", "isspromisetype");
                }
            } else if (EmptyUtil.isNotEmpty(issuepromiseName)) {
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    setBaseDataByText(data, issuepromiseName, "bd_supplier", "issuepromiser",
                            "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    setBaseDataByText(data, issuepromiseName, "bos_org", "issuepromiser",
                            "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    setBaseDataByText(data, issuepromiseName, "bd_customer", "issuepromiser",
                            "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    setBaseDataByText(data, issuepromiseName, "bos_user", "issuepromiser",
                            "isspromisetype");
                }
            }
        }
    }

    /**
     * 根据付款行编码、名称或联行号补全付款行和联行号
     *
     * @param data
     */
    private void setDrawerbank(JSONObject data) {
        // drawerbankno holds the bank's union number. The bank is resolved from its number, its
        // union number or its name, in that order of preference.
        JSONObject drawerBankJSON = data.getJSONObject("drawerbank");
        String drawerbankNo = data.getString("drawerbankno");
        // With neither a bank object nor a union number there is nothing to resolve, so the row
        // passes untouched.
        if (drawerBankJSON == null && EmptyUtil.isEmpty(drawerbankNo)) {
            return;
        }
        if (null != drawerBankJSON) {
            String drawerBankNumber = drawerBankJSON.getString("number");
            // A union number typed in the file always wins. The looked-up union number is only
            // copied when the field is absent or blank.
            boolean isNeedUpdataBankNo = !data.containsKey("drawerbankno") || EmptyUtil.isEmpty(data.getString("drawerbankno"));
            if (EmptyUtil.isNotEmpty(drawerBankNumber)) {
                QFilter drawerBankNumberFilter = new QFilter("number", "=", drawerBankNumber);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                        new QFilter[]{drawerBankNumberFilter});
                // Found by number, so only the name is completed, plus the union number when none
                // was given.
                if (drawerBankObjs.length > 0) {
                    data.getJSONObject("drawerbank").put("name", drawerBankObjs[0].getString("name"));
                    if (isNeedUpdataBankNo) {
                        data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                    }
                } else if (EmptyUtil.isNotEmpty(drawerbankNo)) {
                    // The number matched nothing but a union number was given, so the bank is
                    // looked up by union number. If found, its number and name overwrite the
                    // imported ones. If not, the bank's name is tried last.
                    QFilter drawerbankNoFilter = new QFilter("union_number", "=", drawerbankNo);
                    drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                            new QFilter[]{drawerbankNoFilter});
                    if (drawerBankObjs.length > 0) {
                        data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                        data.getJSONObject("drawerbank").put("name", drawerBankObjs[0].getString("name"));
                    } else {
                        String drawerBankName = drawerBankJSON.getString("name");
                        if (EmptyUtil.isNotEmpty(drawerBankName)) {
                            QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankName);
                            drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                                    new QFilter[]{drawerbankNameFilter});
                            if (drawerBankObjs.length > 0) {
                                data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                                // 若银行联行号已经传入，则不根据查询出来结果生成传入
                                if (isNeedUpdataBankNo) {
                                    data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                                }
                            }
                        }
                    }

                } else {
                    // The number matched nothing and no union number was given, so the bank name
                    // is the only remaining key.
                    if (EmptyUtil.isNotEmpty(drawerBankJSON.getString("name"))) {
                        QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankJSON.getString("name"));
                        drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                                new QFilter[]{drawerbankNameFilter});
                        if (drawerBankObjs.length > 0) {
                            data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                            // 若银行联行号已经传入，则不根据查询出来结果生成传入
                            if (isNeedUpdataBankNo) {
                                data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                            }
                        }
                    }
                }
            } else if (EmptyUtil.isNotEmpty(drawerbankNo)) {
                // The bank object has no number but a union number was given. The union number is
                // tried first, then the name.
                QFilter drawerbankNoFilter = new QFilter("union_number", "=", drawerbankNo);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                        new QFilter[]{drawerbankNoFilter});
                if (drawerBankObjs.length > 0) {
                    data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                    data.getJSONObject("drawerbank").put("name", drawerBankObjs[0].getString("name"));
                } else {
                    String drawerBankName = drawerBankJSON.getString("name");
                    if (EmptyUtil.isNotEmpty(drawerBankName)) {
                        QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankName);
                        drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                                new QFilter[]{drawerbankNameFilter});
                        if (drawerBankObjs.length > 0) {
                            data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                            // 若银行联行号已经传入，则不根据查询出来结果生成传入
                            if (isNeedUpdataBankNo) {
                                data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                            }
                        }
                    }
                }
            } else {
                // Neither a bank number nor a union number is available, so only the name is
                // tried. A match fills the number and, when missing, the union number.
                if (EmptyUtil.isNotEmpty(drawerBankJSON.getString("name"))) {
                    QFilter drawerbankNameFilter = new QFilter("name", "=", drawerBankJSON.getString("name"));
                    DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,union_number",
                            new QFilter[]{drawerbankNameFilter});
                    if (drawerBankObjs.length > 0) {
                        data.getJSONObject("drawerbank").put("number", drawerBankObjs[0].getString("number"));
                        // 若银行联行号已经传入，则不根据查询出来结果生成传入
                        if (isNeedUpdataBankNo) {
                            data.put("drawerbankno", drawerBankObjs[0].getString("union_number"));
                        }
                    }
                }
            }
        } else {
            // No bank object was given, so one is built from the bank that matches the union
            // number. When nothing matches, no bank object is added.
            if (EmptyUtil.isNotEmpty(drawerbankNo)) {
                QFilter drawerbankNoFilter = new QFilter("union_number", "=", drawerbankNo);
                DynamicObject[] drawerBankObjs = TmcDataServiceHelper.load("bd_bebank", "id,number,name,union_number",
                        new QFilter[]{drawerbankNoFilter});
                if (drawerBankObjs.length > 0) {
                    JSONObject dataJSONObject = new JSONObject();
                    dataJSONObject.put("number", drawerBankObjs[0].getString("number"));
                    dataJSONObject.put("name", drawerBankObjs[0].getString("name"));
                    data.put("drawerbank", dataJSONObject);
                }
            }
        }

    }

    /**
     * Compares every pair of remaining rows and rejects the later row of each duplicate pair,
     * removing it from checkedBillDatas. The earlier row is kept, so the first occurrence of a
     * draft number in the file is imported.
     */
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger,
                                                              Map<String, DynamicObject> numberBillTypeMap) {
        if (EmptyUtil.isNoEmpty(checkedBillDatas)) {
            // Pairs are enumerated on a snapshot array, so removing rows from the list does not
            // shift the indices used by the loops.
            ImportBillData[] importBillDatas = checkedBillDatas.toArray(new ImportBillData[checkedBillDatas.size()]);
            int length = importBillDatas.length;
            // 使用hash表收集已经记录过错误的行号，避免重复记录日志
            Set<Integer> hasCheckIndex = new HashSet<>(16);
            for (int i = 0; i < length; i++) {
                // after is always row i + j + 1, so each unordered pair is visited once. With 3
                // rows the pairs are (0,1), (0,2) and (1,2).
                for (int j = 0; j < (length - 1 - i); j++) {
                    String errorMessage = null;
                    ImportBillData after = null;
                    try {
                        ImportBillData before = importBillDatas[i];
                        after = importBillDatas[j + i + 1];
                        if (isRepeatImportData(before, after, numberBillTypeMap)) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common"),
                                    after.getData().getString("draftbillno")));
                        }
                    } catch (Exception exc) {
                        errorMessage = exc.getMessage();
                    } finally {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            int startIndex = after.getStartIndex();
                            // 记录日志之前以行号为Key检查日志是否已记录，如果没有记录，先记录Key，然后记录错误日志
                            if (hasCheckIndex.add(startIndex)) {
                                hasCheckIndex.add(startIndex);
                                logger.log(startIndex, errorMessage).fail();
                            }
                            // 从原集合中移除此无效数据
                            checkedBillDatas.remove(after);
                        }
                    }
                }
            }
        }
        return checkedBillDatas;
    }

    /**
     * 通过业务规则判断是否是重复的导入数据。<br/>
     * 业务规则：公司需要校验收票重复性，且以下条件同时成立<br/>
     * 1) 结算方式相同：商票和银票视为相同，其余结算方式须一致<br/>
     * 2) 付款行相同：<br/>
     * 2.1）都没有付款行<br/>
     * 2.2）都有付款行且付款行编码不为空并相同<br/>
     * 3) 票据号码相同<br/>
     * 4) 子票包范围是否相同：<br/>
     * 4.1）都不是拆分<br/>
     * 4.2）都是拆分：子票包范围有重叠<br/>
     * 一条数据满足以上条件才算重复。
     *
     * @param before 单据1数据
     * @param after  单据2数据
     * @param numberBillTypeMap 票据类型编码与票据类型的映射
     * @return boolean 是重复数据：true；不是重复数据：false
     */
    private boolean isRepeatImportData(ImportBillData before, ImportBillData after,
                                       Map<String, DynamicObject> numberBillTypeMap) {
        if (before == null || after == null) {
            return false;
        }
        JSONObject beforeData = before.getData();
        JSONObject afterData = after.getData();
        boolean isSettlementTypeSame = false, isDrawerBankNumberSame = false, isDraftBillNoSame = false, isSubBillRangeSame = false;
        // 1.判断结算方式是否相同，商票和银票视为相同
        String beforeNumber = beforeData.getJSONObject("draftbilltype").getString("number");
        // Whether duplicates are checked at all depends on the company of the earlier row of the
        // pair. A company absent from orgNumberMap is always checked.
        JSONObject companyJSONObject = (JSONObject) beforeData.get("company");
        List<DynamicObject> bosOrgs = orgNumberMap.get(companyJSONObject.getString("number"));
        boolean needJudgeRep = true;
        if (!EmptyUtil.isEmpty(bosOrgs)) {
            String ignorejudgere = openParamOrgIdMap.get(bosOrgs.get(0).getLong("id"));
            // 不勾选校验收票的组织，代表需要校验收票的重复性
            needJudgeRep = EmptyUtil.isEmpty(ignorejudgere) || !ignorejudgere.contains("rec");
        }

        // Both types come from the batch map, which holds every number that passed
        // checkDraftBillTypeAndSettlementType.
        DynamicObject beforeDraftBillType = numberBillTypeMap.get(beforeNumber);
        String beforeSettlementType = beforeDraftBillType.getString("settlementtype");
        String afterNumber = afterData.getJSONObject("draftbilltype").getString("number");
        DynamicObject afterDraftBillType = numberBillTypeMap.get(afterNumber);
        String afterSettlementType = afterDraftBillType.getString("settlementtype");
        if ((beforeSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || beforeSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))
                && (afterSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                || afterSettlementType.equals(SettleMentTypeEnum.BANK.getValue()))) {
            isSettlementTypeSame = true;
        } else if (beforeSettlementType.equals(afterSettlementType)) {
            isSettlementTypeSame = true;
        }
        // 2. 判断付款行号码是否相同
        JSONObject beforeJSONObject = beforeData.getJSONObject("drawerbank");
        JSONObject afterJSONObject = afterData.getJSONObject("drawerbank");
        // Banks count as the same when both rows lack one, or when both have equal non-blank
        // numbers. One missing bank, or a blank number on either side, counts as different.
        if (beforeJSONObject == null && afterJSONObject == null) {
            isDrawerBankNumberSame = true;
        } 
        if (beforeJSONObject != null && afterJSONObject != null) {
            String beforeDrawerBankNumber = beforeJSONObject.getString("number");
            String afterDrawerBankNumber = afterJSONObject.getString("number");
            if (EmptyUtil.isNotEmpty(beforeDrawerBankNumber)
                    && EmptyUtil.isNotEmpty(afterDrawerBankNumber)) {
                if (beforeDrawerBankNumber.equals(afterDrawerBankNumber)) {
                    isDrawerBankNumberSame = true;
                }
            }
        }
        // 3. 判断票据号码是否相同
        String beforeDraftBillNo = beforeData.getString("draftbillno");
        String afterDraftBillNo = afterData.getString("draftbillno");
        if (beforeDraftBillNo.equals(afterDraftBillNo)) {
            isDraftBillNoSame = true;
        }

        // 4. 判断子票包范围是否至少部分相同
        boolean beforeIssplit = beforeData.getBoolean("issplit");
        boolean afterIssplit = afterData.getBoolean("issplit");
        if (beforeIssplit && afterIssplit) {
            String beforeSubBillRange = beforeData.getString("subbillrange");
            String afterSubBillRange = afterData.getString("subbillrange");
            // Only the later row's range is parsed into flags. For example "1-100" against
            // "50-150" overlaps and counts as the same range.
            Long startFlag = Long.valueOf(afterSubBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(afterSubBillRange.split("-")[1]);
            if(isSubBillRangeOverlap(beforeSubBillRange, startFlag, endFlag)){
                isSubBillRangeSame = true;
            }
        } else if (!beforeIssplit && !afterIssplit) {
            // 都是非拆分单据
            isSubBillRangeSame = true;
        } else {
            isSubBillRangeSame = false;
        }
        if (needJudgeRep && isSettlementTypeSame && isDrawerBankNumberSame && isDraftBillNoSame && isSubBillRangeSame) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks each row against registered receivable bills with the same draft number in the same
     * settlement group, where BUSINESS and BANK form one group. Rows that fail are removed through
     * the iterator and also collected into the returned list, so callers can remove them from
     * another list holding the same rows.
     */
    private List<ImportBillData> checkDBRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        Iterator<ImportBillData> it = checkedBillDatas.iterator();
        List<ImportBillData> repeatDataList = new ArrayList<>(checkedBillDatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
                // The canonical number written during the field checks is assumed to resolve to a
                // bill type here.
                DynamicObject draftBillType = TmcDataServiceHelper.loadSingleFromCache("cdm_billtype",
                        "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNumberFilter});
                String settlementType = draftBillType.getString("settlementtype");
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                String draftBillNo = data.getString("draftbillno");
                String subBillRange = data.getString("subbillrange");
                boolean issplit = data.getBoolean("issplit");
                // The database comparison only runs when the row has a drawer bank number that
                // matches a bd_bebank record. Otherwise the row is accepted without a database
                // check.
                if (null != data.getJSONObject("drawerbank")
                        && !EmptyUtil.isEmpty(data.getJSONObject("drawerbank").getString("number"))) {
                    String drawerBankNumber = data.getJSONObject("drawerbank").getString("number");
                    QFilter drawerBankNumberFilter = new QFilter("number", "=", drawerBankNumber);
                    DynamicObject drawerBankObj = TmcDataServiceHelper.loadSingleFromCache("bd_bebank", "id,number",
                            new QFilter[]{drawerBankNumberFilter});
                    if (!EmptyUtil.isEmpty(drawerBankObj)) {
                        boolean needJudgeRep = true;
                        JSONObject companyJSONObject = (JSONObject) data.get("company");
                        List<DynamicObject> bosOrgs = orgNumberMap.get(companyJSONObject.getString("number"));
                        if(!EmptyUtil.isEmpty(bosOrgs)){
                            String ignorejudgere = openParamOrgIdMap.get(bosOrgs.get(0).getLong("id"));
                            // 不勾选校验收票的组织，代表需要校验收票的重复性
                            needJudgeRep = EmptyUtil.isEmpty(ignorejudgere) || !ignorejudgere.contains("rec");
                        }

                        // Candidates share the draft number, are in REGISTERED status, have the
                        // RECEIVEBILL rptype, and fall in the matching settlement group.
                        QFilter filters = new QFilter("draftbillno", "=", draftBillNo);

                        if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)
                                || SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
                            String[] types = new String[]{SettleMentTypeEnum.BUSINESS.getValue(),
                                    SettleMentTypeEnum.BANK.getValue()};
                            filters.and(new QFilter("draftbilltype.settlementtype", "in", types));
                        } else {
                            filters.and(new QFilter("draftbilltype.settlementtype", "=", settlementType));
                        }
                        filters.and(new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue()));
                        filters.and(new QFilter("rptype", "=", ReceivePayTypeEnum.RECEIVEBILL.getValue()));
                        DynamicObjectCollection bills = QueryServiceHelper.query("cdm_receivablebill",
                                "id,issplit,drawerbank.id,drawerbank.number,subbillrange",
                                new QFilter[]{filters});
                        // For a type that cannot split, any registered bill with the number is a
                        // duplicate, and so is any match for a splittable type imported unsplit.
                        // Every rejection requires needJudgeRep.
                        if ( needJudgeRep && !isSupportSplit && !bills.isEmpty()) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common"),
                                    draftBillNo));
                        }
                        // 支持拆分，非拆分
                        if (needJudgeRep && isSupportSplit && !issplit && !bills.isEmpty()) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common"),
                                    draftBillNo));
                        }
                        // 已存在非拆分的同号票据
                        boolean isExistNoSplit = false;
                        // A split row can never share a number with an existing unsplit bill, so
                        // one unsplit match is enough to reject it.
                        for (DynamicObject dynamicObject : bills) {
                            boolean isSplitDb = dynamicObject.getBoolean("issplit");
                            if(!isSplitDb){
                                isExistNoSplit = true;
                                break;
                            }
                        }
                        // 支持拆分，拆分
                        if (needJudgeRep && isSupportSplit && issplit && isExistNoSplit) {
                            throw new KDBizException(String.format(
                                    ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common"),
                                    draftBillNo));
                        }
                        // For a split row, each existing bill is a duplicate when its range
                        // overlaps and its drawer bank counts as the same institution.
                        if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange)) {
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            for (DynamicObject bill : bills) {

                                // Loads the financial organisation info of the row's own drawer
                                // bank, which has the same result on every pass of this loop.
                                DynamicObject finOrgInfoBill = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo", "id,bank_cate", new QFilter[]
                                        {new QFilter("bebank", "=", drawerBankObj.getPkValue())});
                                //子票包范围
                                String subBillRangeFrombase = bill.getString("subbillrange");
                                boolean isSameSubBillRange = isSubBillRangeOverlap(subBillRangeFrombase, startFlag,endFlag);
                                // Without financial info, banks count as the same when the
                                // existing bill's bank number starts with the first three
                                // characters of the row's bank number, or with the whole number
                                // when it is shorter.
                                if (EmptyUtil.isEmpty(finOrgInfoBill)) {
                                    String number = drawerBankObj.getString("number");
                                    number = number.substring(0, Math.min(number.length(), 3));
                                    String billdrawerbankNum = bill.getString("drawerbank.number");
                                    if (needJudgeRep
                                            && EmptyUtil.isNoEmpty(billdrawerbankNum)
                                            && billdrawerbankNum.startsWith(number)
                                            && isSameSubBillRange) {
                                        throw new KDBizException(String.format(
                                                ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common"),
                                                draftBillNo));
                                    }
                                } else {
                                    // With financial info, banks count as the same when both have
                                    // the same bank category id. A missing category on either side
                                    // skips that existing bill.
                                    DynamicObject bankCate = finOrgInfoBill.getDynamicObject("bank_cate");
                                    if (EmptyUtil.isEmpty(bankCate)) {
                                        continue;
                                    }
                                    Long id = bankCate.getLong("id");
                                    Long drawerBankDoId = bill.getLong("drawerbank.id");
                                    DynamicObject finOrgInfoBillDo = BusinessDataServiceHelper.loadSingleFromCache("bd_finorginfo", "id,bank_cate", new QFilter[]
                                            {new QFilter("bebank", "=", drawerBankDoId)});
                                    DynamicObject bankCateDo = null;
                                    if (EmptyUtil.isNoEmpty(finOrgInfoBillDo)) {
                                        bankCateDo = finOrgInfoBillDo.getDynamicObject("bank_cate");
                                    }

                                    if (bankCateDo == null) {
                                        continue;
                                    }
                                    Long idDo = bankCateDo.getLong("id");
                                    if (needJudgeRep && id.compareTo(idDo) == 0 &&isSameSubBillRange) {
                                        throw new KDBizException(String.format(
                                                ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common"),
                                                draftBillNo));
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                // A rejected row is logged, recorded for the caller, and removed from the list
                // being iterated.
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    repeatDataList.add(rowData);
                    it.remove();
                }
            }
        }
        return repeatDataList;
    }

    /**
     * Tests whether a stored "start-end" range overlaps the range from startFlag to endFlag. With
     * stored "10-20", flags 15 to 30 overlap through the start, 5 to 12 through the end, and 5 to
     * 25 by covering it, while 21 to 30 do not overlap. A blank stored range, or one without a
     * dash, never overlaps.
     */
    private boolean isSubBillRangeOverlap(String subBillRangeDb, Long startFlag, Long endFlag) {
        if (!StringUtils.isEmpty(subBillRangeDb) && subBillRangeDb.contains("-")) {
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            return (startFlag >= startFlagDb && startFlag <= endFlagDb) ||
                    (endFlag >= startFlagDb && endFlag <= endFlagDb)
                    || (startFlag <= startFlagDb && endFlag >= endFlagDb);
        }
        return false;
    }

    /**
     * When no acceptance date is given and the bill type is BUSINESS or BANK, the issue date is
     * copied in as the acceptance date. Other settlement types, and update rows without a bill
     * type, keep it empty.
     */
    private void setAcceptDate(JSONObject data) {
        String acceptDate = data.getString("acceptdate");
        if (EmptyUtil.isEmpty(acceptDate) && null != data.getJSONObject("draftbilltype")) {
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
            DynamicObject[] draftBillTypes = TmcDataServiceHelper.load("cdm_billtype",
                    "id,settlementtype,defaulttime,defaultunit", new QFilter[]{draftBillTypeNumberFilter});
            if (!EmptyUtil.isEmpty(draftBillTypes)) {
                String settlementType = draftBillTypes[0].getString("settlementtype");
                boolean isAcceptanceBill = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue())
                        || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                if (isAcceptanceBill) {
                    data.put("acceptdate", data.getString("issuedate"));
                }
            }
        }

    }

    /**
     * 根据业务标识的公司编码和名称，缓存组织信息及忽略重复校验的系统参数
     *
     * @param billdatas
     */

    public void cacheBaseData(List<ImportBillData> billdatas) {
        // Gathers the distinct company numbers and names of the batch, loads the matching
        // organisations grouped by number and by name, and then loads their system parameters.
        // dealData runs this before any check because both duplicate checks depend on the
        // resulting maps.
        Set<String> companyNameSet = new HashSet<>(16);
        Set<String> companyNumberSet = new HashSet<>(16);
        Set<String> orgNameSet = new HashSet<>(16);
        Set<String> orgNumberSet = new HashSet<>(16);
        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            JSONObject companyJSON = data.getJSONObject("company");
            if (companyJSON != null) {
                String companyNumber = companyJSON.getString("number");
                String companyName = companyJSON.getString("name");
                if (EmptyUtil.isNotEmpty(companyNumber)) {
                    companyNumberSet.add(companyNumber);
                    orgNumberSet.add(companyNumber);
                }

                if (EmptyUtil.isNotEmpty(companyName)) {
                    companyNameSet.add(companyName);
                    orgNameSet.add(companyName);
                }
            }
        }
        // Each map is rebuilt from its own query, replacing what an earlier batch left. groupingBy
        // keeps every organisation that shares a number or name.
        if (EmptyUtil.isNoEmpty(orgNumberSet) || EmptyUtil.isNoEmpty(orgNameSet)) {
            DynamicObjectCollection orgNumberColl = QueryServiceHelper.query("bos_org", "id,name,number",
                    new QFilter[]{new QFilter("number", "in", orgNumberSet)});
            orgNumberMap = orgNumberColl.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
            DynamicObjectCollection orgNameColl = QueryServiceHelper.query("bos_org", "id,name,number",
                    new QFilter[]{new QFilter("name", "in", orgNameSet)});
            orgNameMap = orgNameColl.stream().collect(Collectors.groupingBy(e -> e.getString("name")));

        }

        getCompanySystemParam(companyNameSet, companyNumberSet);
    }

    /**
     * Collects the ids of organisations matched by number or by name into one set, reads their
     * system parameters, and stores every non-empty ignorejudgere value under the organisation id.
     */
    private void getCompanySystemParam(Set<String> companyNameSet, Set<String> companyNumberSet) {
        if (EmptyUtil.isNoEmpty(companyNumberSet) || EmptyUtil.isNoEmpty(companyNameSet)) {
            Set<Long> companyIdSet = new HashSet<>(16);
            DynamicObjectCollection companyNumberColl = QueryServiceHelper.query("bos_org", "id,name,number",
                    new QFilter[]{new QFilter("number", "in", companyNumberSet)});
            Set<Long> idByNumber = companyNumberColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            DynamicObjectCollection companyNameColl = QueryServiceHelper.query("bos_org", "id,name,number",
                    new QFilter[]{new QFilter("name", "in", companyNameSet)});
            Set<Long> idByName = companyNameColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(idByNumber) && idByNumber.size() > 0) {
                companyIdSet.addAll(idByNumber);
            }
            if (EmptyUtil.isNoEmpty(idByName) && idByName.size() > 0) {
                companyIdSet.addAll(idByName);
            }
            if (EmptyUtil.isNoEmpty(companyIdSet) && companyIdSet.size() > 0) {
                // The parameter map is keyed by the organisation id as text, which is parsed back
                // to a Long to match the ids used by the duplicate checks.
                Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
                for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps
                        .entrySet()) {
                    String keyId = paraMap.getKey();
                    Map<String, Object> valueMap = paraMap.getValue();
                    if (EmptyUtil.isNoEmpty(valueMap)) {
                        String ignorejudgere = (String) valueMap.get("ignorejudgere");
                        if (EmptyUtil.isNoEmpty(ignorejudgere)) {
                            openParamOrgIdMap.put(Long.parseLong(keyId), ignorejudgere);
                        }
                    }
                }
            }
        }
    }


}
