/*
 * Checks and fills in spreadsheet rows for payable draft bills before the platform saves them.
 * beforeSave reads the import type and key fields from the import options. cacheBaseData then
 * scans every row once and batch-queries accounts, banks, bill types, organisations, suppliers,
 * customers, users, guarantee contracts and company parameters into the instance maps. The add,
 * override and add-plus-override paths run per-row checks that resolve references from those maps,
 * fill defaults, and look for duplicate draft numbers both inside the file and among registered
 * bills. A failing row is logged as failed and removed from the list, and checkDrawer must run
 * before the party checks because they read the drawerId it sets.
 */
package kd.tmc.cdm.opplugin.payablebill;

import com.alibaba.fastjson.JSONArray;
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
import java.util.Objects;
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
import kd.tmc.cdm.common.enums.DraftBillStatusEnum;
import kd.tmc.cdm.common.enums.ReceivePayTypeEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.BaseDataHelper;
import kd.tmc.cdm.common.helper.DraftHelper;
import kd.tmc.cdm.common.helper.SystemParameterHelper;
import kd.tmc.fbp.common.util.DateUtils;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据导入插件
 **/
public class PayableBillImportOp extends BatchImportPlugin {
    /**
     * Value of the importtype option that selects the add-only path in dealData.
     */
    private static final String NEW = "new";
    /**
     * Value of importtype that selects the override path. Any other value, including a missing
     * option, takes the add-plus-override path.
     */
    private static final String OVERRIDE = "override";
    /**
     * Option key read from the import context to choose the processing path.
     */
    private static final String IMPORT_TYPE = "importtype";
    /**
     * Option key whose value is a comma-separated list of field names. queryBillsByKeyFields uses
     * these fields to find the stored bill that a row overrides.
     */
    private static final String KEY_FIELDS = "KeyFields";

    private static final Log LOGGERTOOL = LogFactory.getLog(PayableBillImportOp.class);

    /**
     * 是否批量导入
     **/
    @Override
    protected boolean isForceBatch() {
        // Always true. The lookups built in cacheBaseData are written to serve every row of the
        // list passed to beforeSave, rather than one row at a time.
        return true;
    }

    /**
     * 启用应付申请单参数的公司id缓存
     ***/
    private Map<Long, Set<String>> companyIdAndApplyBillTypesMap = new HashMap<>(16);

    /**
     * 客户编码/名称和对象缓存
     ***/
    private Map<String, List<DynamicObject>> customerNumberMap = new HashMap<>(16);
    /**
     * Name-keyed maps like this one are replaced wholesale by cacheBaseData. One name can map
     * to several records, and every reader takes element 0 of the list.
     */
    private Map<String, List<DynamicObject>> customerNameMap = new HashMap<>(16);

    /**
     * 人员编码/名称和对象缓存
     ***/
    private Map<String, List<DynamicObject>> userNumberMap = new HashMap<>(16);
    private Map<String, List<DynamicObject>> userNameMap = new HashMap<>(16);

    /**
     * 业务主体编码/名称和对象缓存
     ***/
    private Map<String, List<DynamicObject>> orgNumberMap = new HashMap<>(16);
    /**
     * orgNumberMap and orgNameMap serve drawer companies, accepter companies, bos_org payees and
     * promisers, and the fund company, because cacheBaseData feeds all of them into the same
     * sets. Unlike the supplier, customer, user and financial-org queries, the org queries carry
     * no enable filter.
     */
    private Map<String, List<DynamicObject>> orgNameMap = new HashMap<>(16);

    /**
     * 供应商编码/名称和对象缓存
     ***/
    private Map<String, List<DynamicObject>> supplyNumberMap = new HashMap<>(16);
    /**
     * Only supplier records whose enable field equals 1 are loaded, so a disabled supplier never
     * resolves.
     */
    private Map<String, List<DynamicObject>> supplyNameMap = new HashMap<>(16);

    /**
     * 票据类型编码/名称和对象缓存
     ***/
    private Map<String, List<DynamicObject>> billtypeNumberMap = new HashMap<>(16);
    /**
     * Loaded from cdm_billtype together with settlementtype, defaulttime, defaultunit and
     * isproofofcredit, so later checks read these values without further queries. Most checks
     * require the row's bill type number to be present in billtypeNumberMap.
     */
    private Map<String, List<DynamicObject>> billtypeNameMap = new HashMap<>(16);
    /**
     * 银行账号和账户对象缓存
     ***/
    private Map<String, List<DynamicObject>> accountNumberAndAccMap = new HashMap<>(16);
    /**
     * 银行账户维护信息id和对象缓存
     ***/
    private Map<Long, List<DynamicObject>> am_accountIdAndAmDyMap = new HashMap<>(16);
    /**
     * 银行id和对象缓存
     ***/
    private Map<Long, DynamicObject> bank_idAndDyMap = new HashMap<>(16);
    /**
     * 财务组织id和对象缓存——number组织
     ***/
    private Map<String, List<DynamicObject>> bdFinorgNumberMap = new HashMap<>(16);

    /**
     * 财务组织id和对象缓存——name组织
     ***/
    private Map<String, List<DynamicObject>> bdFinorgNameMap = new HashMap<>(16);

    /**
     * 导入数据票据号码与对应数据缓存
     ***/
    private Map<String, List<DynamicObject>> draftbillnoAndDyMap = new HashMap<>(16);
    /**
     * 银行账户id和银行缓存（通联行号）
     ***/
    private Map<Long, String> accountAndBankMap = new HashMap<>(16);

    /**
     * Settlement-type values of the two acceptance-draft kinds. Duplicate checks treat any bill in
     * this set as the same kind, so a commercial draft and a bank draft with equal numbers can
     * collide.
     */
    private Set<String> draftTypeSet = Stream.of(SettleMentTypeEnum.BUSINESS.getValue(), SettleMentTypeEnum.BANK.getValue()).collect(Collectors.toSet());

    /**
     * Id of the drawer resolved for the row currently being checked. checkDrawer resets it to -1
     * on every row and leaves it at -1 when nothing matches. setBaseDataAndText, setBaseDataByText
     * and checkDrawerWithContract read it, so it is valid only for the current row and only after
     * checkDrawer has run.
     */
    private Long drawerId;

    /**
     * Maps each row's rowNum value to the guaranteed-org ids of its guarantee contracts with
     * status C. Every row processed by cacheBaseData gets an entry, which is an empty set when
     * the row lists no contract.
     */
    private Map<String, Set<Long>> numToContractMap = new HashMap<>(16);
    /**
     * Maps a company id to its ignorejudgere parameter text. When that text contains "pay", the
     * duplicate-number checks for that company's rows are skipped.
     */
    Map<Long, String> openParamOrgIdMap = new HashMap<>(16);

    /**
     * Cache of resolved party records, keyed by number or name, then target field, then drawerId,
     * for example "S01_receiver_1001". The drawer id is part of the key because the supplier and
     * customer authorisation filter depends on it.
     */
    private Map<String, DynamicObject> baseDataMap = new HashMap<>(16);

    /**
     * Maps billno to billstatus for existing bills. It is filled by checkParams and
     * checkUpdateParams, and checkAccepter reads it when a row carries no billstatus of its own.
     */
    private Map<String, String> billStatusMap = new HashMap<>(16);

    /**
     * 导入类型：新增——new 覆盖——override 新增+覆盖——default
     */
    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("super.beforeSave >>> start...");
        super.beforeSave(billdatas, logger);
        LOGGERTOOL.info("super.beforeSave >>> end...");
        // The option map carries the importtype and KeyFields values that dealData branches on.
        Map<String, Object> options = this.ctx.getOption();
        // 数据处理
        dealData(billdatas, logger, options);
        LOGGERTOOL.info("beforeSave >>> end...");
    }

    /**
     * Loads the lookups once for the whole list before branching, so every path below reads the
     * same caches. An empty or null list skips all processing.
     */
    private void dealData(List<ImportBillData> billdatas, ImportLogger logger, Map<String, Object> options) {
        Object importType = options.get(IMPORT_TYPE);
        Object keyFields = options.get(KEY_FIELDS);
        if (EmptyUtil.isNoEmpty(billdatas)) {
            // Must come first, because every later check only reads the maps this call fills.
            cacheBaseData(billdatas);

            // String.valueOf turns a missing option into "null". That matches neither constant, so
            // a missing option falls into the add-plus-override branch.
            LOGGERTOOL.info("dealData >>> importType is:" + importType + ",billdatas.size is:" + billdatas.size());
            // 根据导入类型进行不同的处理
            if (NEW.equals(String.valueOf(importType))) {
                //新增
                handleAddData(billdatas, logger);
                LOGGERTOOL.info("handleAddData >>> end...");
            } else if (OVERRIDE.equals(String.valueOf(importType))) {
                //覆盖
                handleUpdateData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateData >>> end...");
            } else {
                //新增+覆盖
                handleUpdateAddData(billdatas, logger, keyFields);
                LOGGERTOOL.info("handleUpdateAddData >>> end...");
            }
        }
    }


    /**
     * Runs the three add-path stages in order, and each stage removes its failing rows from the
     * same list. The returned list is therefore billdatas itself, minus every row logged as
     * failed. Field checks come first because the duplicate checks assume issplit, subbillrange
     * and draftbilltype have already been normalised.
     */
    private List<ImportBillData> handleAddData(List<ImportBillData> billdatas, ImportLogger logger) {
        LOGGERTOOL.info("handleAddData >>> checkParams start...");
        // 校验
        List<ImportBillData> checkedBillDatas = checkParams(billdatas, logger);

        LOGGERTOOL.info("handleAddData >>> checkImportRepeatDraftBillNo start...");
        // 校验excel数据的票号是否重复
        checkedBillDatas = checkImportRepeatDraftBillNo(checkedBillDatas, logger);

        // The database check returns the rows it rejected, but its iterator has already removed
        // them from checkedBillDatas, so that return value is not needed here.
        LOGGERTOOL.info("handleAddData >>> checkDBRepeatDraftBillNo start...");
        // 校验数据库中重复数据
        checkDBRepeatDraftBillNo(checkedBillDatas, logger);
        return checkedBillDatas;
    }

    /**
     * Override path. Rows are validated with the looser update checks. Only rows whose draft
     * number differs from the stored bill's number are checked against the database, because an
     * unchanged number is the one the stored bill already carries.
     */
    private List<ImportBillData> handleUpdateData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        LOGGERTOOL.info("handleUpdateData >>> checkUpdateParams start...");
        // 校验
        List<ImportBillData> checkedBillDatas = checkUpdateParams(billdatas, logger);

        LOGGERTOOL.info("handleUpdateData >>> getNeedCheckRepeatData start...");
        // 获取需要判断数据库中重复的数据
        List<ImportBillData> needCheckRepeatList = getNeedCheckRepeatData(checkedBillDatas, logger, keyFields);

        LOGGERTOOL.info("handleUpdateData >>> checkDBRepeatDraftBillNo start...");
        // 校验数据库中重复数据
        List<ImportBillData> repeatDataList = checkDBRepeatDraftBillNo(needCheckRepeatList, logger);

        // checkDBRepeatDraftBillNo removed its failures only from needCheckRepeatList, which is a
        // separate list, so they are removed from checkedBillDatas here as well.
        LOGGERTOOL.info("handleUpdateData >>> removeErrorData start...");
        // 原始数据中移除repeatDataList的数据
        removeErrorData(checkedBillDatas, repeatDataList);
        return checkedBillDatas;

    }

    /**
     * Splits rows by whether queryBillsByKeyFields finds a stored bill, then runs the override and
     * add paths on two separate lists. Those paths prune only their own lists, so at the end every
     * row of billdatas that is not among the survivors is removed. Example: r1 is found and
     * passes, r2 is not found and fails a check, r3 is not found and passes; the survivors are r1
     * and r3, so r2 is removed from billdatas.
     */
    private void handleUpdateAddData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        final List<ImportBillData> needUpdateDataList = new ArrayList<>(billdatas.size());
        final List<ImportBillData> needAddDataList = new ArrayList<>(billdatas.size());
        final List<ImportBillData> errorDataList = new ArrayList<>(billdatas.size());
        for (ImportBillData rowData : billdatas) {
            JSONObject data = rowData.getData();
            // 查询数据库
            DynamicObject payablebill = queryBillsByKeyFields(data, keyFields);
            // A null result means no stored bill matched all key fields, so the row is treated as
            // new.
            if (!EmptyUtil.isEmpty(payablebill)) {
                needUpdateDataList.add(rowData);
            } else {
                // 数据库查不到
                needAddDataList.add(rowData);
            }
        }
        // 覆盖处理
        List<ImportBillData> updatedResultList = handleUpdateData(needUpdateDataList, logger, keyFields);
        // 新增处理
        List<ImportBillData> addedResultList = handleAddData(needAddDataList, logger);

        // 处理失败的数据
        updatedResultList.addAll(addedResultList);
        // Starting from every row and subtracting the survivors yields exactly the rows that
        // either path rejected.
        errorDataList.addAll(billdatas);
        errorDataList.removeAll(updatedResultList);
        removeErrorData(billdatas, errorDataList);
    }

    /**
     * 根据字段查询票据
     **/
    private DynamicObject queryBillsByKeyFields
            (JSONObject data, Object keyFields) {
        // 获取唯一标识字段
        List<String> uniqueKeyFields = new ArrayList<>(8);
        // Builds one equality filter per key field from the row's value, converting by JSON type,
        // and returns the first matching cdm_payablebill with id and draftbillno, or null. With no
        // key fields the filter array is empty.
        if (!EmptyUtil.isEmpty(keyFields)) {
            String fieldStrs = String.valueOf(keyFields);
            String[] fields = fieldStrs.split(",");
            // Blank names from doubled commas are dropped, so "draftbillno,,company" gives the two
            // fields draftbillno and company.
            uniqueKeyFields = Arrays.asList(fields).stream().filter(StringUtils::isNotEmpty).collect(Collectors.toList());
        }
        // 拼接查询条件
        List<QFilter> filters = new ArrayList<>(uniqueKeyFields.size());
        for (String field : uniqueKeyFields) {
            Object fieldObject = data.get(field);
            // Reference fields arrive as objects and are matched on their number; for example,
            // {"number":"C01"} under company gives company.number = C01. JSONObject is tested
            // before Map because a fastjson JSONObject is itself a Map.
            if (fieldObject instanceof JSONObject) {
                Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                filters.add(new QFilter(field + ".number", "=", fieldMap.get("number")));
            } else if (fieldObject instanceof String) {
                // Cell text is converted to the stored type: amount becomes a BigDecimal, any
                // field whose name contains "date" is parsed as yyyy-MM-dd, id becomes a Long, and
                // everything else is compared as text. A non-numeric amount or id throws
                // NumberFormatException.
                if (StringUtils.equals("amount", field)) {
                    BigDecimal bigDecimal = new BigDecimal(String.valueOf(fieldObject));
                    filters.add(new QFilter(field, "=", bigDecimal));
                } else if (StringUtils.contains(field, "date")) {
                    // 处理时间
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
                // Among other map values, only description is used, and it is matched on its zh_CN
                // entry. Any other map-valued field adds no filter.
                if (StringUtils.equals("description", field)) {
                    Map<String, Object> fieldMap = (Map<String, Object>) fieldObject;
                    filters.add(new QFilter(field, "=", fieldMap.get("zh_CN")));
                }
            } else if (fieldObject instanceof Integer || fieldObject instanceof Double || fieldObject instanceof BigDecimal) {
                filters.add(new QFilter(field, "=", fieldObject));
            } else if (fieldObject instanceof Boolean) {
                // Booleans are matched against the stored values 1 and 0.
                Boolean fieldFlag = (Boolean) fieldObject;
                if (fieldFlag) {
                    filters.add(new QFilter(field, "=", 1));
                } else {
                    filters.add(new QFilter(field, "=", 0));
                }
            }
        }
        // Values of any other type, including a missing cell, add no filter, so that key field
        // does not narrow the search.
        return QueryServiceHelper.queryOne("cdm_payablebill", "id,draftbillno", filters.toArray(new QFilter[0]));
    }

    /**
     * 原始数据中移除有错误的数据
     **/
    private void removeErrorData(List<ImportBillData> checkedBillDatas, List<ImportBillData> errorDataList) {
        // Removes each listed row from checkedBillDatas with List.remove, which drops the first
        // element equal to it. Rows that are not present are ignored.
        Iterator<ImportBillData> it = errorDataList.iterator();
        while (it.hasNext()) {
            ImportBillData rowData = it.next();
            checkedBillDatas.remove(rowData);
        }
    }


    /**
     * Full validation for new rows. It first loads the status of any existing bills whose billno
     * appears in the batch, then runs every check on each row in a fixed order. The first
     * exception stops that row: its message is logged against the row's start index and the row is
     * removed through the iterator. Returns the same list instance, now pruned.
     */
    private List<ImportBillData> checkParams(List<ImportBillData> billdatas, ImportLogger logger) {
        Iterator<ImportBillData> it = billdatas.iterator();
        // 缓存当前导入条的草稿类型及对应的承兑到期日group
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);

        // 缓存(billno,billstatus)
        Set<String> billnos = billdatas.stream().map(row -> row.getData().getString("billno")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        // A single query covers all billnos. checkAccepter uses the result to refuse a row whose
        // billno belongs to a stored bill whose status is not A.
        if (EmptyUtil.isNoEmpty(billnos)){
            DynamicObjectCollection statusResults = QueryServiceHelper.query("cdm_payablebill","billno,billstatus",new QFilter[]{new QFilter("billno","in",billnos)});
            for (DynamicObject result : statusResults) {
                billStatusMap.put(result.getString("billno"),result.getString("billstatus"));
            }
        }
        while (it.hasNext()) {
            // Reset on every row, so a message from an earlier row cannot fail this one.
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            // Order matters here. checkSplitInfoAndAmount defaults issplit before
            // checkDraftBillTypeAndSettlementType unboxes it. checkDrawer sets drawerId before the
            // receiver and promiser checks build cache keys with it. checkEntryGcontract then
            // compares that drawerId with the contract's guaranteed orgs.
            try {
                // 检查出票人账号
                checkDraweraccount(data);

                //检查是否拆分、票面金额(子票包金额)处理
                checkSplitInfoAndAmount(data);

                // 检查票据类型和承兑类型的一致性及拆分
                checkDraftBillTypeAndSettlementType(data);

                // 检查出票人
                checkDrawer(data);

                // 校验收票人数据
                checkReceiver(data);

                // 校验承兑人数据
                checkAccepter(data);

                // 校验承兑担保人数据
                checkAcceptPromiser(data);

                // 校验出票人保证人数据
                checkIssuePromiser(data);

                // 检查资金组织是否启用应付申请参数
                checkCompanyEnablePayableApply(data);


                // 后台信息
                backgroundInfoClear(data);
                //校验承兑日期
                setAcceptDate(data);

                //处理担保合同信息
                checkEntryGcontract(data);

                //校验票据包含保证金信息
                checkSurety(data);

                // 设置票据到期日
                setDraftExpireDate(data, draftTypeIdAndValidDataMap);

            } catch (Exception exc) {
                // Any exception, not only KDBizException, becomes a row failure. An exception
                // without a message fails the row with its class name.
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    // Removing through the iterator keeps the loop valid and shrinks the caller's
                    // list in place.
                    it.remove();
                }
            }
        }
        return billdatas;
    }

    /**
     * Guarantee-contract entries are accepted only when paybilltype contains assure, pledge or
     * mortgage. An empty paybilltype counts as not a guarantee type.
     */
    private void checkEntryGcontract(JSONObject data) {
        BigDecimal amount = data.getBigDecimal("amount");
        String payBillType = data.getString("paybilltype");
        boolean isNotGuaranteeType = EmptyUtil.isEmpty(payBillType) || (!payBillType.contains("assure") && !payBillType.contains("pledge") && !payBillType.contains("mortgage"));

        // 解析担保合同信息
        JSONArray gContracts = data.getJSONArray("entry_gcontract");

        // A row without entries has nothing to check or fill, and skips the drawer-versus-contract
        // check as well.
        if (gContracts == null || gContracts.size() == 0){
            return;
        }
        //处理导入担保单据信息
        if (gContracts != null && gContracts.size() > 0 && isNotGuaranteeType) {
            throw new KDBizException(ResManager.loadKDString("担保方式不包含担保，无法导入担保单据编号。", "CdmBizResource_139", "tmc-cdm-common", new Object[0]));
        }

        // Runs only when entries exist and the type check has passed. It relies on the drawerId
        // that checkDrawer set for this row.
        checkDrawerWithContract(data);

        //包含担保合同分录时，guarantee 默认为“,2,4,5,”
        data.put("guarantee", ",2,4,5,");
        // Each entry gets defaults: gamount takes the bill amount when blank, gratio becomes 100
        // when blank, and gstatus is always set to A. Example: a bill amount of 50000 with blank
        // gamount and gratio gives entries of 50000 and 100.
        for (int i = 0; i < gContracts.size(); i++) {
            JSONObject gContract = gContracts.getJSONObject(i);
            BigDecimal gamount = gContract.getBigDecimal("gamount");
            if (EmptyUtil.isEmpty(gamount)) {
                gContract.put("gamount", amount);
            }
            Object gratio = gContract.get("gratio");
            if (EmptyUtil.isEmpty(gratio)) {
                gContract.put("gratio", 100);
            }
            gContract.put("gstatus", "A");
        }
    }

    private void checkSurety(JSONObject data) {
        // A row with surety entries must carry suretymoney. Rows without entries pass whatever
        // suretymoney holds.
        JSONArray suretyEntries = data.getJSONArray("entry_surety");
        if (suretyEntries == null || suretyEntries.size() <= 0) {
            return;
        }
        BigDecimal suretyMoney = data.getBigDecimal("suretymoney");
        if (EmptyUtil.isEmpty(suretyMoney)) {
            throw new KDBizException(ResManager.loadKDString("票据包含保证金分录，请录入保证金金额。", "CdmBizResource_139_1", "tmc-cdm-common", new Object[0]));
        }

    }

    private void checkDrawerWithContract(JSONObject data) {
        String rowNum = data.getString("rowNum");
        Set<Long> guaranteedOrgIds = numToContractMap.get(rowNum);
        // Reads the guaranteed-org set that cacheBaseData stored under this row's rowNum. An
        // empty set passes, whether the row had no contracts or none with status C.
        if (guaranteedOrgIds.size() == 0) {
            return;
        }
        // An unresolved drawer (-1) passes; otherwise the drawer id must be in the set. Example:
        // orgs {1001, 1002} with drawerId 1003 fails.
        if (drawerId != -1L && !guaranteedOrgIds.contains(drawerId)) {
            throw new KDBizException(ResManager.loadKDString("出票人不在对应担保合同的被担保人范围，请确认。", "CdmBizResource_139_2", "tmc-cdm-opplugin", new Object[0]));
        }
    }

    /**
     * Override-path variant of checkParams. The drawer account, amount and bill type checks run
     * only when the row supplies those columns, so a partial row is not forced to repeat them. The
     * company apply-parameter check and the guarantee-entry defaults are not run. The party,
     * status, date and surety checks run as in checkParams, and failing rows are logged and
     * removed in the same way.
     */
    private List<ImportBillData> checkUpdateParams(List<ImportBillData> billdatas, ImportLogger logger) {
        // 缓存当前导入条的草稿类型及对应的承兑到期日group
        Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap = new HashMap<>(16);

        // 缓存(billno,billstatus): an overridden row without billstatus is checked against the
        // status of the stored bill
        Set<String> billnos = billdatas.stream().map(row -> row.getData().getString("billno")).filter(StringUtils::isNotEmpty).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(billnos)) {
            for (DynamicObject result : QueryServiceHelper.query("cdm_payablebill", "billno,billstatus", new QFilter[]{new QFilter("billno", "in", billnos)})) {
                billStatusMap.put(result.getString("billno"), result.getString("billstatus"));
            }
        }
        Iterator<ImportBillData> it = billdatas.iterator();
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                // 检查出票人账号
                JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
                // Only a non-blank account number triggers checkDraweraccount, so that method's
                // required-field errors cannot arise for a row that leaves the column out.
                if (bankAccountNumberJSON != null) {
                    String bankAccountNumber = bankAccountNumberJSON.getString("bankaccountnumber");
                    if (StringUtils.isNotEmpty(bankAccountNumber)) {
                        checkDraweraccount(data);
                    }
                }

                //检查是否拆分、票面金额(子票包金额)处理
                String amount = data.getString("amount");
                // The split and amount check, which also defaults issplit, runs only when amount
                // is present. The bill type check below unboxes issplit, so it relies on this
                // default having been applied.
                if (EmptyUtil.isNotEmpty(amount)) {
                    checkSplitInfoAndAmount(data);
                }

                // 检查票据类型和承兑类型的一致性及拆分
                JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
                if (!EmptyUtil.isEmpty(draftBillTypeNumberJSON)) {
                    checkDraftBillTypeAndSettlementType(data);
                }

                // 检查出票人
                checkDrawer(data);

                // 校验收票人数据
                checkReceiver(data);

                // 校验承兑人数据
                checkAccepter(data);

                // 校验承兑担保人数据
                checkAcceptPromiser(data);

                // 校验出票人保证人数据
                checkIssuePromiser(data);

                // 后台信息
                backgroundInfoClear(data);
                //校验承兑日期
                setAcceptDate(data);

                // Called directly rather than through checkEntryGcontract. Guarantee entries on an
                // overridden row get no defaults, but the drawer must still fall within the
                // contract's guaranteed orgs.
                checkDrawerWithContract(data);

                //校验票据包含保证金信息
                checkSurety(data);

                // 设置票据到期日
                setDraftExpireDate(data, draftTypeIdAndValidDataMap);
            } catch (Exception exc) {
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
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
     * 获取需判断数据库中重复的数据
     **/
    private List<ImportBillData> getNeedCheckRepeatData(List<ImportBillData> billdatas, ImportLogger logger, Object keyFields) {
        // Returns the rows whose draft number would change the stored bill's number. Example: the
        // stored bill has D1; a row with D2 is returned, while a row with D1 is not. A row with a
        // blank draftbillno, or one that matches no stored bill, is not returned. Lookup errors
        // are logged and that row is removed from billdatas.
        Iterator<ImportBillData> it = billdatas.iterator();
        List<ImportBillData> needCheckRepeatList = new ArrayList<>(billdatas.size());
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                boolean isUpdateDraftBillNoFlag = false;

                // 查询数据库中该票号是否被修改
                DynamicObject payablebill = queryBillsByKeyFields(data, keyFields);
                if (!EmptyUtil.isEmpty(payablebill)) {
                    String draftbillnoUpdate = data.getString("draftbillno");
                    String draftbillnoDB = payablebill.getString("draftbillno");
                    if (EmptyUtil.isNotEmpty(draftbillnoUpdate)) {
                        isUpdateDraftBillNoFlag = !StringUtils.equals(draftbillnoUpdate, draftbillnoDB);
                    }
                }
                // 如果该票号被修改则判断该票号否为数据库重复数据
                if (isUpdateDraftBillNoFlag) {
                    needCheckRepeatList.add(rowData);
                }
            } catch (Exception exc) {
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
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
     * A single pass over all rows gathers every number and name that later checks will look up.
     * One or two queries per entity then fill the caches, so the per-row checks need no per-row
     * queries apart from checkAccepter's bill-type read. A row without a draftbilltype object
     * adds no bill type here and fails its own checks.
     */
    private void cacheBaseData(List<ImportBillData> billdatas) {
        // 出票人银行账户
        Set<String> bankAccountNumberSet = new HashSet<>(16);

        // 票据类型
        Set<String> draftBillTypeNumberSet = new HashSet<>(16);
        Set<String> draftBillTypeNameSet = new HashSet<>(16);

        // 财务组织
        Set<String> bdFinorgNameSet = new HashSet<>(16);
        Set<String> bdFinorgNumberSet = new HashSet<>(16);

        //资金组织
        Set<String> orgNameSet = new HashSet<>(16);
        Set<String> orgNumberSet = new HashSet<>(16);

        //供应商
        Set<String> supplyNameSet = new HashSet<>(16);
        Set<String> supplyNumberSet = new HashSet<>(16);

        //客户
        Set<String> customerNameSet = new HashSet<>(16);
        Set<String> customerNumberSet = new HashSet<>(16);
        //人员
        Set<String> userNameSet = new HashSet<>(16);
        Set<String> userNumberSet = new HashSet<>(16);

        Set<String> companyNameSet = new HashSet<>(16);

        Set<String> companyNumberSet = new HashSet<>(16);

        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            // 每行单独收集担保合同及被担保人
            Set<String> contractNoSet = new HashSet<>(16);
            // The contract and org sets are created per row, so each rowNum maps only to its own
            // contracts.
            Set<Long> guaranteedOrgIds = new HashSet<>(16);
            // 解析担保合同信息
            JSONArray contractEntrys = data.getJSONArray("entry_gcontract");
            String rowNum = data.getString("rowNum");

            if (contractEntrys != null && contractEntrys.size() > 0) {
                for (int i = 0; i < contractEntrys.size(); ++i) {
                    JSONObject contractEntry = contractEntrys.getJSONObject(i);
                    String contractNo = contractEntry.getJSONObject("gcontract").getString("billno");
                    if (contractNo != null && !contractNo.equals("")) {
                        contractNoSet.add(contractNo);
                    }
                }
                // Only contracts whose billstatus equals C count. Their guaranteed orgs come back
                // as one result row per entry, and all of them are merged into one id set.
                QFilter qFilter = new QFilter("billno", "in", contractNoSet);
                qFilter.and(new QFilter("billstatus", "=", "C"));
                DynamicObjectCollection guaranteeContracts = QueryServiceHelper.query("gm_guaranteecontract", "id,billno,entry_guaranteedorg.b_guaranteedorg", new QFilter[]{qFilter});
                guaranteedOrgIds = guaranteeContracts.stream().map(o -> o.getLong("entry_guaranteedorg.b_guaranteedorg")).collect(Collectors.toSet());
            }
            // Stored for every row, with an empty set when the row has no contracts.
            numToContractMap.put(rowNum, guaranteedOrgIds);

            // 出票人银行账户
            JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
            if (bankAccountNumberJSON != null) {
                String bankAccountNumber = bankAccountNumberJSON.getString("bankaccountnumber");
                if (EmptyUtil.isNoEmpty(bankAccountNumber)) {
                    bankAccountNumberSet.add(bankAccountNumber);
                }
            }

            // 票据类型
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            if (draftBillTypeNumberJSON != null) {
                String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
                String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
                if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
                    draftBillTypeNumberSet.add(draftBillTypeNumber);
                }
                if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                    draftBillTypeNameSet.add(draftBillTypeName);
                }
            }

            // 获取出票人（财务组织)
            JSONObject drawerorgJSON = data.getJSONObject("drawerorg");
            if (EmptyUtil.isNoEmpty(drawerorgJSON)) {
                String drawerorgNumber = drawerorgJSON.getString("number");
                String drawerorgName = drawerorgJSON.getString("name");
                if (EmptyUtil.isNotEmpty(drawerorgNumber)) {
                    bdFinorgNumberSet.add(drawerorgNumber);
                }
                if (EmptyUtil.isNotEmpty(drawerorgName)) {
                    bdFinorgNameSet.add(drawerorgName);
                }
            }
            // A bare drawer name could be either a financial org or a business org, so it is added
            // to both name sets. checkDrawer later chooses between them by settlement type.
            String drawerName = data.getString("drawername");
            if (EmptyUtil.isNotEmpty(drawerName)) {
                bdFinorgNameSet.add(drawerName);
                orgNameSet.add(drawerName);
            }
            // 获取出票人（业务主体)
            JSONObject drawercompanyJSON = data.getJSONObject("drawercompany");
            if (!EmptyUtil.isEmpty(drawercompanyJSON)) {
                String drawercompanyNumber = drawercompanyJSON.getString("number");
                String drawercompanyName = drawercompanyJSON.getString("name");
                if (EmptyUtil.isNotEmpty(drawercompanyNumber)) {
                    orgNumberSet.add(drawercompanyNumber);
                }
                if (EmptyUtil.isNotEmpty(drawercompanyName)) {
                    orgNameSet.add(drawercompanyName);
                }
            }

            //获取收款人名称
            String payeeType = data.getString("payeetype");
            String receiveName = data.getString("receivername");
            // Payee parties are routed by payeetype into the supplier, org, customer or user sets.
            // A receiver object supplies both number and name; otherwise only receivername is
            // used. An unknown type collects nothing.
            if (EmptyUtil.isNotEmpty(payeeType)) {
                JSONObject receiverJSON = data.getJSONObject("receiver");
                if (EmptyUtil.isNoEmpty(receiverJSON)) {
                    String receiverNumber = receiverJSON.getString("number");
                    String receiverName = receiverJSON.getString("name");
                    switch (payeeType) {
                        case "bd_supplier":
                            if (EmptyUtil.isNoEmpty(receiverNumber)) {
                                supplyNumberSet.add(receiverNumber);
                            }
                            if (EmptyUtil.isNoEmpty(receiverName)) {
                                supplyNameSet.add(receiverName);
                            }
                            break;
                        case "bos_org":
                            if (EmptyUtil.isNoEmpty(receiverNumber)) {
                                orgNumberSet.add(receiverNumber);
                            }
                            if (EmptyUtil.isNoEmpty(receiverName)) {
                                orgNameSet.add(receiverName);
                            }
                            break;
                        case "bd_customer":
                            if (EmptyUtil.isNoEmpty(receiverNumber)) {
                                customerNumberSet.add(receiverNumber);
                            }
                            if (EmptyUtil.isNoEmpty(receiverName)) {
                                customerNameSet.add(receiverName);
                            }
                            break;
                        case "bos_user":
                            if (EmptyUtil.isNoEmpty(receiverNumber)) {
                                userNumberSet.add(receiverNumber);
                            }
                            if (EmptyUtil.isNoEmpty(receiverName)) {
                                userNameSet.add(receiverName);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (EmptyUtil.isNotEmpty(receiveName)) {
                    switch (payeeType) {
                        case "bd_supplier":
                            supplyNameSet.add(receiveName);
                            break;
                        case "bos_org":
                            orgNameSet.add(receiveName);
                            break;
                        case "bd_customer":
                            customerNameSet.add(receiveName);
                            break;
                        case "bos_user":
                            userNameSet.add(receiveName);
                            break;
                        default:
                            break;
                    }
                }
            }

            //获取承兑人信息
            JSONObject accepterfinorgJSON = data.getJSONObject("accepterfinorg");
            JSONObject acceptercompanyJSON = data.getJSONObject("acceptercompany");
            String accepterName = data.getString("acceptername");
            if (!EmptyUtil.isEmpty(accepterfinorgJSON)) {
                String accepterfinorgNumber = accepterfinorgJSON.getString("number");
                String accepterfinorgName = accepterfinorgJSON.getString("name");
                if (EmptyUtil.isNotEmpty(accepterfinorgNumber)) {
                    bdFinorgNumberSet.add(accepterfinorgNumber);
                }
                if (EmptyUtil.isNotEmpty(accepterfinorgName)) {
                    bdFinorgNameSet.add(accepterfinorgName);
                }
            }
            if (!EmptyUtil.isEmpty(acceptercompanyJSON)) {
                String acceptercompanyNumber = acceptercompanyJSON.getString("number");
                String acceptercompanyName = acceptercompanyJSON.getString("name");
                if (EmptyUtil.isNotEmpty(acceptercompanyNumber)) {
                    orgNumberSet.add(acceptercompanyNumber);
                }
                if (EmptyUtil.isNotEmpty(acceptercompanyName)) {
                    orgNameSet.add(acceptercompanyName);
                }
            }
            // A bare accepter name is added to both org name sets, because checkAccepter chooses
            // between them by the bill type's settlement type.
            if (EmptyUtil.isNotEmpty(accepterName)) {
                String billTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                draftBillTypeNumberSet.add(billTypeNumber);
                orgNameSet.add(accepterName);
                bdFinorgNameSet.add(accepterName);
            }

            String acceptpromiserType = data.getString("acceptpromisertype");
            JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
            String acceptpromiseName = data.getString("acceptpromisername");
            // Acceptance promisers, and issue promisers below, are collected the same way as the
            // payee, each keyed by its own type field.
            if (EmptyUtil.isNotEmpty(acceptpromiserType)) {
                if (!EmptyUtil.isEmpty(acceptpromiserJSON)) {
                    String acceptpromiserNumber = acceptpromiserJSON.getString("number");
                    String acceptpromiserName = acceptpromiserJSON.getString("name");
                    switch (acceptpromiserType) {
                        case "bd_supplier":
                            if (EmptyUtil.isNoEmpty(acceptpromiserNumber)) {
                                supplyNumberSet.add(acceptpromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(acceptpromiserName)) {
                                supplyNameSet.add(acceptpromiserName);
                            }
                            break;
                        case "bos_org":
                            if (EmptyUtil.isNoEmpty(acceptpromiserNumber)) {
                                orgNumberSet.add(acceptpromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(acceptpromiserName)) {
                                orgNameSet.add(acceptpromiserName);
                            }
                            break;
                        case "bd_customer":
                            if (EmptyUtil.isNoEmpty(acceptpromiserNumber)) {
                                customerNumberSet.add(acceptpromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(acceptpromiserName)) {
                                customerNameSet.add(acceptpromiserName);
                            }
                            break;
                        case "bos_user":
                            if (EmptyUtil.isNoEmpty(acceptpromiserNumber)) {
                                userNumberSet.add(acceptpromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(acceptpromiserName)) {
                                userNameSet.add(acceptpromiserName);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (EmptyUtil.isNotEmpty(acceptpromiseName)) {
                    switch (acceptpromiserType) {
                        case "bd_supplier":
                            supplyNameSet.add(acceptpromiseName);
                            break;
                        case "bos_org":
                            orgNameSet.add(acceptpromiseName);
                            break;
                        case "bd_customer":
                            customerNameSet.add(acceptpromiseName);
                            break;
                        case "bos_user":
                            userNameSet.add(acceptpromiseName);
                            break;
                        default:
                            break;
                    }
                }
            }
            String issuepromiserType = data.getString("issuepromisertype");
            JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
            String issuepromiseName = data.getString("issuepromisername");
            if (EmptyUtil.isNotEmpty(issuepromiserType)) {
                if (!EmptyUtil.isEmpty(issuepromiserJSON)) {
                    String issuepromiserNumber = issuepromiserJSON.getString("number");
                    String issuepromiserName = issuepromiserJSON.getString("name");
                    switch (issuepromiserType) {
                        case "bd_supplier":
                            if (EmptyUtil.isNoEmpty(issuepromiserNumber)) {
                                supplyNumberSet.add(issuepromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(issuepromiserName)) {
                                supplyNameSet.add(issuepromiserName);
                            }
                            break;
                        case "bos_org":
                            if (EmptyUtil.isNoEmpty(issuepromiserNumber)) {
                                orgNumberSet.add(issuepromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(issuepromiserName)) {
                                orgNameSet.add(issuepromiserName);
                            }
                            break;
                        case "bd_customer":
                            if (EmptyUtil.isNoEmpty(issuepromiserNumber)) {
                                customerNumberSet.add(issuepromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(issuepromiserName)) {
                                customerNameSet.add(issuepromiserName);
                            }
                            break;
                        case "bos_user":
                            if (EmptyUtil.isNoEmpty(issuepromiserNumber)) {
                                userNumberSet.add(issuepromiserNumber);
                            }
                            if (EmptyUtil.isNoEmpty(issuepromiserName)) {
                                userNameSet.add(issuepromiserName);
                            }
                            break;
                        default:
                            break;
                    }
                } else if (EmptyUtil.isNotEmpty(issuepromiseName)) {
                    switch (issuepromiserType) {
                        case "bd_supplier":
                            supplyNameSet.add(issuepromiseName);
                            break;
                        case "bos_org":
                            orgNameSet.add(issuepromiseName);
                            break;
                        case "bd_customer":
                            customerNameSet.add(issuepromiseName);
                            break;
                        case "bos_user":
                            userNameSet.add(issuepromiseName);
                            break;
                        default:
                            break;
                    }
                }
            }
            //收集资金组织
            JSONObject companyJSON = data.getJSONObject("company");
            // The fund company goes into its own sets for the parameter lookup, and also into the
            // org sets so that checkCompanyEnablePayableApply can resolve its id.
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

        // Account lookups happen in three steps: accounts by number, then their
        // account-maintenance records, then the banks of both, fetched together from bd_finorginfo
        // by id.
        if (EmptyUtil.isNoEmpty(bankAccountNumberSet)) {
            Set<Long> allBankIdSet = new HashSet<>(16);
            // 获取出票人账号
            DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks", "id,bank,bank.bank_cate,bankaccountnumber,bank.bebank.number", new QFilter[]{
                    new QFilter("bankaccountnumber", "in", bankAccountNumberSet)
            });
            for (DynamicObject drawerAccount : drawerAccountColl) {
                String bankaccountnumber = drawerAccount.getString("bankaccountnumber");
                // Lists are appended to rather than replaced, so repeated account numbers
                // accumulate; readers use element 0.
                List<DynamicObject> dynamicObjectList = accountNumberAndAccMap.get(bankaccountnumber);
                if (EmptyUtil.isNoEmpty(dynamicObjectList)) {
                    dynamicObjectList.add(drawerAccount);
                } else {
                    List<DynamicObject> list = new ArrayList<>(1);
                    list.add(drawerAccount);
                    accountNumberAndAccMap.put(bankaccountnumber, list);
                }
                // The bank id of every account and of every maintenance billbank is collected, so
                // a single query fills bank_idAndDyMap for both sources.
                long bankId = drawerAccount.getLong("bank");
                allBankIdSet.add(bankId);
            }

            // 获取扩展银行账号
            DynamicObjectCollection am_accountsColl = QueryServiceHelper.query("am_accountmaintenance", "id,billbank,billbankname,account", new QFilter[]{
                    new QFilter("account.bankaccountnumber", "in", bankAccountNumberSet),
            });

            for (DynamicObject am_accounts : am_accountsColl) {
                long billbankId = am_accounts.getLong("billbank");
                long accountId = am_accounts.getLong("account");
                List<DynamicObject> amDyList = am_accountIdAndAmDyMap.get(accountId);
                if (EmptyUtil.isNoEmpty(amDyList)) {
                    amDyList.add(am_accounts);
                } else {
                    List<DynamicObject> list = new ArrayList<>(1);
                    list.add(am_accounts);
                    am_accountIdAndAmDyMap.put(accountId, list);
                }
                allBankIdSet.add(billbankId);
            }
            // 根据id批量查询银行
            DynamicObjectCollection bankColls = QueryServiceHelper.query("bd_finorginfo", "id,bebank,bebank.number,bank_cate,name,number,union_number", new QFilter[]{
                    new QFilter("id", "in", allBankIdSet)
            });
            for (DynamicObject bank : bankColls) {
                long id = bank.getLong("id");
                bank_idAndDyMap.put(id, bank);
            }
        }

        // 组装财务组织集合
        if (EmptyUtil.isNoEmpty(bdFinorgNumberSet) || EmptyUtil.isNoEmpty(bdFinorgNameSet)) {
            // Financial orgs, suppliers, users and customers are filtered on enable = 1, so
            // disabled records never resolve. Bill types and bos_org records are not filtered.
            QFilter enableFilter = new QFilter("enable", "=", "1");

            // 根据number批量查询财务组织
            DynamicObjectCollection bdFinorgNumberColl = QueryServiceHelper.query("bd_finorginfo", "id,name,number", new QFilter[]{
                    new QFilter("number", "in", bdFinorgNumberSet),
                    enableFilter
            });
            // groupingBy keeps every record that shares a number or name. The single-match rule is
            // applied by the readers; for example, checkDraftBillTypeAndSettlementType rejects a
            // bill-type name that matches two records.
            bdFinorgNumberMap = bdFinorgNumberColl.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
            // 根据name批量查询财务组织
            DynamicObjectCollection bdFinorgNameColl = QueryServiceHelper.query("bd_finorginfo", "id,name,number", new QFilter[]{
                    new QFilter("name", "in", bdFinorgNameSet),
                    enableFilter
            });
            bdFinorgNameMap = bdFinorgNameColl.stream().collect(Collectors.groupingBy(e -> e.getString("name")));
        }

        // 组装票据类型集合
        if (EmptyUtil.isNoEmpty(draftBillTypeNumberSet) || EmptyUtil.isNoEmpty(draftBillTypeNameSet)) {

            // 根据number批量查询票据类型
            DynamicObjectCollection billTypeNumberColl = QueryServiceHelper.query("cdm_billtype", "id,name,number,settlementtype,defaulttime,defaultunit,isproofofcredit", new QFilter[]{
                    new QFilter("number", "in", draftBillTypeNumberSet)
            });
            billtypeNumberMap = billTypeNumberColl.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
            // 根据name批量查询票据类型
            DynamicObjectCollection billTypeNameColl = QueryServiceHelper.query("cdm_billtype", "id,name,number,settlementtype,defaulttime,defaultunit,isproofofcredit", new QFilter[]{
                    new QFilter("name", "in", draftBillTypeNameSet)
            });
            billtypeNameMap = billTypeNameColl.stream().collect(Collectors.groupingBy(e -> e.getString("name")));
        }

        //组装供应商集合
        if (EmptyUtil.isNoEmpty(supplyNumberSet) || EmptyUtil.isNoEmpty(supplyNameSet)) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // 根据number批量查询供应商
            DynamicObjectCollection supplyNumberColl = QueryServiceHelper.query("bd_supplier", "id,name,number", new QFilter[]{
                    new QFilter("number", "in", supplyNumberSet),
                    enableFilter
            });
            supplyNumberMap = supplyNumberColl.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
            // 根据name批量查询供应商
            DynamicObjectCollection supplyNameColl = QueryServiceHelper.query("bd_supplier", "id,name,number", new QFilter[]{
                    new QFilter("name", "in", supplyNameSet),
                    enableFilter
            });
            supplyNameMap = supplyNameColl.stream().collect(Collectors.groupingBy(e -> e.getString("name")));
        }

        //组装资金组织集合
        if (EmptyUtil.isNoEmpty(orgNumberSet) || EmptyUtil.isNoEmpty(orgNameSet)) {
            // 根据number批量查询组织
            DynamicObjectCollection orgNumberColl = QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{
                    new QFilter("number", "in", orgNumberSet)
            });
            orgNumberMap = orgNumberColl.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
            // 根据name批量查询组织
            DynamicObjectCollection orgNameColl = QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{
                    new QFilter("name", "in", orgNameSet)
            });
            orgNameMap = orgNameColl.stream().collect(Collectors.groupingBy(e -> e.getString("name")));
        }

        //组装人员集合
        if (EmptyUtil.isNoEmpty(userNumberSet) || EmptyUtil.isNoEmpty(userNameSet)) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // 根据number批量查询人员
            DynamicObjectCollection userNumberColl = QueryServiceHelper.query("bos_user", "id,name,number", new QFilter[]{
                    new QFilter("number", "in", userNumberSet),
                    enableFilter
            });
            userNumberMap = userNumberColl.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
            // 根据name批量查询人员
            DynamicObjectCollection userNameColl = QueryServiceHelper.query("bos_user", "id,name,number", new QFilter[]{
                    new QFilter("name", "in", userNameSet),
                    enableFilter
            });
            userNameMap = userNameColl.stream().collect(Collectors.groupingBy(e -> e.getString("name")));
        }

        //组装客户集合
        if (EmptyUtil.isNoEmpty(customerNumberSet) || EmptyUtil.isNoEmpty(customerNameSet)) {
            QFilter enableFilter = new QFilter("enable", "=", "1");
            // 根据number批量查询客户
            DynamicObjectCollection customerNumberColl = QueryServiceHelper.query("bd_customer", "id,name,number", new QFilter[]{
                    new QFilter("number", "in", customerNumberSet),
                    enableFilter
            });
            customerNumberMap = customerNumberColl.stream().collect(Collectors.groupingBy(e -> e.getString("number")));
            // 根据name批量查询客户
            DynamicObjectCollection customerNameColl = QueryServiceHelper.query("bd_customer", "id,name,number", new QFilter[]{
                    new QFilter("name", "in", customerNameSet),
                    enableFilter
            });
            customerNameMap = customerNameColl.stream().collect(Collectors.groupingBy(e -> e.getString("name")));
        }
        // Company parameters depend on the company sets gathered above, so this call runs last.
        getCompanySystemParam(companyNameSet, companyNumberSet);
    }

    /**
     * 获取公司启用应付申请的系统参数
     *
     * @param companyNameSet    公司名称集合
     * @param companyNumberSet  公司编码集合
     */
    private void getCompanySystemParam(Set<String> companyNameSet, Set<String> companyNumberSet) {
        // Resolves company ids by number and by name, takes the union, and reads the system
        // parameters of all of them in one call.
        if (EmptyUtil.isNoEmpty(companyNumberSet) || EmptyUtil.isNoEmpty(companyNameSet)) {
            Set<Long> companyIdSet = new HashSet<>(16);
            // 根据number批量查询组织id
            DynamicObjectCollection companyNumberColl = QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{
                    new QFilter("number", "in", companyNumberSet)
            });

            Set<Long> idByNumber = companyNumberColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());

            // 根据name批量查询组织id
            DynamicObjectCollection companyNameColl = QueryServiceHelper.query("bos_org", "id,name,number", new QFilter[]{
                    new QFilter("name", "in", companyNameSet)
            });
            Set<Long> idByName = companyNameColl.stream().map(e -> e.getLong("id")).collect(Collectors.toSet());
            if (EmptyUtil.isNoEmpty(idByNumber) && idByNumber.size() > 0) {
                companyIdSet.addAll(idByNumber);
            }
            if (EmptyUtil.isNoEmpty(idByName) && idByName.size() > 0) {
                companyIdSet.addAll(idByName);
            }
            if (EmptyUtil.isNoEmpty(companyIdSet) && companyIdSet.size() > 0) {
                Map<String, Map<String, Object>> paraMaps = SystemParameterHelper.getSysParamMap(companyIdSet);
                for (Map.Entry<String, Map<String, Object>> paraMap : paraMaps.entrySet()) {
                    String keyId = paraMap.getKey();
                    Map<String, Object> valueMap = paraMap.getValue();
                    if (EmptyUtil.isNoEmpty(valueMap)) {
                        // isapply is cast to Boolean and unboxed, so the parameter map must hold
                        // it for every company that returns a non-empty map.
                        boolean isapply = (Boolean) valueMap.get("isapply");
                        String ignorejudgere = (String) valueMap.get("ignorejudgere");
                        if (isapply) {
                            long companyId = Long.parseLong(keyId);
                            // The first bill-type list stored for a company is kept; later calls
                            // do not replace it.
                            if (!companyIdAndApplyBillTypesMap.containsKey(companyId)) {
                                String applybilltype = (String) valueMap.get("applybilltype");
                                if (EmptyUtil.isNoEmpty(applybilltype)) {
                                    // split with limit -1 keeps trailing empty items, so "a,b,"
                                    // gives a, b and an empty item. DraftHelper.isNeedContorlApply
                                    // later receives this set together with the row's settlement
                                    // type.
                                    Set<String> applyBillTypeSet = Arrays.stream(applybilltype.split(",", -1)).collect(Collectors.toSet());
                                    companyIdAndApplyBillTypesMap.put(Long.parseLong(keyId), applyBillTypeSet);
                                }
                            }
                        }
                        // Recorded whether or not isapply is true, because the duplicate checks
                        // test this text for "pay".
                        if (EmptyUtil.isNoEmpty(ignorejudgere)) {
                            openParamOrgIdMap.put(Long.parseLong(keyId), ignorejudgere);
                        }
                    }
                }
            }
        }
    }


    /**
     * Proof-of-credit bill types skip the account entirely. Otherwise the account number is
     * required and must match a bd_accountbanks record. The first match fills drawerbankname and,
     * when the row left drawerbankno blank, a default drawerbankno. Account-maintenance records
     * take precedence over the account's own bank.
     */
    private void checkDraweraccount(JSONObject data) {
        if (getIsproofofCredit(data)) {
            return;
        }
        // 校验出票人账号
        JSONObject bankAccountNumberJSON = data.getJSONObject("draweraccount");
        if (bankAccountNumberJSON == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不能为空。", "CdmBizResource_120", "tmc-cdm-common", new Object[0]), ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127", "tmc-cdm-common", new Object[0])));
        }
        String bankAccountNumber = bankAccountNumberJSON.getString("bankaccountnumber");
        if (StringUtils.isEmpty(bankAccountNumber)) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不能为空。", "CdmBizResource_120", "tmc-cdm-common", new Object[0]), ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127", "tmc-cdm-common", new Object[0])));
        } else {
            List<DynamicObject> drawerAccounts = accountNumberAndAccMap.get(bankAccountNumber);
            if (EmptyUtil.isEmpty(drawerAccounts)) {
                throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的值“%2$s”不合法。", "CdmBizResource_121", "tmc-cdm-common", new Object[0]), ResManager.loadKDString("出票人账号.银行账号", "CdmBizResource_127", "tmc-cdm-common", new Object[0]), bankAccountNumber));
            }
            // 根据银行账号获取银行行号
            long accountId = drawerAccounts.get(0).getLong("id");
            // 银行维护获取银行
            List<DynamicObject> accountmaintenances = am_accountIdAndAmDyMap.get(accountId);
            // 判断当前导入数据出票人开户行行号是否要设置默认值，这里兼容对该字段的导入
            boolean isNeedUpdateDrawBankNo = !data.containsKey("drawerbankno") || EmptyUtil.isEmpty(data.getString("drawerbankno"));
            // With a maintenance record, the bank name comes from its billbank and the default
            // bank number from its billbankname text.
            if (!EmptyUtil.isEmpty(accountmaintenances)) {
                // 银行维护是否设置了银行
                long billbankId = accountmaintenances.get(0).getLong("billbank");
                if (!EmptyUtil.isEmpty(billbankId)) {
                    DynamicObject billbankDy = bank_idAndDyMap.get(billbankId);
                    if (EmptyUtil.isNoEmpty(billbankDy)) {
                        data.put("drawerbankname", billbankDy.getString("name"));
                    }
                }
                // 出票人开户行为空时，设置默认值
                if (isNeedUpdateDrawBankNo) {
                    data.put("drawerbankno", accountmaintenances.get(0).getString("billbankname"));
                }
            } else {
                // Without a maintenance record, the account's own bank supplies the name. The
                // default number is the bank's union_number when EmptyUtil reports no bebank, and
                // otherwise bebank.number when that is present. A drawerbankno supplied in the
                // file is never overwritten.
                long bankId = drawerAccounts.get(0).getLong("bank");
                if (EmptyUtil.isEmpty(bankId)) {
                    return;
                } else {
                    // Assumes this bank id was returned by the bd_finorginfo query in
                    // cacheBaseData.
                    DynamicObject finOrgInfoDO = bank_idAndDyMap.get(bankId);
                    data.put("drawerbankname", finOrgInfoDO.getString("name"));
                    if (EmptyUtil.isEmpty(finOrgInfoDO.getLong("bebank")) && isNeedUpdateDrawBankNo) {
                        data.put("drawerbankno", finOrgInfoDO.getString("union_number"));
                    } else {
                        String bebankNumber = finOrgInfoDO.getString("bebank.number");
                        if (EmptyUtil.isNoEmpty(bebankNumber) && isNeedUpdateDrawBankNo) {
                            data.put("drawerbankno", bebankNumber);
                        }
                    }
                }
            }
        }
    }

    /**
     * Checks and normalises the split-draft fields. amount is required, and issplit defaults to
     * false. For a split row, quantity, start flag and end flag are required, quantity × 0.01 must
     * equal amount, and end − start + 1 must equal quantity. Example: start 1, end 5000, quantity
     * 5000 and amount 50.00 passes and gives subbillrange "1-5000"; an amount of 60.00 fails the
     * first relation.
     */
    private void checkSplitInfoAndAmount(JSONObject data) {
        if (EmptyUtil.isEmpty(data.getString("amount"))) {
            throw new KDBizException(ResManager.loadKDString("导入文件中必须配置票面金额(子票包金额)这个字段且该字段不能为空", "CdmBizResource_134_1", "tmc-cdm-common", new Object[0]));
        }

        Boolean issplit = data.getBoolean("issplit");
        BigDecimal supperBillAmount = data.getBigDecimal("supperbillamount");
        BigDecimal amount = data.getBigDecimal("amount");
        String subbillquantity = data.getString("subbillquantity");
        String subbillstartflag = data.getString("subbillstartflag");
        String subbillendflag = data.getString("subbillendflag");

        if (issplit == null) {
            // The default is written back so that later checks and the duplicate comparisons can
            // unbox issplit from the row.
            issplit = false;
            data.put("issplit", false);
        }
        if (issplit && (EmptyUtil.isEmpty(subbillquantity) || EmptyUtil.isEmpty(subbillstartflag) || EmptyUtil.isEmpty(subbillendflag))) {
            throw new KDBizException(ResManager.loadKDString("“能否拆分”为是时，子票包数量、子票包开始标识、子票包结束标识必填。", "CdmBizResource_135_1", "tmc-cdm-common", new Object[0]));
        }

        if (issplit) {
            // 计算子票包范围
            data.put("subbillrange", subbillstartflag + "-" + subbillendflag);

            // compareTo ignores scale, so an amount of 50 and the product 50.00 count as equal. A
            // non-numeric quantity throws, which fails the row.
            if (data.getBigDecimal("subbillquantity").multiply(new BigDecimal("0.01").setScale(2, BigDecimal.ROUND_HALF_UP)).compareTo(amount) != 0) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)和子票包数量两者之间不满足计算关系", "CdmBizResource_137_1", "tmc-cdm-common", new Object[0]));
            }

            // Both flags are inclusive, hence the +1: flags 101 to 200 describe 100 sub-bills.
            long calQuantity = (data.getLong("subbillendflag") - data.getLong("subbillstartflag") + 1);
            long quantity = data.getLong("subbillquantity");
            if (calQuantity != quantity) {
                throw new KDBizException(ResManager.loadKDString("能否拆分为是时，子票包数量和子票包开始标识、子票包结束标识之间不满足计算关系。", "PayableBillImportOp_0", "tmc-cdm-opplugin", new Object[0]));
            }
        }

        // 票包金额默认赋值
        if (Boolean.FALSE.equals(issplit) || EmptyUtil.isEmpty(data.getString("supperbillamount"))) {
            // supperbillamount falls back to amount when the row is not split or leaves the field
            // blank. Only a split row that gives its own value is checked, and then amount must
            // not exceed it; for example, amount 30 against supperbillamount 20 fails.
            data.put("supperbillamount", data.getBigDecimal("amount"));
        } else if (issplit && amount.compareTo(supperBillAmount) > 0) {
            throw new KDBizException(ResManager.loadKDString("能否拆分为是时，票面金额(子票包金额)不能大于母票金额", "CdmBizResource_136_1", "tmc-cdm-common", new Object[0]));
        }

        // 不需要拆分数据初始化，需要拆分数据设置源子票包范围和源子票包面额
        if (!issplit) {
            // Non-split rows get fixed placeholder values, which replace any sub-bill data the
            // file supplied.
            data.put("standardbillamount", 0.01);
            data.put("subbillquantity", 0);
            data.put("subbillrange", 0);
            data.put("subbillstartflag", 0);
            data.put("subbillendflag", 0);
            data.put("billidentitycode", "");
        } else {
            // Split rows record the range and amount as their original values and start
            // availableamount at the full amount. billidentitycode is built as draftbillno plus
            // range, for example "D1-1-5000", and is blank when there is no draft number.
            String subDraftBillRange = data.getString("subbillrange");
            data.put("originalsubbillrang", subDraftBillRange);
            data.put("originalsubbillamount", amount);
            data.put("availableamount", amount);

            String draftBillNo = data.getString("draftbillno");
            data.put("billidentitycode", StringUtils.isNotEmpty(draftBillNo) ? (draftBillNo + "-" + subDraftBillRange) : "");
        }
    }

    /**
     * Resolves the bill type by number first, falling back to the name when the number finds
     * nothing and a name is given. It then replaces the row's draftbilltype with the matched
     * record's name and number. A name must match exactly one record, whereas a number match takes
     * the first record. Split rows are then allowed only for BUSINESS and BANK settlement types.
     */
    private void checkDraftBillTypeAndSettlementType(JSONObject data) {
        // 票据类型
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        // A missing draftbilltype object fails with a message that names both the number and the
        // name.
        if (draftBillTypeNumberJSON == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("字段“%s”不能全都为空。", "CdmBizResource_170", "tmc-cdm-common", new Object[0]), ResManager.loadKDString("票据类型.编码和票据类型.名称", "CdmBizResource_130", "tmc-cdm-common", new Object[0])));
        }
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
        List<DynamicObject> draftBillTypes = new ArrayList<>(16);
        if (EmptyUtil.isNotEmpty(draftBillTypeNumber)) {
            draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
            if (EmptyUtil.isEmpty(draftBillTypes)) {
                if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                    draftBillTypes = billtypeNameMap.get(draftBillTypeName);
                    if (EmptyUtil.isEmpty(draftBillTypes)) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的值“%2$s”和字段“%3$s”的值“%4$s”都不合法。", "CdmBizResource_171", "tmc-cdm-common", new Object[0])
                                , ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common", new Object[0]), draftBillTypeNumber, ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                    }
                    if (draftBillTypes.size() > 1) {
                        throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果", "CdmBizResource_174", "tmc-cdm-common", new Object[0])
                                , ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                    }
                } else {
                    // A number that matches nothing, with no name to fall back on, fails on the
                    // number alone.
                    throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的值“%2$s”不合法。", "CdmBizResource_121", "tmc-cdm-common", new Object[0])
                            , ResManager.loadKDString("票据类型.编码", "CdmBizResource_172", "tmc-cdm-common", new Object[0]), draftBillTypeNumber));
                }
            }
        } else {
            // With neither number nor name present, no type resolves and the row leaves this
            // method unchanged.
            if (EmptyUtil.isNotEmpty(draftBillTypeName)) {
                draftBillTypes = billtypeNameMap.get(draftBillTypeName);
                if (EmptyUtil.isEmpty(draftBillTypes)) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段“%1$s”的值“%2$s”不合法。", "CdmBizResource_121", "tmc-cdm-common", new Object[0])
                            , ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                }
                if (draftBillTypes.size() > 1) {
                    throw new KDBizException(String.format(ResManager.loadKDString("字段【%1$s】的值【%2$s】不合法，匹配多条结果", "CdmBizResource_174", "tmc-cdm-common", new Object[0])
                            , ResManager.loadKDString("票据类型.名称", "CdmBizResource_173", "tmc-cdm-common", new Object[0]), draftBillTypeName));
                }
            }
        }

        if (!EmptyUtil.isEmpty(draftBillTypes)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", draftBillTypes.get(0).getString("name"));
            jsonObject.put("number", draftBillTypes.get(0).getString("number"));
            data.put("draftbilltype", jsonObject);
            // A type found by its name is then read by its number, as the later checks read it.
            billtypeNumberMap.putIfAbsent(draftBillTypes.get(0).getString("number"), draftBillTypes);
            // 获取票据类型承兑方式
            String settlementType = draftBillTypes.get(0).getString("settlementtype");
            // Only the two acceptance-draft settlement types support splitting.
            boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
            //是否能拆分
            Boolean issplit = data.getBoolean("issplit");
            // An override row that gives neither amount nor issplit has no issplit here and is not
            // checked as a split row.
            if (Boolean.TRUE.equals(issplit)) {
                //非承兑汇票情况，不能拆分
                if (!isSupportSplit) {
                    throw new KDBizException(String.format(ResManager.loadKDString("票据类型.编码“%s”能否拆分的值不合法，只有承兑汇票才支持票据拆分。", "CdmBizResource_133", "tmc-cdm-common", new Object[0]), draftBillTypeNumber));
                }
            }
        }
    }


    /**
     * 校验出票人并记录出票人id
     */
    private void checkDrawer(JSONObject data) {
        // Resolves the drawer in priority order. First drawercompany, by number then name, in the
        // org maps. Next drawerorg, by number then name, in the financial-org maps. Last the bare
        // drawername, looked up as a financial org for CHECK settlement types and as a business
        // org otherwise. A match rewrites the reference with the canonical name and number and
        // records drawerId; no match leaves the row unchanged, with no error.
        JSONObject drawercompanyJSON = data.getJSONObject("drawercompany");
        JSONObject drawerorgJSON = data.getJSONObject("drawerorg");
        String drawerName = data.getString("drawername");
        List<DynamicObject> drawers = new ArrayList<>(16);
        // Reset for every row, so a previous row's drawer cannot leak into this row's cache keys
        // or contract check.
        drawerId = -1L;
        if (!EmptyUtil.isEmpty(drawercompanyJSON)) {
            String drawercompanyNumber = drawercompanyJSON.getString("number");
            String drawercompanyName = drawercompanyJSON.getString("name");
            if (EmptyUtil.isNotEmpty(drawercompanyNumber)) {
                drawers = orgNumberMap.get(drawercompanyNumber);
                if (EmptyUtil.isEmpty(drawers)) {
                    if (EmptyUtil.isNotEmpty(drawercompanyName)) {
                        drawers = orgNameMap.get(drawercompanyName);
                    }
                }
                if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", drawers.get(0).getString("name"));
                    jsonObject.put("number", drawers.get(0).getString("number"));
                    data.put("drawercompany", jsonObject);
                    // drawername is overwritten with the matched org's name so that the text
                    // agrees with the reference.
                    data.put("drawername", drawers.get(0).getString("name"));
                    drawerId = drawers.get(0).getLong("id");
                }
            } else {
                // 出票人输入了业务主体名称
                if (EmptyUtil.isNotEmpty(drawercompanyName)) {
                    drawers = orgNameMap.get(drawercompanyName);
                    if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", drawers.get(0).getString("name"));
                        jsonObject.put("number", drawers.get(0).getString("number"));
                        data.put("drawercompany", jsonObject);
                        data.put("drawername", drawers.get(0).getString("name"));
                        drawerId = drawers.get(0).getLong("id");
                    }
                }
            }
        } else {
            // 业务主体为空时，按出票人（财务组织）取值
            if (!EmptyUtil.isEmpty(drawerorgJSON)) {
                String drawerorgNumber = drawerorgJSON.getString("number");
                String drawerorgName = drawerorgJSON.getString("name");
                if (EmptyUtil.isNotEmpty(drawerorgNumber)) {
                    drawers = bdFinorgNumberMap.get(drawerorgNumber);
                    if (EmptyUtil.isEmpty(drawers)) {
                        if (EmptyUtil.isNotEmpty(drawerorgName)) {
                            drawers = bdFinorgNameMap.get(drawerorgName);
                        }
                    }
                    if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", drawers.get(0).getString("name"));
                        jsonObject.put("number", drawers.get(0).getString("number"));
                        data.put("drawerorg", jsonObject);
                        data.put("drawername", drawers.get(0).getString("name"));
                        drawerId = drawers.get(0).getLong("id");
                    }
                } else {
                    if (EmptyUtil.isNotEmpty(drawerorgName)) {
                        drawers = bdFinorgNameMap.get(drawerorgName);
                        if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", drawers.get(0).getString("name"));
                            jsonObject.put("number", drawers.get(0).getString("number"));
                            data.put("drawerorg", jsonObject);
                            data.put("drawername", drawers.get(0).getString("name"));
                            drawerId = drawers.get(0).getLong("id");
                        }
                    }
                }
            } else {
                // 业务主体和财务组织都为空时，按出票人名称取值
                if (EmptyUtil.isNotEmpty(drawerName)) {
                    //票据类型
                    String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                    // The bill type is looked up by number only. Without a match settlementType
                    // stays empty, and the name is then treated as a business org.
                    List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
                    String settlementType = "";
                    if (EmptyUtil.isNoEmpty(draftBillTypes) && draftBillTypes.size() > 0) {
                        settlementType = draftBillTypes.get(0).getString("settlementtype");
                    }
                    boolean isCheckBill = settlementType.equals(SettleMentTypeEnum.CHECK.getValue());

                    // 根据票据类型结算方式判断是取出票人还是取业务主体
                    if (isCheckBill) {
                        drawers = bdFinorgNameMap.get(drawerName);
                        if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", drawers.get(0).getString("name"));
                            jsonObject.put("number", drawers.get(0).getString("number"));
                            data.put("drawerorg", jsonObject);
                            drawerId = drawers.get(0).getLong("id");
                        }
                    } else {
                        drawers = orgNameMap.get(drawerName);
                        if (EmptyUtil.isNoEmpty(drawers) && drawers.size() > 0) {
                            JSONObject jsonObject = new JSONObject();
                            jsonObject.put("name", drawers.get(0).getString("name"));
                            jsonObject.put("number", drawers.get(0).getString("number"));
                            data.put("drawercompany", jsonObject);
                            drawerId = drawers.get(0).getLong("id");
                        }
                    }
                }
            }
        }
    }


    /**
     * Resolves the payee by payeetype. With a receiver object, number and name go to
     * setBaseDataAndText, which also writes receivername; with only receivername,
     * setBaseDataByText resolves by name. A blank or unknown payeetype resolves nothing.
     */
    private void checkReceiver(JSONObject data) {
        String payeeType = data.getString("payeetype");
        JSONObject receiverJSON = data.getJSONObject("receiver");
        String receiveName = data.getString("receivername");
        if (EmptyUtil.isNotEmpty(payeeType)) {
            if (!EmptyUtil.isEmpty(receiverJSON)) {
                String receiverNumber = receiverJSON.getString("number");
                String receiverName = receiverJSON.getString("name");
                if (StringUtils.equals(payeeType, "bd_supplier")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bd_supplier", "receiver", "receivername", "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_org")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bos_org", "receiver", "receivername", "receivertype");
                } else if (StringUtils.equals(payeeType, "bd_customer")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bd_customer", "receiver", "receivername", "receivertype");
                } else if (StringUtils.equals(payeeType, "bos_user")) {
                    setBaseDataAndText(data, receiverNumber, receiverName, "bos_user", "receiver", "receivername", "receivertype");
                }
            } else {
                if (EmptyUtil.isNotEmpty(receiveName)) {
                    if (StringUtils.equals(payeeType, "bd_supplier")) {
                        setBaseDataByText(data, receiveName, "bd_supplier", "receiver", "receivertype");
                    } else if (StringUtils.equals(payeeType, "bos_org")) {
                        setBaseDataByText(data, receiveName, "bos_org", "receiver", "receivertype");
                    } else if (StringUtils.equals(payeeType, "bd_customer")) {
                        setBaseDataByText(data, receiveName, "bd_customer", "receiver", "receivertype");
                    } else if (StringUtils.equals(payeeType, "bos_user")) {
                        setBaseDataByText(data, receiveName, "bos_user", "receiver", "receivertype");
                    }
                }
            }
        }
        // 判断收款人开户行行号
        boolean isProofOfCredit = getIsproofofCredit(data);
        // Unless the bill type is proof of credit, receiverbankno must be present. Only a missing
        // key is refused; an empty string passes.
        if (!isProofOfCredit) {
            String receiverbankno = data.getString("receiverbankno");
            if (receiverbankno == null) {
                throw new KDBizException(ResManager.loadKDString("请填写“收款人开户行行号”。", "CdmBizResource_141", "tmc-cdm-common", new Object[0]));
            }
        }
    }

    /**
     * Resolves a party of type entityName and writes three fields: baseDataName (a name/number
     * object), sameNameText (the display name) and baseDataType (the entity name). baseDataMap is
     * checked first. Otherwise the number is tried, then the name if the number finds nothing.
     * Suppliers and customers pass through BaseDataHelper's authorisation filter for drawerId when
     * isNeedCheckProperty says so. The first remaining record wins and is cached; with no match
     * the row stays as imported.
     */
    private void setBaseDataAndText(JSONObject data, String number, String name, String entityName, String baseDataName, String sameNameText, String baseDataType) {
        // 性能优化，根据number首先查找baseDatamap中的数据
        String cacheKey = "";
        if (EmptyUtil.isNotEmpty(number)) {
            // drawerId is part of the key, as in "S01_receiver_1001", so the same supplier number
            // resolved under a different drawer goes through the authorisation filter again.
            cacheKey = number + "_" + baseDataName + "_" + drawerId;
        } else if (EmptyUtil.isNotEmpty(name)) {
            cacheKey = name + "_" + baseDataName + "_" + drawerId;
        }
        DynamicObject dynamicObject = baseDataMap.get(cacheKey);
        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", dynamicObject.getString("name"));
            jsonObject.put("number", dynamicObject.getString("number"));
            data.put(baseDataName, jsonObject);
            data.put(sameNameText, dynamicObject.getString("name"));
            data.put(baseDataType, entityName);
            return;
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(16);

        if (EmptyUtil.isNotEmpty(number)) {
            switch (entityName) {
                case "bd_supplier":
                    dynamicObjects = supplyNumberMap.get(number);
                    // 供应商，校验客商授权
                    if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName) && EmptyUtil.isNoEmpty(dynamicObjects)) {
                        dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_supplier", dynamicObjects, drawerId);
                    }
                    break;
                case "bos_org":
                    dynamicObjects = orgNumberMap.get(number);
                    break;
                case "bd_customer":
                    dynamicObjects = customerNumberMap.get(number);
                    if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName) && EmptyUtil.isNoEmpty(dynamicObjects)) {
                        dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_customer", dynamicObjects, drawerId);
                    }
                    break;
                case "bos_user":
                    dynamicObjects = userNumberMap.get(number);
                    break;
                default:
                    break;
            }
            // The name is used only when the number yields nothing, which includes the case where
            // the authorisation filter removed every match.
            if (EmptyUtil.isEmpty(dynamicObjects)) {
                if (EmptyUtil.isNotEmpty(name)) {
                    switch (entityName) {
                        case "bd_supplier":
                            dynamicObjects = supplyNameMap.get(name);
                            // 供应商，校验客商授权
                            if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                                dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_supplier", dynamicObjects, drawerId);
                            }
                            break;
                        case "bos_org":
                            dynamicObjects = orgNameMap.get(name);
                            break;
                        case "bd_customer":
                            dynamicObjects = customerNameMap.get(name);
                            if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                                dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_customer", dynamicObjects, drawerId);
                            }
                            break;
                        case "bos_user":
                            dynamicObjects = userNameMap.get(name);
                            break;
                        default:
                            break;
                    }
                }
            }
            if (EmptyUtil.isNoEmpty(dynamicObjects) && dynamicObjects.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects.get(0).getString("name"));
                jsonObject.put("number", dynamicObjects.get(0).getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(sameNameText, dynamicObjects.get(0).getString("name"));
                data.put(baseDataType, entityName);
                // Cached under the key built from the number when one was given, so a later row
                // with the same number and drawer skips the lookups.
                baseDataMap.put(cacheKey, dynamicObjects.get(0));
            }
        } else {
            if (EmptyUtil.isNotEmpty(name)) {
                switch (entityName) {
                    case "bd_supplier":
                        dynamicObjects = supplyNameMap.get(name);
                        if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                            dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_supplier", dynamicObjects, drawerId);
                        }
                        break;
                    case "bos_org":
                        dynamicObjects = orgNameMap.get(name);
                        break;
                    case "bd_customer":
                        dynamicObjects = customerNameMap.get(name);
                        if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                            dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_customer", dynamicObjects, drawerId);
                        }
                        break;
                    case "bos_user":
                        dynamicObjects = userNameMap.get(name);
                        break;
                    default:
                        break;
                }
                if (EmptyUtil.isNoEmpty(dynamicObjects) && dynamicObjects.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", dynamicObjects.get(0).getString("name"));
                    jsonObject.put("number", dynamicObjects.get(0).getString("number"));
                    data.put(baseDataName, jsonObject);
                    data.put(sameNameText, dynamicObjects.get(0).getString("name"));
                    data.put(baseDataType, entityName);
                    baseDataMap.put(cacheKey, dynamicObjects.get(0));
                }
            }
        }
    }

    /**
     * Name-only variant of setBaseDataAndText. The key is name, field and drawerId, and only the
     * reference object and type field are written, since the name text came from the row itself.
     * No match leaves the row unchanged.
     */
    private void setBaseDataByText(JSONObject data, String name, String entityName, String baseDataName, String baseDataType) {
        // 根据name对baseDataMap进行查找
        String cacheKey = name + "_" + baseDataName + "_" + drawerId;
        DynamicObject cachedObj = baseDataMap.get(cacheKey);
        if (EmptyUtil.isNoEmpty(cachedObj)) {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("name", cachedObj.getString("name"));
            jsonObject.put("number", cachedObj.getString("number"));
            data.put(baseDataName, jsonObject);
            data.put(baseDataType, entityName);
            return;
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>(16);
        if (EmptyUtil.isNotEmpty(name)) {
            switch (entityName) {
                case "bd_supplier":
                    dynamicObjects = supplyNameMap.get(name);
                    if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                        dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_supplier", dynamicObjects, drawerId);
                    }
                    break;
                case "bos_org":
                    dynamicObjects = orgNameMap.get(name);
                    break;
                case "bd_customer":
                    dynamicObjects = customerNameMap.get(name);
                    if (BaseDataHelper.isNeedCheckProperty(entityName, baseDataName)) {
                        dynamicObjects = BaseDataHelper.checkCustomerOrSupplyAuthByBatchName("PayableBill", "bd_customer", dynamicObjects, drawerId);
                    }
                    break;
                case "bos_user":
                    dynamicObjects = userNameMap.get(name);
                    break;
                default:
                    break;
            }
            if (EmptyUtil.isNoEmpty(dynamicObjects) && dynamicObjects.size() > 0) {
                JSONObject jsonObject = new JSONObject();
                jsonObject.put("name", dynamicObjects.get(0).getString("name"));
                jsonObject.put("number", dynamicObjects.get(0).getString("number"));
                data.put(baseDataName, jsonObject);
                data.put(baseDataType, entityName);
                baseDataMap.put(cacheKey, dynamicObjects.get(0));
            }
        }
    }


    /**
     * First checks that the row is importable, then resolves the accepter financial org and the
     * accepter company independently. Each reference is looked up by number, then by name. When a
     * reference is absent, the bare acceptername is tried as a financial org only for BANK
     * settlement, and as a company only for BUSINESS settlement. A matched reference also seeds
     * creditlimitorg or creditlimitcompany when the row has no such key.
     */
    private void checkAccepter(JSONObject data) {
        //处理承兑信息
        JSONObject accepterfinorgJSON = data.getJSONObject("accepterfinorg");
        JSONObject acceptercompanyJSON = data.getJSONObject("acceptercompany");
        String accepterName = data.getString("acceptername");
        List<DynamicObject> accepters = new ArrayList<>(16);
        //非暂存状态不能修改
        String status = data.getString("billstatus");
        // A row that states billstatus must state A; any other value fails.
        if (EmptyUtil.isNoEmpty(status) && !"A".equals(status)) {
            throw new KDBizException(ResManager.loadKDString("只允许导入暂存的单据。", "CdmBizResource_122", "tmc-cdm-common", new Object[0]));
        }

        // 通过billno判断是否为暂存状态
        if (EmptyUtil.isEmpty(status)) {
            // When the row gives no status, the stored status for the same billno in billStatusMap
            // decides. A billno that is not in the map passes.
            String billno = data.getString("billno");
            String billStatus = billStatusMap.get(billno);
            if (EmptyUtil.isNotEmpty(billStatus)) {
                if (!"A".equals(billStatus)) {
                    throw new KDBizException(ResManager.loadKDString("只允许导入暂存的单据。", "CdmBizResource_122", "tmc-cdm-common", new Object[0]));
                }
            }
        }

        //获取票据类型的结算方式
        String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
        QFilter draftBillTypeNumberFilter = new QFilter("number", "=", draftBillTypeNumber);
        // Reads the bill type for each row through the platform cache rather than from
        // billtypeNumberMap. An unknown number leaves settlementType empty, so neither
        // acceptername fallback applies.
        DynamicObject draftBillType = BusinessDataServiceHelper.loadSingleFromCache("cdm_billtype","id,settlementtype",new QFilter[]{draftBillTypeNumberFilter});
        String settlementType = "";
        if (EmptyUtil.isNoEmpty(draftBillType)){
            settlementType = draftBillType.getString("settlementtype");
        }
        if (!EmptyUtil.isEmpty(accepterfinorgJSON)) {
            String accepterfinorgNumber = accepterfinorgJSON.getString("number");
            String accepterfinorgName = accepterfinorgJSON.getString("name");
            if (EmptyUtil.isNotEmpty(accepterfinorgNumber)) {
                accepters = bdFinorgNumberMap.get(accepterfinorgNumber);
                if (EmptyUtil.isEmpty(accepters) && EmptyUtil.isNotEmpty(accepterfinorgName)) {
                    accepters = bdFinorgNameMap.get(accepterfinorgName);
                }
                if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("accepterfinorg", jsonObject);
                    if (!data.containsKey("creditlimitorg")) {
                        data.put("creditlimitorg", jsonObject);
                    }
                    // acceptername is overwritten by each match, so when both references resolve,
                    // the company's name wins because it is written later.
                    data.put("acceptername", accepters.get(0).getString("name"));
                }
            } else {
                if (EmptyUtil.isNotEmpty(accepterfinorgName)) {
                    accepters = bdFinorgNameMap.get(accepterfinorgName);
                    if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", accepters.get(0).getString("name"));
                        jsonObject.put("number", accepters.get(0).getString("number"));
                        data.put("accepterfinorg", jsonObject);
                        if (!data.containsKey("creditlimitorg")) {
                            data.put("creditlimitorg", jsonObject);
                        }
                        data.put("acceptername", accepters.get(0).getString("name"));
                    }
                }
            }
        } else {
            //承兑信息为空，按名称取值
            if (EmptyUtil.isNotEmpty(accepterName)) {
                if (StringUtils.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                    accepters = bdFinorgNameMap.get(accepterName);
                    if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", accepters.get(0).getString("name"));
                        jsonObject.put("number", accepters.get(0).getString("number"));
                        data.put("accepterfinorg", jsonObject);
                        if (!data.containsKey("creditlimitorg")) {
                            data.put("creditlimitorg", jsonObject);
                        }
                    }
                }
            }
        }
        if (!EmptyUtil.isEmpty(acceptercompanyJSON)) {
            String acceptercompanyNumber = acceptercompanyJSON.getString("number");
            String acceptercompanyName = acceptercompanyJSON.getString("name");
            if (EmptyUtil.isNotEmpty(acceptercompanyNumber)) {
                accepters = orgNumberMap.get(acceptercompanyNumber);
                if (EmptyUtil.isEmpty(accepters)) {
                    if (EmptyUtil.isNotEmpty(acceptercompanyName)) {
                        accepters = orgNameMap.get(acceptercompanyName);
                    }
                }
                if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("name", accepters.get(0).getString("name"));
                    jsonObject.put("number", accepters.get(0).getString("number"));
                    data.put("acceptercompany", jsonObject);
                    if (!data.containsKey("creditlimitcompany")) {
                        data.put("creditlimitcompany", jsonObject);
                    }
                    data.put("acceptername", accepters.get(0).getString("name"));
                }
            } else {
                if (EmptyUtil.isNotEmpty(acceptercompanyName)) {
                    accepters = orgNameMap.get(acceptercompanyName);
                    if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", accepters.get(0).getString("name"));
                        jsonObject.put("number", accepters.get(0).getString("number"));
                        data.put("acceptercompany", jsonObject);
                        if (!data.containsKey("creditlimitcompany")) {
                            data.put("creditlimitcompany", jsonObject);
                        }
                        data.put("acceptername", accepters.get(0).getString("name"));
                    }
                }
            }
        } else {
            //业务主体为空，按名称取值
            if (EmptyUtil.isNotEmpty(accepterName)) {
                if (StringUtils.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                    accepters = orgNameMap.get(accepterName);
                    if (EmptyUtil.isNoEmpty(accepters) && accepters.size() > 0) {
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("name", accepters.get(0).getString("name"));
                        jsonObject.put("number", accepters.get(0).getString("number"));
                        data.put("acceptercompany", jsonObject);
                        if (!data.containsKey("creditlimitcompany")) {
                            data.put("creditlimitcompany", jsonObject);
                        }
                    }
                }

            }
        }
        // 判断承兑人开户行行号
        boolean isProofOfCredit = getIsproofofCredit(data);
        // Unless the bill type is proof of credit, accepterbankno must be present. As with the
        // payee bank number, only a missing key is refused.
        if (!isProofOfCredit) {
            String accepterbankno = data.getString("accepterbankno");
            if (accepterbankno == null) {
                throw new KDBizException(ResManager.loadKDString("请填写“承兑人开户行行号”", "CdmBizResource_142", "tmc-cdm-common", new Object[0]));
            }
        }
    }

    /**
     * Same structure as checkReceiver, applied to the acceptance promiser. It writes
     * acceptpromiser, acceptpromisername and the type into accpromisetype, and has no bank-number
     * requirement.
     */
    private void checkAcceptPromiser(JSONObject data) {
        String acceptpromiserType = data.getString("acceptpromisertype");
        JSONObject acceptpromiserJSON = data.getJSONObject("acceptpromiser");
        String acceptpromiseName = data.getString("acceptpromisername");
        if (EmptyUtil.isNotEmpty(acceptpromiserType)) {
            if (!EmptyUtil.isEmpty(acceptpromiserJSON)) {
                String acceptpromiserNumber = acceptpromiserJSON.getString("number");
                String acceptpromiserName = acceptpromiserJSON.getString("name");
                if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_supplier", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_org", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bd_customer", "acceptpromiser", "acceptpromisername", "accpromisetype");
                } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                    setBaseDataAndText(data, acceptpromiserNumber, acceptpromiserName, "bos_user", "acceptpromiser", "acceptpromisername", "accpromisetype");
                }
            } else {
                if (EmptyUtil.isNotEmpty(acceptpromiseName)) {
                    if (StringUtils.equals(acceptpromiserType, "bd_supplier")) {
                        setBaseDataByText(data, acceptpromiseName, "bd_supplier", "acceptpromiser", "accpromisetype");
                    } else if (StringUtils.equals(acceptpromiserType, "bos_org")) {
                        setBaseDataByText(data, acceptpromiseName, "bos_org", "acceptpromiser", "accpromisetype");
                    } else if (StringUtils.equals(acceptpromiserType, "bd_customer")) {
                        setBaseDataByText(data, acceptpromiseName, "bd_customer", "acceptpromiser", "accpromisetype");
                    } else if (StringUtils.equals(acceptpromiserType, "bos_user")) {
                        setBaseDataByText(data, acceptpromiseName, "bos_user", "acceptpromiser", "accpromisetype");
                    }
                }
            }
        }
    }

    /**
     * Mirrors checkAcceptPromiser for the issue promiser, writing issuepromiser, issuepromisername
     * and isspromisetype.
     */
    private void checkIssuePromiser(JSONObject data) {
        String issuepromiserType = data.getString("issuepromisertype");
        JSONObject issuepromiserJSON = data.getJSONObject("issuepromiser");
        String issuepromiseName = data.getString("issuepromisername");
        if (EmptyUtil.isNotEmpty(issuepromiserType)) {
            if (!EmptyUtil.isEmpty(issuepromiserJSON)) {
                String issuepromiserNumber = issuepromiserJSON.getString("number");
                String issuepromiserName = issuepromiserJSON.getString("name");
                if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_supplier", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_org", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bd_customer", "issuepromiser", "issuepromisername", "isspromisetype");
                } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                    setBaseDataAndText(data, issuepromiserNumber, issuepromiserName, "bos_user", "issuepromiser", "issuepromisername", "isspromisetype");
                }
            } else {
                if (EmptyUtil.isNotEmpty(issuepromiseName)) {
                    if (StringUtils.equals(issuepromiserType, "bd_supplier")) {
                        setBaseDataByText(data, issuepromiseName, "bd_supplier", "issuepromiser", "isspromisetype");
                    } else if (StringUtils.equals(issuepromiserType, "bos_org")) {
                        setBaseDataByText(data, issuepromiseName, "bos_org", "issuepromiser", "isspromisetype");
                    } else if (StringUtils.equals(issuepromiserType, "bd_customer")) {
                        setBaseDataByText(data, issuepromiseName, "bd_customer", "issuepromiser", "isspromisetype");
                    } else if (StringUtils.equals(issuepromiserType, "bos_user")) {
                        setBaseDataByText(data, issuepromiseName, "bos_user", "issuepromiser", "isspromisetype");
                    }
                }
            }
        }
    }

    /**
     * 校验公司是否启用了应付申请单系统参数
     *
     * @param data 导入数据
     */
    private void checkCompanyEnablePayableApply(JSONObject data) {
        // Refuses a row when its fund company has the apply parameter enabled for this bill's
        // settlement type; the error asks the user to submit a billing application first. Rows
        // with isinit true are exempt. The company is found by number, then by name when the
        // number matches nothing. A company with no stored bill-type list, or one that is not
        // found at all, passes.
        JSONObject companyJSON = data.getJSONObject("company");
        if (companyJSON != null) {
            String companyNumber = companyJSON.getString("number");
            String companyName = companyJSON.getString("name");
            //票据类型
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            // containsKey guards the unboxing of a missing isinit value.
            boolean isInit = data.containsKey("isinit") && data.getBoolean("isinit");
            if (EmptyUtil.isNotEmpty(companyNumber)) {
                List<DynamicObject> bosOrgs = orgNumberMap.get(companyNumber);
                if (!EmptyUtil.isEmpty(bosOrgs)) {
                    Set<String> paramStrSet = companyIdAndApplyBillTypesMap.get(bosOrgs.get(0).getLong("id"));
                    boolean needApply = EmptyUtil.isNoEmpty(paramStrSet);
                    if (needApply && !isInit) {
                        // Called only when the company has a stored bill-type list, and it needs
                        // the row's bill type to be present in the caches.
                        String settlementtype = getBillTypeSettleType(draftBillTypeNumberJSON);
                        boolean needContorlApply = DraftHelper.isNeedContorlApply(paramStrSet, settlementtype);
                        if (needContorlApply) {
                            throw new KDBizException(String.format(ResManager.loadKDString("资金组织.编码“%s”已开启“启用开票申请”参数，请先进行开票申请。", "CdmBizResource_162", "tmc-cdm-common", new Object[0]), companyNumber));
                        }
                    }

                } else {
                    if (EmptyUtil.isNotEmpty(companyName)) {
                        bosOrgs = orgNameMap.get(companyName);
                        if (!EmptyUtil.isEmpty(bosOrgs)) {
                            Set<String> paramStrSet = companyIdAndApplyBillTypesMap.get(bosOrgs.get(0).getLong("id"));
                            boolean needApply = EmptyUtil.isNoEmpty(paramStrSet);
                            if (needApply && !isInit) {
                                String settlementtype = getBillTypeSettleType(draftBillTypeNumberJSON);
                                boolean needContorlApply = DraftHelper.isNeedContorlApply(paramStrSet, settlementtype);
                                if (needContorlApply) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("资金组织.名称“%s”已开启“启用开票申请”参数，请先进行开票申请。", "CdmBizResource_163", "tmc-cdm-common", new Object[0]), companyName));
                                }
                            }
                        }
                    }
                }
            } else {
                //按资金组织名称校验
                if (EmptyUtil.isNotEmpty(companyName)) {
                    List<DynamicObject> bosOrgs = orgNameMap.get(companyName);
                    if (!EmptyUtil.isEmpty(bosOrgs)) {
                        Set<String> paramStrSet = companyIdAndApplyBillTypesMap.get(bosOrgs.get(0).getLong("id"));
                        boolean needApply = EmptyUtil.isNoEmpty(paramStrSet);
                        if (needApply && !isInit) {
                            String settlementtype = getBillTypeSettleType(draftBillTypeNumberJSON);
                            boolean needContorlApply = DraftHelper.isNeedContorlApply(paramStrSet, settlementtype);
                            if (needContorlApply) {
                                throw new KDBizException(String.format(ResManager.loadKDString("资金组织.名称“%s”已开启“启用开票申请”参数，请先进行开票申请。", "CdmBizResource_163", "tmc-cdm-common", new Object[0]), companyName));
                            }
                        }
                    }
                }
            }
        }
    }


    //获取票据类型的结算方式
    private String getBillTypeSettleType(JSONObject draftBillTypeNumberJSON) {
        // Returns the settlement type of the row's bill type, looked up by number when present and
        // otherwise by name, or an empty string when both are blank. The number or name used must
        // be present in the matching map.
        String settlementtype = "";
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        String draftBillTypeName = draftBillTypeNumberJSON.getString("name");
        if (EmptyUtil.isNoEmpty(draftBillTypeNumber)) {
            List<DynamicObject> billTypeList = billtypeNumberMap.get(draftBillTypeNumber);
            settlementtype = billTypeList.get(0).getString("settlementtype");
        } else if (EmptyUtil.isNoEmpty(draftBillTypeName)) {
            List<DynamicObject> billTypeList = billtypeNameMap.get(draftBillTypeName);
            settlementtype = billTypeList.get(0).getString("settlementtype");
        }
        return settlementtype;
    }

    /**
     * Compares every pair of rows, earlier against later, with isRepeatImportData, and fails the
     * later row of each duplicate pair, so the first occurrence survives. Pairs come from an array
     * snapshot, so a row that has already failed still serves as the earlier row in later
     * comparisons, and hasCheckIndex ensures each failed row is logged once. Example: rows A, B
     * and C with the same number and account: A–B fails B, A–C fails C, and B–C fails C again
     * without a new log entry.
     */
    private List<ImportBillData> checkImportRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        if (EmptyUtil.isNoEmpty(checkedBillDatas)) {
            ImportBillData[] importBillDatas = checkedBillDatas.toArray(new ImportBillData[checkedBillDatas.size()]);
            int length = importBillDatas.length;
            Set<Integer> hasCheckIndex = new HashSet<>(16);
            for (int i = 0; i < length; i++) {
                for (int j = 0; j < length - 1 - i; j++) {
                    String errorMessage = null;
                    ImportBillData after = null;
                    try {
                        ImportBillData before = importBillDatas[i];
                        // j + i + 1 runs over every row after i, from i + 1 up to length − 1, so n
                        // rows mean n(n−1)/2 comparisons.
                        after = importBillDatas[j + i + 1];
                        if (isRepeatImportData(before, after)) {
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), after.getData().getString("draftbillno")));
                        }
                    } catch (Exception exc) {
                        errorMessage = exc.getMessage();
                    } finally {
                        if (StringUtils.isNotEmpty(errorMessage)) {
                            if (after != null) {
                                int startIndex = after.getStartIndex();
                                if (hasCheckIndex.add(startIndex)) {
                                    logger.log(startIndex, errorMessage).fail();
                                }
                            }
                            // Removing a row that was already removed leaves the list unchanged.
                            checkedBillDatas.remove(after);
                        }
                    }
                }
            }
        }
        return checkedBillDatas;
    }

    /**
     * 判断导入文件中是否存在重复数据
     *
     * @param before 前一条数据
     * @param after  后一条数据
     * @return true 重复，false 不重复
     */
    private boolean isRepeatImportData(ImportBillData before, ImportBillData after) {
        // Two rows are duplicates only when all of the following hold. The company's ignorejudgere
        // does not contain "pay". Their settlement types count as the same. Their drawer account
        // numbers are equal, and two missing ones count as equal. Their draft numbers are equal
        // and non-blank. Their sub-bill ranges agree. The company and its parameter come from the
        // earlier row only.
        if (before == null || after == null) return false;
        JSONObject beforeData = before.getData();
        JSONObject afterData = after.getData();
        // 1. 校验票据的结算方式是否一致，若存在既有“商业承兑汇票”又有“银行承兑汇票”的数据则默认相同
        boolean isSettlementTypeSame = false;
        // 2. 校验出票人账号是否相同
        boolean isBankAccountNumberSame = false;
        // 3. 校验票号是否相同
        boolean isDraftBillNoSame = false;
        // 4. 校验子票区间是否重叠
        boolean isSubBillRangeSame = false;


        // 获取资金组织id
        JSONObject companyJSONObject = (JSONObject) beforeData.get("company");
        // The earlier row's company is found by number, then by name; a company that is missing or
        // found by neither leaves the check in force. Both bill type numbers must be in
        // billtypeNumberMap, because element 0 is read without a check.
        List<DynamicObject> bosOrgs = companyJSONObject == null ? null : orgNumberMap.get(companyJSONObject.getString("number"));
        if (EmptyUtil.isEmpty(bosOrgs) && companyJSONObject != null) {
            bosOrgs = orgNameMap.get(companyJSONObject.getString("name"));
        }
        //参数判断忽略字段值
        String ignorejudgere = EmptyUtil.isEmpty(bosOrgs) ? null : openParamOrgIdMap.get(bosOrgs.get(0).getLong("id"));
        boolean needJudgeRep = EmptyUtil.isEmpty(ignorejudgere) || !ignorejudgere.contains("pay");

        //判断结算方式是否相同,如果同为商业汇票或银行汇票，则数据相同
        String beforeNumber = beforeData.getJSONObject("draftbilltype").getString("number");
        List<DynamicObject> beforeDraftBillTypeList = billtypeNumberMap.get(beforeNumber);
        String beforeSettlementType = beforeDraftBillTypeList.get(0).getString("settlementtype");

        String afterNumber = afterData.getJSONObject("draftbilltype").getString("number");
        List<DynamicObject> afterDraftBillTypeList = billtypeNumberMap.get(afterNumber);
        String afterSettlementType = afterDraftBillTypeList.get(0).getString("settlementtype");
        // BUSINESS and BANK count as one kind, so a commercial and a bank acceptance draft with
        // equal numbers are compared further. Other types must match exactly.
        if (beforeSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || beforeSettlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
            if (afterSettlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || afterSettlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                isSettlementTypeSame = true;
            }
        } else {
            if (beforeSettlementType.equals(afterSettlementType)) {
                isSettlementTypeSame = true;
            }
        }
        // 判断出票人账号是否相同
        String beforeBankAccountNumber = null;
        String afterBankAccountNumber = null;
        if (EmptyUtil.isNoEmpty(beforeData.getJSONObject("draweraccount"))) {
            beforeBankAccountNumber = beforeData.getJSONObject("draweraccount").getString("bankaccountnumber");
        }
        if (EmptyUtil.isNoEmpty(afterData.getJSONObject("draweraccount"))) {
            afterBankAccountNumber = afterData.getJSONObject("draweraccount").getString("bankaccountnumber");
        }
        if (Objects.equals(beforeBankAccountNumber, afterBankAccountNumber)) {
            isBankAccountNumberSame = true;
        }
        // 判断票号是否相同
        String beforeDraftBillNo = beforeData.getString("draftbillno");
        String afterDraftBillNo = afterData.getString("draftbillno");
        if (EmptyUtil.isNoEmpty(beforeDraftBillNo) && beforeDraftBillNo.equals(afterDraftBillNo)) {
            isDraftBillNoSame = true;
        }
        // 判断子票区间是否相同
        boolean beforeIssplit = beforeData.getBoolean("issplit");
        boolean afterIssplit = afterData.getBoolean("issplit");
        // 两条数据都是拆分
        if (beforeIssplit && afterIssplit) {
            String beforeSubBillRange = beforeData.getString("subbillrange");
            String afterSubBillRange = afterData.getString("subbillrange");
            Long startFlag = Long.valueOf(afterSubBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(afterSubBillRange.split("-")[1]);
            if (isSubBillRangeOverlap(beforeSubBillRange, startFlag, endFlag)) {
                isSubBillRangeSame = true;
            }
        } else if (!beforeIssplit && !afterIssplit) {
            isSubBillRangeSame = true;
        } else {
            isSubBillRangeSame = false;
        }
        if (needJudgeRep && isSettlementTypeSame && isBankAccountNumberSame && isDraftBillNoSame && isSubBillRangeSame) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks each row's draft number against the registered pay-type bills already in
     * cdm_payablebill. It returns the rows it fails and also removes them from checkedBillDatas.
     * Rows with a blank draft number are not checked.
     */
    private List<ImportBillData> checkDBRepeatDraftBillNo(List<ImportBillData> checkedBillDatas, ImportLogger logger) {
        // 根据票号查询数据库中的所有数据，用于和导入数据中判断是否重复
        draftbillnoAndDyMap.putAll(getPayBillData(checkedBillDatas));
        // draftbillnoAndDyMap accumulates across calls, so in the add-plus-override path the add
        // stage also sees numbers that the override stage loaded. A later load replaces the list
        // under the same number.
        Iterator<ImportBillData> it = checkedBillDatas.iterator();
        List<ImportBillData> repeatDataList = new ArrayList<>(checkedBillDatas.size());
        // 逐条判断导入数据是否在数据库中重复
        while (it.hasNext()) {
            String errorMessage = null;
            ImportBillData rowData = it.next();
            JSONObject data = rowData.getData();
            try {
                String bankAccountNumber = null;
                if (EmptyUtil.isNoEmpty(data.getJSONObject("draweraccount"))) {
                    bankAccountNumber = data.getJSONObject("draweraccount").getString("bankaccountnumber");
                }
                // The bank category of the row's first matching drawer account selects the
                // strategy below. When no account is found, the category is 0.
                List<DynamicObject> drawerAccounts = accountNumberAndAccMap.get(bankAccountNumber);
                // 获取银行类别
                long bankCate = EmptyUtil.isNoEmpty(drawerAccounts) ? getBankProperty(drawerAccounts.get(0), "bank_cate") : 0L;

                String draftBillNo = data.getString("draftbillno");
                String subBillRange = data.getString("subbillrange");
                boolean issplit = Boolean.TRUE.equals(data.getBoolean("issplit"));
                String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
                List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
                // Requires the row's bill type number to be in billtypeNumberMap.
                String settlementType = draftBillTypes.get(0).getString("settlementtype");
                boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                if (StringUtils.isNotEmpty(draftBillNo)) {
                    // 获取资金组织id
                    JSONObject companyJSONObject = (JSONObject) data.get("company");
                    List<DynamicObject> bosOrgs = companyJSONObject == null ? null : orgNumberMap.get(companyJSONObject.getString("number"));
                    if (EmptyUtil.isEmpty(bosOrgs) && companyJSONObject != null) {
                        bosOrgs = orgNameMap.get(companyJSONObject.getString("name"));
                    }
                    //参数判断忽略字段值
                    boolean needJudgeRep = true;
                    // A company that is missing or found neither by number nor by name leaves
                    // needJudgeRep true, so the checks still apply.
                    if (!EmptyUtil.isEmpty(bosOrgs)) {
                        String ignorejudgere = openParamOrgIdMap.get(bosOrgs.get(0).getLong("id"));
                        needJudgeRep = EmptyUtil.isEmpty(ignorejudgere) || !ignorejudgere.contains("pay");
                    }
                    // When EmptyUtil reports no bank category but an account exists, isExist
                    // matches by bank-number prefix. Otherwise the stored bills are filtered by
                    // settlement kind and, for acceptance drafts, by equal bank category.
                    if (EmptyUtil.isEmpty(bankCate) && EmptyUtil.isNoEmpty(drawerAccounts)) {
                        if (needJudgeRep) {
                            // 银行类别为空时，按银行行号匹配同票号的单据
                            if (isExist(drawerAccounts.get(0), data)) {
                                throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                            }
                        }
                    } else {
                        // 按结算方式筛选同票号的已登记单据
                        List<DynamicObject> payableBills = new ArrayList<>(16);
                        List<DynamicObject> payableBillsDb = draftbillnoAndDyMap.get(draftBillNo);
                        if (EmptyUtil.isNoEmpty(payableBillsDb)) {
                            if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                                // For acceptance drafts, stored bills of either the BUSINESS or
                                // BANK kind match, but only those whose drawer account's bank has
                                // the same bank_cate. Other types need an equal settlement type.
                                payableBills = payableBillsDb.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype")) && (bankCate == e.getLong("draweraccount.bank.bank_cate"))).collect(Collectors.toList());
                            } else {
                                payableBills = payableBillsDb.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
                            }
                        }
                        // 不支持拆分的情况
                        if (needJudgeRep && !isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                        }
                        // 支持拆分但是该条导入数据不是拆分数据
                        if (needJudgeRep && isSupportSplit && !issplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                        }
                        // 判断是否存在不是可拆分的单据
                        boolean isExistNoSplit = false;
                        // Any unsplit stored bill with this number blocks a split import.
                        for (DynamicObject dynamicObject : payableBills) {
                            boolean isSplitDb = dynamicObject.getBoolean("issplit");
                            if (!isSplitDb) {
                                isExistNoSplit = true;
                                break;
                            }
                        }
                        // 支持拆分、该条导入数据是拆分数据、存在不是可拆分的单据、则该条导入数据重复
                        if (needJudgeRep && isSupportSplit && issplit && isExistNoSplit) {
                            throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                        }
                        // 支持拆分、该条导入数据是拆分数据、判断子票区间是否重复
                        if (isSupportSplit && issplit && StringUtils.isNotEmpty(subBillRange)) {
                            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
                            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
                            for (DynamicObject payableBill : payableBills) {
                                String subBillRangeDb = payableBill.getString("subbillrange");
                                // 校验子票区间是否重复
                                if (needJudgeRep && isSubBillRangeOverlap(subBillRangeDb, startFlag, endFlag)) {
                                    throw new KDBizException(String.format(ResManager.loadKDString("票据号码“%s”重复，无法导入。", "CdmBizResource_119", "tmc-cdm-common", new Object[0]), draftBillNo));
                                }
                            }
                        }
                    }
                }
            } catch (Exception exc) {
                errorMessage = StringUtils.isNotEmpty(exc.getMessage()) ? exc.getMessage() : exc.toString();
            } finally {
                if (StringUtils.isNotEmpty(errorMessage)) {
                    logger.log(rowData.getStartIndex(), errorMessage).fail();
                    // Collected as well as removed, so the override path can drop the same rows
                    // from its main list.
                    repeatDataList.add(rowData);
                    it.remove();
                }
            }
        }
        return repeatDataList;
    }

    /**
     * 根据导入数据查询已存在的对应数据
     *
     * @param checkedBillDatas 导入数据
     * @return 查询结果
     */
    private Map<String, List<DynamicObject>> getPayBillData(List<ImportBillData> checkedBillDatas) {

        // Loads the registered pay-type bills for every draft number in the list in one query,
        // grouped by draftbillno. It also fills accountAndBankMap with the bebank number of each
        // referenced drawer account, for isExist's prefix comparison. Accounts without a bebank
        // number are left out of that map.
        Set<String> billnoSet = new HashSet<>(16);
        for (ImportBillData checkedBillData : checkedBillDatas) {
            JSONObject data = checkedBillData.getData();
            String draftBillNo = data.getString("draftbillno");
            billnoSet.add(draftBillNo);
        }
        QFilter draftBillNoFilter = new QFilter("draftbillno", "in", billnoSet);
        // Bills in any other draft status never block an import.
        QFilter draftBillStatusFilter = new QFilter("draftbillstatus", "=", DraftBillStatusEnum.REGISTERED.getValue());
        QFilter payBillFilter = new QFilter("rptype", "=", ReceivePayTypeEnum.PAYBILL.getValue());
        DynamicObjectCollection payableBillsColl = QueryServiceHelper.query("cdm_payablebill", "id,issplit,subbillrange" +
                        ",draftbillno,draftbilltype,draweraccount,draftbilltype.settlementtype,draweraccount.bank.bank_cate"
                , new QFilter[]{draftBillNoFilter, draftBillStatusFilter, payBillFilter});

        Map<String, List<DynamicObject>> payBillsByDraftBillNo = payableBillsColl.stream().collect(Collectors.groupingBy(e -> e.getString("draftbillno")));

        Set<Long> draweraccountIdSet = payableBillsColl.stream().map(e -> e.getLong("draweraccount")).collect(Collectors.toSet());
        if (EmptyUtil.isNoEmpty(draweraccountIdSet) && draweraccountIdSet.size() > 0) {
            DynamicObjectCollection drawerAccountColl = QueryServiceHelper.query("bd_accountbanks", "id,bank,bank.bebank,bank.bebank.number"
                    , new QFilter[]{
                            new QFilter("id", "in", draweraccountIdSet)
                    });
            for (DynamicObject drawerAccount : drawerAccountColl) {
                long id = drawerAccount.getLong("id");
                String bebankNumber = drawerAccount.getString("bank.bebank.number");
                if (EmptyUtil.isNoEmpty(bebankNumber)) {
                    accountAndBankMap.put(id, bebankNumber);
                }
            }
        }
        return payBillsByDraftBillNo;
    }

    /**
     * Reads a long property of the account's bank from bank_idAndDyMap. It returns 0 when the
     * account is null, when its bank id is reported empty, or when that bank was not loaded.
     */
    private long getBankProperty(DynamicObject drawerAccount, String propName) {
        long prop = 0;
        if (Objects.isNull(drawerAccount)) {
            return prop;
        }
        long bankId = drawerAccount.getLong("bank");
        if (!EmptyUtil.isNoEmpty(bankId)) {
            return prop;
        }
        DynamicObject bank = bank_idAndDyMap.get(bankId);
        if (Objects.isNull(bank)) {
            return prop;
        }
        prop = bank.getLong(propName);
        return prop;
    }

    /**
     * 校验单条数据是否已存在于数据库
     *
     * @param data 当前数据
     * @return true 存在；false 不存在
     */
    private boolean isExist(DynamicObject drawerAccount, JSONObject data) {
        // Database duplicate test used when the drawer account's bank has no category. The first
        // three characters of the bank's bebank number, or of the row's drawerbankno when the bank
        // has none, form a prefix; "12345678" gives "123", and a two-character "12" stays "12".
        // When neither number exists, the row counts as a duplicate.
        String beBankNumber = drawerAccount.getString("bank.bebank.number");
        String drawerBankno = data.getString("drawerbankno");
        String subBillRange = data.getString("subbillrange");
        boolean isSplit = data.getBoolean("issplit");
        String draftBillNo = data.getString("draftbillno");
        String draftBillTypeNumber = data.getJSONObject("draftbilltype").getString("number");
        List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
        String settlementType = draftBillTypes.get(0).getString("settlementtype");
        boolean isSupportSplit = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
        String number = "";
        // 前三位用银行号来，找每个银行下的同一票号的单据
        if (EmptyUtil.isEmpty(beBankNumber)) {
            if (Objects.isNull(drawerBankno)) {
                return true;
            } else {
                number = drawerBankno;
            }
        } else {
            number = beBankNumber;
        }
        String bankNoPrefix = number.substring(0, Math.min(3, number.length()));

        // 按结算方式筛选同票号的已登记单据
        List<DynamicObject> payableBills = new ArrayList<>(16);
        // Same filtering as checkDBRepeatDraftBillNo, but without the bank-category condition.
        List<DynamicObject> payableBillsDb = draftbillnoAndDyMap.get(draftBillNo);
        if (EmptyUtil.isNoEmpty(payableBillsDb) && payableBillsDb.size() > 0) {
            if (settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue())) {
                payableBills = payableBillsDb.stream().filter(e -> draftTypeSet.contains(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
            } else {
                payableBills = payableBillsDb.stream().filter(e -> settlementType.equals(e.getString("draftbilltype.settlementtype"))).collect(Collectors.toList());
            }
        }
        // 不支持拆分 数据库中有相同票据号码的数据
        if (!isSupportSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
            return true;
        }
        // 支持拆分 该条导入数据非拆分数据 数据中有票据号码相同的数据
        if (isSupportSplit && !isSplit && EmptyUtil.isNoEmpty(payableBills) && payableBills.size() > 0) {
            return true;
        }
        // 支持拆分 该条导入数据是拆分数据 数据中有票号相同但不可拆分的数据
        // 判断是否存在不是可拆分的单据
        boolean isExistNoSplit = false;
        for (DynamicObject dynamicObject : payableBills) {
            boolean isSplitDb = dynamicObject.getBoolean("issplit");
            if (!isSplitDb) {
                isExistNoSplit = true;
                break;
            }
        }
        // 支持拆分、该条导入数据是拆分数据、存在不是可拆分的单据、则该条导入数据重复
        if (isSupportSplit && isSplit && isExistNoSplit) {
            return true;
        }
        // 支持拆分 该条导入数据是拆分数据 子票区间重叠
        if (isSupportSplit && isSplit && StringUtils.isNotEmpty(subBillRange)) {
            Long startFlag = Long.valueOf(subBillRange.split("-")[0]);
            Long endFlag = Long.valueOf(subBillRange.split("-")[1]);
            for (DynamicObject dynamicObject : payableBills) {
                long drawerAccountId = dynamicObject.getLong("draweraccount");
                String bebankNumberFromDB = accountAndBankMap.get(drawerAccountId);
                String subBillRangeFrombase = dynamicObject.getString("subbillrange");
                if (EmptyUtil.isNoEmpty(bebankNumberFromDB)) {
                    boolean isSameSubBillRange = isSubBillRangeOverlap(subBillRangeFrombase, startFlag, endFlag);
                    if (bebankNumberFromDB.startsWith(bankNoPrefix) && isSameSubBillRange) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Inclusive overlap test between a stored "start-end" range and startFlag..endFlag. It is true
     * when the new start or end lies inside the stored range, or when the new range covers it. A
     * blank range, or one without "-", never overlaps. Against 100-200: 150-300 gives true, 50-100
     * true, 50-300 true, and 201-300 false.
     */
    private boolean isSubBillRangeOverlap(String subBillRangeDb, Long startFlag, Long endFlag) {
        if (StringUtils.isEmpty(subBillRangeDb) || !subBillRangeDb.contains("-")) {
            return false;
        } else {
            Long startFlagDb = Long.valueOf(subBillRangeDb.split("-")[0]);
            Long endFlagDb = Long.valueOf(subBillRangeDb.split("-")[1]);
            return (startFlag >= startFlagDb && startFlag <= endFlagDb) || ((endFlag >= startFlagDb && endFlag <= endFlagDb) || (startFlag <= startFlagDb && endFlag >= endFlagDb));
        }
    }

    /**
     * Unless backgroundinfo is true, the date, transferee and content fields are set to null. A
     * missing flag counts as false.
     */
    private void backgroundInfoClear(JSONObject data) {
        Boolean backgroundInfo = data.getBoolean("backgroundinfo");
        if (EmptyUtil.isEmpty(backgroundInfo) || (!EmptyUtil.isEmpty(backgroundInfo) && !backgroundInfo)) {
            data.put("backgroundinfodate", null);
            data.put("backgroundinfotransferee", null);
            data.put("backgroundinfocontent", null);
        }
    }

    /**
     * 校验承兑日期,若承兑日期为空则设置
     */
    private void setAcceptDate(JSONObject data) {
        // A blank acceptdate is filled from issuedate for BUSINESS and BANK bill types. Other
        // types and unknown bill type numbers leave it blank, and a supplied acceptdate is never
        // changed.
        String acceptDate = data.getString("acceptdate");
        if (EmptyUtil.isEmpty(acceptDate)) {
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
            if (!EmptyUtil.isEmpty(draftBillTypes)) {
                String settlementType = draftBillTypes.get(0).getString("settlementtype");
                boolean isAcceptanceBill = settlementType.equals(SettleMentTypeEnum.BUSINESS.getValue()) || settlementType.equals(SettleMentTypeEnum.BANK.getValue());
                if (isAcceptanceBill) {
                    data.put("acceptdate", data.getString("issuedate"));
                }
            }
        }
    }

    /**
     * Fills a blank draftbillexpiredate from issuedate using DraftHelper.dealDateByImport with the
     * bill type record. Results are memoised per bill type id and issue date in a map that the
     * caller creates for one batch. Example: two rows of the same bill type issued on the same day
     * compute once, and a third issued on another day computes and adds a second entry. A null
     * result leaves the field blank and is not cached.
     */
    private void setDraftExpireDate(JSONObject data, Map<Long, Map<Date, Date>> draftTypeIdAndValidDataMap) {
        String draftExpireDate = data.getString("draftbillexpiredate");
        String issueDateStr = data.getString("issuedate");
        if (EmptyUtil.isEmpty(draftExpireDate) && EmptyUtil.isNoEmpty(issueDateStr)) {
            JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
            String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
            List<DynamicObject> draftBillTypes = billtypeNumberMap.get(draftBillTypeNumber);
            if (!EmptyUtil.isEmpty(draftBillTypes)) {
                DynamicObject drafttypeDy = draftBillTypes.get(0);
                Map<Date, Date> map = draftTypeIdAndValidDataMap.get(drafttypeDy.getLong("id"));
                // issuedate must be yyyy-MM-dd text, and the parsed Date also serves as the cache
                // key.
                Date issueDate = DateUtils.stringToDate(issueDateStr, "yyyy-MM-dd");
                Date draftExpireDateNew;
                // The inner map is created only after the first non-null result for a type, so a
                // type whose first computation returned null is recomputed on later rows.
                if (EmptyUtil.isEmpty(map) || map.size() == 0) {
                    draftExpireDateNew = DraftHelper.dealDateByImport(drafttypeDy, issueDate);
                    if (null != draftExpireDateNew) {
                        data.put("draftbillexpiredate", draftExpireDateNew);
                        Map<Date, Date> dateMap = new HashMap<>(16);
                        dateMap.put(issueDate, draftExpireDateNew);
                        draftTypeIdAndValidDataMap.put(drafttypeDy.getLong("id"), dateMap);
                    }
                } else {
                    draftExpireDateNew = map.get(issueDate);
                    // 同票据类型的新出票日期未缓存时计算并缓存
                    if (null == draftExpireDateNew) {
                        draftExpireDateNew = DraftHelper.dealDateByImport(drafttypeDy, issueDate);
                        if (null != draftExpireDateNew) {
                            map.put(issueDate, draftExpireDateNew);
                        }
                    }
                    if (null != draftExpireDateNew) {
                        data.put("draftbillexpiredate", draftExpireDateNew);
                    }
                }
            }
        }
    }

    /**
     * Only a bill type whose settlementtype is "5" can be proof of credit, and then its
     * isproofofcredit flag decides; every other type returns false. The bill type is found by
     * number, then by name, as checkDraftBillTypeAndSettlementType finds it; a row without one
     * gives false. A true result lets checkDraweraccount, checkReceiver and checkAccepter skip
     * their bank requirements.
     */
    public boolean getIsproofofCredit(JSONObject data) {
        JSONObject draftBillTypeNumberJSON = data.getJSONObject("draftbilltype");
        if (draftBillTypeNumberJSON == null) {
            return false;
        }
        String draftBillTypeNumber = draftBillTypeNumberJSON.getString("number");
        List<DynamicObject> billTypeList = billtypeNumberMap.get(draftBillTypeNumber);
        if (EmptyUtil.isEmpty(billTypeList)) {
            billTypeList = billtypeNameMap.get(draftBillTypeNumberJSON.getString("name"));
        }
        if (EmptyUtil.isEmpty(billTypeList)) {
            return false;
        }
        DynamicObject draftBillType = billTypeList.get(0);
        String settleTypeStr = draftBillType.getString("settlementtype");
        //结算方式为5时才取是否为凭证
        if ("5".equals(settleTypeStr)) {
            return draftBillType.getBoolean("isproofofcredit");
        }
        return false;
    }
}
