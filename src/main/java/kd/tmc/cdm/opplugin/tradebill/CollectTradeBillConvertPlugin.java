/*
 * Completes the receipt bills made when a draft collection trade bill is pushed down.
 * afterBuildQueryParemeter adds the source id to the query, and afterFieldMapping then reads that
 * id from each target bill's first source row and reloads the trade bill. For each target bill it
 * sums draft amounts and joins draft numbers into buckets: one shared bucket for check and
 * promissory types, or one bucket per acceptor name otherwise. It writes the matching bucket into
 * every entry row and into the settlement number. Trade types other than collect raise a business
 * exception, and every target bill after the first has its fee set to zero.
 */
package kd.tmc.cdm.opplugin.tradebill;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 票据托收下推收款单后台转换插件
 */
public class CollectTradeBillConvertPlugin extends AbstractConvertPlugIn {

    private final static Log log = LogFactory.getLog(CollectTradeBillConvertPlugin.class);

    @Override
    public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
        super.afterBuildQueryParemeter(e);
        // Without this field the id property lookup in afterFieldMapping would have nothing to
        // read from the source rows.
        e.addSrcField("id");
    }

    @Override
    public void afterFieldMapping(AfterFieldMappingEventArgs e) {
        log.info("CollectTradeBillConvertPlugin is start");
        super.afterFieldMapping(e);
        String targetEntityNumber = getTgtMainType().getName();
        // The loop keeps an index because only the bill at index 0 keeps its fee.
        ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
        for (int i = 0; i < billDataEntitys.length; i++) {
            ExtendedDataEntity billDataEntity = billDataEntitys[i];
            List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
            // Only the first source row is read, so each target bill is taken to come from a
            // single trade bill.
            Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
            //获取票据托收单
            DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(pkValue, "cdm_drafttradebill");
            Object tradeType = tradeBill.get("tradetype");
            //获取票据类型
            DynamicObject drafttype = tradeBill.getDynamicObject("drafttype");
            String settlementtype = drafttype.getString("settlementtype");
            //获取子单据体
            DynamicObjectCollection entrys = tradeBill.getDynamicObjectCollection("entrys");
            //所有票据金额值
            Map<String, BigDecimal> mnymap = new HashMap<>();
            //票据号集合
            Map<String,String> settlementNum = new HashMap<>();
            // Each entry's draft amount, unless the entry is failing, goes into one bucket: the
            // shared "checkandpromissory" key for check or promissory types, otherwise a key per
            // acceptor name. Example: two entries of 100 and 50 with the same acceptor give 150
            // under that name.
            for (DynamicObject entry : entrys) {
                // 过滤交易状态为失败的票据
                if (DraftTranStatusEnum.FAILING.getValue().equals(entry.getString("transtatus"))) {
                    continue;
                }
                //承兑人名称
                String acceptername = entry.getDynamicObject("draftbill").getString("acceptername");
                //出票人名称
                String drawername = entry.getDynamicObject("draftbill").getString("drawername");
                //账单金额
                BigDecimal billamt = entry.getDynamicObject("draftbill").getBigDecimal("amount");
                if(StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())||StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                    //票据类型为支票或本票时，所有金额付款方相加 收款合计金额
                    if (mnymap.get("checkandpromissory") == null) {
                        mnymap.put("checkandpromissory", billamt);
                    } else {
                        BigDecimal ormoney = mnymap.get("checkandpromissory");
                        BigDecimal destmoney = ormoney.add(billamt);
                        mnymap.put("checkandpromissory", destmoney);
                    }

                }else {
                    //付款方相同，收款金额合计
                    if (mnymap.get(acceptername) == null) {
                        mnymap.put(acceptername, billamt);
                    } else {
                        BigDecimal ormoney = mnymap.get(acceptername);
                        BigDecimal destmoney = ormoney.add(billamt);
                        mnymap.put(acceptername, destmoney);
                    }
                }
                String transStatus = entry.getString("transtatus");
                // Amounts are summed for every entry but a failing one, while draft numbers are
                // joined only when the transaction status is empty or success, so a processing
                // entry still counts in the amount.
                if(EmptyUtil.isEmpty(transStatus) || DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus)) {
                    //票据号
                    String draftbillno = entry.getDynamicObject("draftbill").getString("draftbillno");
                    if (StringUtils.equals(settlementtype, SettleMentTypeEnum.CHECK.getValue())||StringUtils.equals(settlementtype, SettleMentTypeEnum.PROMISSORY.getValue())) {
                        //若票据类型为支票和本票时，结算号合并
                        if (settlementNum.get("checkandpromissory") == null) {
                            settlementNum.put("checkandpromissory", draftbillno);
                        } else {
                            // Numbers are joined with "; " in entry order, so A then B gives "A;
                            // B".
                            draftbillno = settlementNum.get("checkandpromissory") + "; " + draftbillno;
                            settlementNum.put("checkandpromissory", draftbillno);
                        }

                    }else {
                        //付款方相同，结算号合并
                        if (settlementNum.get(acceptername) == null) {
                            settlementNum.put(acceptername, draftbillno);
                        } else {
                            draftbillno = settlementNum.get(acceptername) + "; " + draftbillno;
                            settlementNum.put(acceptername, draftbillno);
                        }
                    }
                }
            }

            //收款合计金额
            DynamicObject recBill = billDataEntity.getDataEntity();
            //付款方名称
            String payerName = recBill.getString("payername");
            //获取收款单收款单据体
            DynamicObjectCollection recentrys = recBill.getDynamicObjectCollection("entry");
            // Every entry row gets the same total, used for both receivable and actual amount. The
            // shared bucket is used if present, otherwise the bucket keyed by the bill's payer
            // name. If no acceptor name equals the payer name, both amounts are set to null.
            for(DynamicObject recentry:recentrys) {
                if (mnymap.get("checkandpromissory") != null) {
                    recentry.set("e_receivableamt", mnymap.get("checkandpromissory"));
                    recentry.set("e_actamt",mnymap.get("checkandpromissory"));
                }else {
                    recentry.set("e_receivableamt", mnymap.get(payerName));
                    recentry.set("e_actamt", mnymap.get(payerName));
                }
            }
            // This check runs after the entry amounts are written, and a non-collect trade type
            // stops the whole conversion.
            if (!DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
                throw new KDBizException(String.format(ResManager.loadKDString("票据托收后台下推收款单只支持票据托收票据类型！", "CollectTradeBillConvertPlugin_0", "tmc-cdm-opplugin", new Object[0])));
            }
            //结算号
            if (settlementNum.get("checkandpromissory") != null){
                recBill.set("settletnumber",settlementNum.get("checkandpromissory"));
            }else {
                String payername = recBill.getString("payername");
                recBill.set("settletnumber", settlementNum.get(payername));
            }
            // Only the first target bill keeps a positive fee. Later bills get the header fee and
            // each entry's e_fee set to zero, so the fee appears on one bill of the batch.
            if (i != 0) {
                if (recBill.getBigDecimal("fee") != null && recBill.getBigDecimal("fee").compareTo(BigDecimal.ZERO) > 0){
                    recBill.set("fee", BigDecimal.ZERO);
                    recentrys.forEach(recentry -> recentry.set("e_fee",BigDecimal.ZERO));
                }
            }

        }
        log.info("CollectTradeBillConvertPlugin is end");
    }
}
