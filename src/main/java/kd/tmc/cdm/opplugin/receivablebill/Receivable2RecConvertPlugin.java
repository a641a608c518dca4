/*
 * Fills in a receipt bill produced by converting a receivable bill, after field mapping has run.
 * For each target bill it reloads the one source receivable bill and copies its settlement type,
 * draft-bill link, payer, payer account and bank, status and draft info onto the target. When the
 * conversion variable fromGenRecBill is "true", values passed as option variables override the
 * mapped ones: settlement type, receiving type, payer, fund flow item and description.
 * fillPayBankInfo always runs and looks up the payer bank by its name.
 */
package kd.tmc.cdm.opplugin.receivablebill;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.tmc.cdm.common.constant.CdmBizConstant;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.cdm.common.helper.CasHelper;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

public class Receivable2RecConvertPlugin extends AbstractConvertPlugIn {
    private static final Log LOG = LogFactory.getLog(Receivable2RecConvertPlugin.class);

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        // Only target bills of the main target entity are processed, and each one carries its own
        // source rows under ConvertSource.
        ExtendedDataEntity[] billDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        Map<String, String> opVarMap = this.getOption().getVariables();
        String fromGenRecBill = opVarMap.getOrDefault("fromGenRecBill", "false");
        // The flag is true only when the variable fromGenRecBill is exactly "true". A missing key
        // defaults to "false", so an ordinary conversion takes the branches below that do not read
        // variables.
        boolean fromGenRecBillFlag = EmptyUtil.isNoEmpty(opVarMap) && "true".equals(fromGenRecBill);
        for (ExtendedDataEntity billDataEntity : billDataEntities) {
            DynamicObject recBill = billDataEntity.getDataEntity();
            List<DynamicObject> srcData = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is read, so each target bill is tied to one receivable
            // bill, which is then reloaded in full as cdm_receivablebill.
            Object id = e.getFldProperties().get("id").getValue(srcData.get(0));
            DynamicObject receivableBill = BusinessDataServiceHelper.loadSingle(id, "cdm_receivablebill");
            //修改单据结算方式 来源取变量结算方式
            Object eSettleType = opVarMap.get("e_settletype");
            // The variable is used only in the flagged path and only when it parses to an id above
            // zero. A value of "0" or a negative value falls through to the bill-type branch, a
            // non-numeric value throws NumberFormatException, and an id with no matching record
            // sets the field to 0.
            if (fromGenRecBillFlag && EmptyUtil.isNoEmpty(eSettleType) && Long.parseLong(eSettleType.toString()) > 0) {
                DynamicObject eSettleTypeDb = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(eSettleType.toString()), "bd_settlementtype");
                recBill.set("settletype", EmptyUtil.isEmpty(eSettleTypeDb) ? 0 : eSettleTypeDb);
            }else {
                DynamicObject draftBillType = receivableBill.getDynamicObject("draftbilltype");
                // The bill type is reloaded with just its two settlement fields. It is used only
                // when mapping left settletype empty, so this branch never replaces a mapped
                // value.
                draftBillType = BusinessDataServiceHelper.loadSingle(draftBillType.getPkValue(), "cdm_billtype", "settlementtype, settlementtypebd");
                DynamicObject settletypeDyn = recBill.getDynamicObject("settletype");
                if (Objects.nonNull(draftBillType) && EmptyUtil.isEmpty(settletypeDyn)) {
                    DynamicObjectCollection settlementTypeMulti = draftBillType.getDynamicObjectCollection("settlementtypebd");
                    // The multi-select settlement types take precedence, and the first entry's
                    // base data is used. If there are none, the single settlementtype value picks
                    // the bank or business constant, and any other value leaves settletype empty.
                    if (settlementTypeMulti.isEmpty()) {
                        String settlementType = draftBillType.getString("settlementtype");
                        if (Objects.equals(settlementType, SettleMentTypeEnum.BANK.getValue())) {
                            recBill.set("settletype", BusinessDataServiceHelper.loadSingle(CdmBizConstant.SETTLEMENTTYPE_BANK, "bd_settlementtype"));
                        } else if (Objects.equals(settlementType, SettleMentTypeEnum.BUSINESS.getValue())) {
                            recBill.set("settletype", BusinessDataServiceHelper.loadSingle(CdmBizConstant.SETTLEMENTTYPE_BUSINESS, "bd_settlementtype"));
                        }
                    } else {
                        recBill.set("settletype", settlementTypeMulti.get(0).get("fbasedataid"));
                    }
                }
            }
            //票据信息
            DynamicObjectCollection draftBillMulti = TmcDataServiceHelper.generateMultiPropValue(recBill, "draftbill", new DynamicObject[]{receivableBill});
            recBill.set("draftbill", draftBillMulti);
            recBill.set("settletnumber", receivableBill.getString("draftbillno"));
            DynamicObject deliver = receivableBill.getDynamicObject("deliver");
            // If there is no deliver, payer is null and itempayer is 0, and payername keeps
            // whatever mapping set.
            recBill.set("payer", deliver == null ? null : deliver.getPkValue());
            recBill.set("itempayer", deliver == null ? 0 : deliver);
            if (null != deliver) {
                recBill.set("payername", deliver.get("name"));
            }
            // The status "D" set here is kept for ordinary conversions; the flagged path below
            // overwrites it with "A".
            recBill.set("billstatus", "D");
            // 来款信息（付款方账号）
            String deliverType = receivableBill.getString("payeetype");
            LOG.info("is start to set data:" + deliverType);
            // A counterparty type of "other" has only a free-text account, while customer and
            // supplier types hold the account as base data.
            if ("other".equals(deliverType)) { // 对方类型
                recBill.set("payeracctbanknum", receivableBill.getString("deliveraccounttext"));
            } else { // 客户、供应商
                recBill.set("payeracctbanknum", receivableBill.getString("deliveraccountbase"));
            }
            // 付款方信息（开户行）
            fillPayBankInfo(recBill, receivableBill);

            //自动匹配生成银行流水单来源自银行流水单生单时，赋值银行流水单表体页面录入的字段
            if (fromGenRecBillFlag) {
                Object eReceivingType = opVarMap.get("e_receivingtype");
                if (!ObjectUtils.isEmpty(eReceivingType)) {
                    DynamicObject eReceivingTypeDb = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(eReceivingType.toString()), "cas_receivingbilltype");
                    recBill.set("receivingtype", EmptyUtil.isEmpty(eReceivingTypeDb) ? 0 : eReceivingTypeDb);
                }
                Object ePayerType = opVarMap.get("e_payertype");
                Object ePayerBaseType = opVarMap.get("e_payerbasetype");
                Object ePayer = opVarMap.get("e_payer");
                Object ePayerId = opVarMap.get("e_payerid");
                // Each of these variables overrides its field only when it is non-empty; otherwise
                // the current value is written back unchanged.
                recBill.set("payertype", ObjectUtils.isEmpty(ePayerType) ? recBill.get("payertype") : ePayerType.toString());
                recBill.set("itempayertype", ObjectUtils.isEmpty(ePayerBaseType) ? recBill.get("itempayertype") : ePayerBaseType.toString());
                recBill.set("payername", ObjectUtils.isEmpty(ePayer) ? recBill.get("payername") : ePayer.toString());
                // The payer type variable also serves as the name of the entity the payer is
                // loaded from. A payer id is therefore resolved only when it is above zero and the
                // type is set and not "other". If no record is found, payer and itempayer become 0
                // and payername falls back to the source bill's delivername.
                if(!ObjectUtils.isEmpty(ePayerId) && Long.parseLong(ePayerId.toString()) > 0 && !ObjectUtils.isEmpty(ePayerType) && !"other".equals(ePayerType)){
                    DynamicObject ePayerIdDb = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(ePayerId.toString()), ePayerType.toString());
                    recBill.set("itempayer", EmptyUtil.isEmpty(ePayerIdDb) ? 0 : ePayerIdDb);
                    recBill.set("payer", EmptyUtil.isEmpty(ePayerIdDb) ? 0 : ePayerIdDb.getLong("id"));
                    recBill.set("payername", EmptyUtil.isEmpty(ePayerIdDb) ? receivableBill.getString("delivername") : ePayerIdDb.get("name"));
                }
                Object eFundFlowItem = opVarMap.get("e_fundflowitem");
                if(!ObjectUtils.isEmpty(eFundFlowItem)){
                    // The same fund flow item, or 0 when none is found, is written to every entry
                    // row.
                    DynamicObject eFundFlowItemDb = BusinessDataServiceHelper.loadSingleFromCache(Long.parseLong(eFundFlowItem.toString()), "cas_fundflowitem");
                    DynamicObjectCollection dynamicObjects = recBill.getDynamicObjectCollection("entry");
                    for (DynamicObject dynamicObject : dynamicObjects) {
                        dynamicObject.set("e_fundflowitem",EmptyUtil.isEmpty(eFundFlowItemDb) ? 0 : eFundFlowItemDb);
                    }
                }
                Object eExplain = opVarMap.get("e_explain");
                if (EmptyUtil.isNoEmpty(eExplain)) {
                    recBill.set("txt_description", eExplain.toString());
                }
                // 自动匹配生成银行流水单，来源自银行流水单生单，银行流水中的说明为“票据池内背书”，=》改成“票据生单”
                String txt_description = recBill.getString("txt_description");
                if(EmptyUtil.isNoEmpty(txt_description)){
                    boolean isAlloc = ResManager.loadKDString("票据池内背书","Receivable2RecConvertPlugin_1","tmc-cdm-opplugin").equals(txt_description);
                    if(isAlloc){
                        recBill.set("txt_description",ResManager.loadKDString("票据生单","Receivable2RecConvertPlugin_2","tmc-cdm-opplugin"));
                    }
                }
                //单据状态
                recBill.set("billstatus", "A");
                //付款方类型 变量无带值 则取自动源单值
                recBill.set("payertype", ObjectUtils.isEmpty(ePayerType) ? receivableBill.getString("payeetype"): recBill.get("payertype"));
                // Receiving type comes from the variable or from mapping. A part-receivable type
                // gives biztype SalesRec, any other type gives OtherRec, and an empty receiving
                // type leaves biztype untouched.
                DynamicObject receivingType = recBill.getDynamicObject("receivingtype");
                if(!ObjectUtils.isEmpty(receivingType)){
                    boolean isPartReceivable = receivingType.getBoolean("ispartreceivable");
                    if (isPartReceivable) {
                        recBill.set("biztype", "SalesRec");
                    } else {
                        recBill.set("biztype", "OtherRec");
                    }
                }
            }
            // 票据信息
            DynamicObjectCollection draftInfoEntries = recBill.getDynamicObjectCollection("cas_draftinfo");
            // Draft info rows for the receivable bill are added to the existing cas_draftinfo
            // collection rather than replacing it.
            CasHelper.addCasRecDraftInfoEntry(draftInfoEntries, new DynamicObject[]{receivableBill});
            LOG.info("set data end");
        }
    }


    /**
     * Looks up the payer bank in bd_bebank by exact name match. The bank reference is set only
     * when a match is found, but payerbankname is set whenever the open bank has a non-empty name.
     * A missing open bank changes nothing.
     */
    private static void fillPayBankInfo(DynamicObject recBill, DynamicObject receivableBill) {
        DynamicObject dynamicObject = receivableBill.getDynamicObject("deliveropenbank");
        if (EmptyUtil.isNoEmpty(dynamicObject)) {
            String openBank = dynamicObject.getString("name");
            LOG.info("openBank is:" + openBank);
            if (EmptyUtil.isNoEmpty(openBank)) {
                DynamicObject bdBebankDO = TmcDataServiceHelper.loadSingleFromCache("bd_bebank", "id", new QFilter[]{new QFilter("name", "=", openBank)});
                if (EmptyUtil.isNoEmpty(bdBebankDO)) {
                    recBill.set("f7_payerbank", bdBebankDO.getPkValue());
                }
                recBill.set("payerbankname", openBank);
            }
        }
    }
}
