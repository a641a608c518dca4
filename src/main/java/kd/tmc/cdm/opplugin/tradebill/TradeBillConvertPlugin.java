/*
 * Completes the receipt or payment bill built when a draft trade bill is pushed down.
 * afterFieldMapping reloads the trade bill from the first source row and joins the numbers of its
 * valid drafts into the settlement number. It then branches on trade type: discount, collect and
 * pay-interest fill a receipt bill; pay-off fills the payer account, payee and amounts of a
 * payment bill; redeem fills the payee from the endorsee. getNeedPushToCasDraft uses getDraftInfo
 * to swap split drafts for their sub-drafts and builds the draft link rows and the multi-value
 * draftbill field. The option variables "deposit" and "isfromwriteoff" steer the pay-off amount
 * and the redeem payment identity, and any other trade type throws.
 */
package kd.tmc.cdm.opplugin.tradebill;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterBuildQueryParemeterEventArgs;
import kd.bos.entity.botp.plugin.args.AfterFieldMappingEventArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.tmc.cdm.common.enums.DraftTradeTypeEnum;
import kd.tmc.cdm.common.enums.DraftTranStatusEnum;
import kd.tmc.cdm.common.enums.SettleMentTypeEnum;
import kd.tmc.fbp.common.helper.TmcDataServiceHelper;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 下推处理插件
 */
public class TradeBillConvertPlugin extends AbstractConvertPlugIn {
	
	private final static Log log = LogFactory.getLog(TradeBillConvertPlugin.class);

	@Override
	public void afterBuildQueryParemeter(AfterBuildQueryParemeterEventArgs e) {
		super.afterBuildQueryParemeter(e);
		// The id added here is what afterFieldMapping reads through the id field property on each
		// source row.
		e.addSrcField("id");
	}

	@Override
	public void afterFieldMapping(AfterFieldMappingEventArgs e) {
		log.info("TradeBillConvertPlugin is start");
		// Option variables are read once per call and used only in the pay-off and redeem
		// branches.
		Map<String, String> variables = getOption().getVariables();
		super.afterFieldMapping(e);
		String targetEntityNumber = getTgtMainType().getName();
		ExtendedDataEntity[] billDataEntitys = e.getTargetExtDataEntitySet().FindByEntityKey(targetEntityNumber);
		for (ExtendedDataEntity billDataEntity : billDataEntitys) {
			List<DynamicObject> srcRows = (List<DynamicObject>) billDataEntity.getValue("ConvertSource");
			Object pkValue = e.getFldProperties().get("id").getValue(srcRows.get(0));
			// 获取票据交易单
			DynamicObject tradeBill = TmcDataServiceHelper.loadSingle(pkValue, "cdm_drafttradebill");
			Object tradeType = tradeBill.get("tradetype");
			// A discount marked as failed switches the entry filter below to the stricter
			// success-only rule.
			boolean isFromFailDiscount = DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType) && tradeBill.getBoolean("isfaildiscount");
			// 交易状态成功时，才推单
			String settlementNum = tradeBill.getDynamicObjectCollection("entrys")
					.stream().filter(o -> {
						String transStatus = o.getString("transtatus");
						if(isFromFailDiscount){
							// 失败贴现发起的托收或收款，交易状态为success，才推单
							return DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus);
						}
						// 除了上述情况，其他计息和收款，交易状态为空或success，都算作有效值，也需要推单
						return EmptyUtil.isEmpty(transStatus) || DraftTranStatusEnum.SUCCESS.getValue().equals(transStatus);
					})
					.map(o -> o.getDynamicObject("draftbill").getString("draftbillno"))
					.collect(Collectors.joining("; "));
			// All three types get the joined settlement number, but only discount and collect also
			// get draft link rows and the draftbill field; pay-interest leaves draftbill as
			// mapped.
			if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)|| DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)
					|| DraftTradeTypeEnum.PAYINTEREST.getValue().equals(tradeType)) {
				//获取收款单
				DynamicObject recBill = billDataEntity.getDataEntity();
				//结算号
				recBill.set("settletnumber", settlementNum);
				if (DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeType)|| DraftTradeTypeEnum.COLLECT.getValue().equals(tradeType)) {
					DynamicObjectCollection draftBillMulti = getNeedPushToCasDraft(tradeBill, recBill);
					recBill.set("draftbill", draftBillMulti);
				}
			} else if (DraftTradeTypeEnum.PAYOFF.getValue().equals(tradeType)) {
				//生成付款单时，同时传递是否有票据保证金参数

				boolean isByDeposit = Boolean.parseBoolean(variables.getOrDefault("deposit", "false"));
				DynamicObject payBill = billDataEntity.getDataEntity();
				DynamicObjectCollection tradeBillEntry = tradeBill.getDynamicObjectCollection("entrys");
				Object[] idArr = tradeBillEntry.stream().map(o -> o.getDynamicObject("draftbill").getPkValue()).toArray();
				// Drafts are reloaded as cdm_draftbillf7 records, and every payer and payee value
				// below is taken from the first record only.
				DynamicObject[] draftBillF7Arr = TmcDataServiceHelper.load(idArr,
						EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
				DynamicObject firstDraftBill = draftBillF7Arr[0];

				DynamicObjectCollection draftBillMulti = getNeedPushToCasDraft(tradeBill, payBill);
				payBill.set("draftbill", draftBillMulti);
				payBill.set("settletnumber", settlementNum);
				DynamicObject acct;
				// The payer account is the trade bill's deposit account when the "deposit"
				// variable is the string "true", otherwise the drawer account of the first draft.
				if(Objects.equals(String.valueOf(Boolean.TRUE), variables.get("deposit"))){
					acct = tradeBill.getDynamicObject("depositaccount");
                }else {
					acct = firstDraftBill.getDynamicObject("draweraccount");
                }
				//付款账号
				payBill.set("payeracctbank", acct);
				//付款银行
				if (Objects.nonNull(acct)){
					// The payer bank is copied only when an account exists; otherwise payerbank
					// keeps its mapped value.
					payBill.set("payerbank", acct.get("bank"));
				}
				String settlementType = tradeBill.getDynamicObject("drafttype").getString("settlementtype");
				// Bank drafts set only the payee name from the acceptor, business drafts also set
				// the acceptor account and bank name, and any other type uses the draft's
				// receiver. setRecInfoWhenSignEqAcct runs afterwards and can overwrite these
				// fields.
				if (SettleMentTypeEnum.BANK.getValue().equals(settlementType)) {
					payBill.set("payeename", firstDraftBill.get("acceptername"));
				}else if (SettleMentTypeEnum.BUSINESS.getValue().equals(settlementType)) {
					payBill.set("payeebanknum", firstDraftBill.get("accepteraccount"));
					payBill.set("payeebankname", firstDraftBill.get("accepterbankname"));
					payBill.set("payeename", firstDraftBill.get("acceptername"));
				}else {
				    //其他类型承兑汇票，收款人账号为票据收款人
					payBill.set("payeebanknum", firstDraftBill.get("receiveraccount"));
					payBill.set("payeename", firstDraftBill.get("receivername"));
					//收款银行可能为空
					DynamicObject recBank = firstDraftBill.getDynamicObject("receiverbank");
					if (recBank != null) {
						payBill.set("payeebankname", recBank.getString("name"));
					}
				}
				//出票人企业与承兑人企业相同时，将交易单中的收款人信息填充到付款单中
				setRecInfoWhenSignEqAcct(payBill, tradeBill, tradeBillEntry);
				// With the deposit flag the bill pays the deposit amount. Otherwise, if deposit
				// deduction or deposit is set, it pays amount minus deposit amount minus deduct
				// amount, for example 1000 - 200 - 50 = 750. If neither holds, the mapped amounts
				// stay.
				if(isByDeposit){
					BigDecimal amount = tradeBill.getBigDecimal("depositamount");
					fillpayAmount(payBill, amount);
				} else if (tradeBill.getBoolean("depositdeduct")||tradeBill.getBoolean("deposit")) {
					BigDecimal amount = tradeBill.getBigDecimal("amount").subtract(tradeBill.getBigDecimal("depositamount")).subtract(tradeBill.getBigDecimal("deductamount"));
					fillpayAmount(payBill, amount);
				}
			} else if (DraftTradeTypeEnum.REDEEM.getValue().equals(tradeType)) {
				DynamicObject payBill = billDataEntity.getDataEntity();
				// 获取收款人类型
				String payeeType = tradeBill.getString("payeetypetext");
				// Unless the payee type is "other", the payee comes from the trade bill's
				// endorsee, so beendorsor must be filled in that case.
				if(!"other".equals(payeeType)) {
					DynamicObject beendorsor = tradeBill.getDynamicObject("beendorsor");
					payBill.set("itempayee", beendorsor.getPkValue());
					payBill.set("payee", beendorsor.getPkValue());
					payBill.set("payeename", beendorsor.getString("name"));
					payBill.set("payeenumber", beendorsor.getString("number"));
				}
				DynamicObjectCollection draftBillMulti = getNeedPushToCasDraft(tradeBill,payBill);
				payBill.set("draftbill", draftBillMulti);
				payBill.set("settletnumber", settlementNum);
				// Only when isfromwriteoff is "y" is the first enabled payment identity of type 1
				// attached; if none is found the field is left unchanged.
				if(EmptyUtil.isNoEmpty(variables) && EmptyUtil.isNoEmpty(variables.get("isfromwriteoff"))&& "y".equals(variables.get("isfromwriteoff"))){
					QFilter payFlagFilter = new QFilter("type","=","1");
					payFlagFilter.and(new QFilter("enable","=","1"));
					DynamicObject[] payFlag =BusinessDataServiceHelper.load("cas_paymentidentify","type,number,name,id",new QFilter[]{payFlagFilter});
					if(EmptyUtil.isNoEmpty(payFlag)) {
						payBill.set("paymentidentify", payFlag[0]);
					}
				}
			} else {
				// The unsupported trade type value is written into the message through the %s
				// placeholder.
				throw new KDBizException(String.format(ResManager.loadKDString("不支持的票据类型: %s", "TradeBillConvertPlugin_0", "tmc-cdm-opplugin", new Object[0]), tradeType));
			}
		}
		log.info("TradeBillConvertPlugin is end");
	}

	/**
	 * 付款单金额赋值
	 * @param payBill 付款单
	 * @param amount 金额
	 */
	private static void fillpayAmount(DynamicObject payBill, BigDecimal amount) {
		// Sets the header actual amount, then cuts the entry down to its first row and puts the
		// full amount on that row as actual and payable amount; at least one entry row must exist.
		payBill.set("actpayamt", amount);
		DynamicObjectCollection entry = payBill.getDynamicObjectCollection("entry");
		DynamicObjectCollection entryDelete = new DynamicObjectCollection();
		int entrySize = entry.size();
		// Rows past the first are gathered first and removed in one call, so removal does not
		// shift the indexes being read.
		if (entrySize > 1) {
			for (int i = 1; i < entrySize; i++) {
				entryDelete.add(entry.get(i));
			}
			entry.removeAll(entryDelete);
		}
		entry.get(0).set("e_actamt", amount);
		entry.get(0).set("e_payableamt", amount);
	}

	/**
	 * 下推收付款单
	 */
	private DynamicObjectCollection getNeedPushToCasDraft(DynamicObject tradeBill, DynamicObject recBill) {
		// Adds one cas_draftinfo row to the target bill for each entry that is not failing (for a
		// failed discount, each successful entry), and returns the draftbill multi-value built
		// from the same drafts, with each split draft replaced by its sub-draft.
		DynamicObjectCollection tradeBillEntrys = tradeBill.getDynamicObjectCollection("entrys");
		Set<Long> idArr = new HashSet<>(16);
		//获取票据信息
		Map<Long, Long> draftAndSubDraftIdMap = getDraftInfo(tradeBillEntrys, idArr);
		// 加载票据基本信息
		DynamicObject[] draftBillF7Arr = TmcDataServiceHelper.load(idArr.toArray(new Object[]{0}), EntityMetadataCache.getDataEntityType("cdm_draftbillf7"));
		Map<Long, DynamicObject> draftIDAndDyMap = Arrays.stream(draftBillF7Arr).collect(Collectors.toMap(draftBillF7 -> draftBillF7.getLong("id"), draftBillF7 -> draftBillF7));
		List<DynamicObject> correctPushDraftList = new ArrayList<>(16);
		int i = 0;
		DynamicObjectCollection cas_draftinfos = recBill.getDynamicObjectCollection("cas_draftinfo");
		boolean isFromFailDiscount = DraftTradeTypeEnum.DISCOUNT.getValue().equals(tradeBill.get("tradetype")) && tradeBill.getBoolean("isfaildiscount");
		for (DynamicObject tradeBillEntry : tradeBillEntrys) {
			String transtatus = tradeBillEntry.getString("transtatus");
			// 过滤交易状态为失败的票据
			if ("failing".equals(transtatus) || isFromFailDiscount && !DraftTranStatusEnum.SUCCESS.getValue().equals(transtatus)) {
				// The status "failing" is skipped here, and for a failed discount, as in the
				// settlement number, every status but success; other entries get link rows.
				continue;
			}
			DynamicObject draftBill = tradeBillEntry.getDynamicObject("draftbill");
			long draftId = draftBill.getLong("id");
			Long subDraftID = draftAndSubDraftIdMap.get(draftId);
			// 构建票据关联单据信息
			DynamicObject cas_draftinfo = cas_draftinfos.addNew();

			// If the parent draft was split, the sub-draft is linked; otherwise the draft itself
			// is linked.
			if (EmptyUtil.isNoEmpty(subDraftID)) {
				DynamicObject subDraftDy = draftIDAndDyMap.get(subDraftID);
				correctPushDraftList.add(subDraftDy);
				cas_draftinfo.set("draftbillinfo", subDraftDy);
			} else {
				DynamicObject suppDraftDy = draftIDAndDyMap.get(draftId);
				correctPushDraftList.add(suppDraftDy);
				cas_draftinfo.set("draftbillinfo", suppDraftDy);
			}
			// The counter rises only for kept rows and before it is stored, so srcbillindex runs
			// 1, 2, 3 and skips failing entries.
			i++;
			cas_draftinfo.set("transamount", tradeBillEntry.getBigDecimal("billamt"));
			//票据币种
			if ("cas_recbill".equals(recBill.getDynamicObjectType().getName())) {
				cas_draftinfo.set("recbillcurrency", draftBill.getDynamicObject("currency"));
			} else {
				cas_draftinfo.set("paybillcurrency", draftBill.getDynamicObject("currency"));
			}
			cas_draftinfo.set("srcbillindex", i);
		}
		DynamicObject[] draftArr = correctPushDraftList.toArray(new DynamicObject[0]);
		return TmcDataServiceHelper.generateMultiPropValue(recBill, "draftbill", draftArr);
	}

	/**
	 * Adds every entry's draft id to idArr as a side effect, and returns parent-to-sub-draft ids
	 * for entries whose draft log records a split.
	 */
	private Map<Long, Long> getDraftInfo(DynamicObjectCollection tradeBillEntrys, Set<Long> idArr) {
		Map<Long, Long> draftAndSubDraftIdMap = new HashMap<>(16);
		// 获取交易单当前关联票据的ID与票据日志ID
		Set<Long> idLogArr = new HashSet<>(16);
		for (DynamicObject tradeBillEntry : tradeBillEntrys) {
			// 可能无票据日志ID
			long billLogId = tradeBillEntry.getLong("billlogid");
			// An entry may have no log id, so only ids EmptyUtil treats as non-empty are queried.
			if (EmptyUtil.isNoEmpty(billLogId)) {
				idLogArr.add(billLogId);
			}
			// 票据ID
			idArr.add(tradeBillEntry.getDynamicObject("draftbill").getLong("id"));
		}
		// 查询是否有拆分情况,即是否存在提交日志已拆分
		if (EmptyUtil.isNoEmpty(idLogArr)) {
			// Only logs flagged as split are read. Each draftid must appear once, because
			// Collectors.toMap throws on a duplicate key.
			DynamicObjectCollection splitLogs = QueryServiceHelper.query("cdm_draftbill_log", "id,issplit,draftid,splitedsubbillid", new QFilter[]{new QFilter("id", "in", idLogArr), new QFilter("issplit", "=", '1')});
			// 取得母票据与子票据的ID
			if (EmptyUtil.isNoEmpty(splitLogs)) {
				draftAndSubDraftIdMap = splitLogs.stream()
						.filter(splitLog -> splitLog.getBoolean("issplit"))
						.collect(
								Collectors.toMap(splitLog -> splitLog.getLong("draftid"),
										splitLog -> splitLog.getLong("splitedsubbillid"))
						);
				Set<Long> subDraftIdSet = new HashSet<>(draftAndSubDraftIdMap.values());
				// Sub-draft ids join idArr so the caller loads them together with the parents.
				idArr.addAll(subDraftIdSet);
			}
		}
		return draftAndSubDraftIdMap;
	}

	/**
	 * 出票人企业与承兑人企业相同时，将交易单中的收款人信息填充到付款单中
	 */
	private void setRecInfoWhenSignEqAcct(DynamicObject payBill, DynamicObject tradeBill, DynamicObjectCollection tradeBillEntry) {
		// The copy is made if any draft has the same drawer and acceptor company id; findFirst
		// only tests for such a draft, since no field of it is used.
		Optional<DynamicObject> existOp = tradeBillEntry.stream()
				.map(r->r.getDynamicObject("draftbill"))
				.filter(r->r.getLong("drawercompany.id") == r.getLong("acceptercompany.id"))
				.findFirst();
		if(!existOp.isPresent()){
			log.info("setRecInfoWhenSignEqAcct is not match.");
			return;
		}
		log.info("setRecInfoWhenSignEqAcct is match.");
		payBill.set("payeetype", tradeBill.getString("payeetypetext"));
		payBill.set("itempayeetype", tradeBill.getString("payeetype"));
		payBill.set("itempayee", tradeBill.get("beendorsor"));
		payBill.set("payee", tradeBill.getLong("beendorsor.id"));
		payBill.set("payeename", tradeBill.getString("beendorsortext"));
		payBill.set("payeebanknum", tradeBill.getString("bankacct"));
		// A missing bank gives an empty bank name instead of null.
		String recBankName = Optional.ofNullable(tradeBill.getDynamicObject("bank")).map(r->r.getString("name")).orElse("");
		payBill.set("payeebankname", recBankName);
		payBill.set("recbanknumber", tradeBill.getString("bankcode"));
		payBill.set("payeebank", tradeBill.get("bank"));
	}
}
