package kd.tmc.cdm.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;
import kd.tmc.cdm.Jobs;

/** Jobs 5, 6 and 7: the pushes of trade bills and receivable drafts to receipt and payment bills. */
class ConvertJobsTest {

    @BeforeEach
    void load() throws Exception {
        Jobs.load("convert/data.json");
    }

    private static JSONArray targets(JSONObject pushed, int count) {
        JSONArray targets = pushed.getJSONArray("targets");
        assertEquals(count, targets.size(), pushed.toJSONString());
        return targets;
    }

    /** Draft info rows as "draft:amount:index" in order. */
    private static String draftInfo(JSONObject bill) {
        StringBuilder text = new StringBuilder();
        for (Object row : bill.getJSONArray("cas_draftinfo")) {
            JSONObject info = (JSONObject) row;
            text.append(info.get("draftbillinfo")).append(':').append(info.getIntValue("transamount")).append(':')
                    .append(info.get("srcbillindex")).append(' ');
        }
        return text.toString().trim();
    }

    @Test
    void discountAndPayInterestToReceiptBills() throws Exception {
        JSONArray bills = targets(Jobs.push("cdm_drafttradebill_cas_recbill", "3001,3002"), 2);
        JSONObject discount = bills.getJSONObject(0);
        // the failing entry (R2) is left out; the split draft R4 is replaced by its sub-draft 2005
        assertEquals("R1; R4", discount.getString("settletnumber"));
        assertEquals("[2001,2005]", discount.getJSONArray("draftbill").toJSONString());
        assertEquals("2001:500:1 2005:400:2", draftInfo(discount));
        assertEquals(5, discount.getJSONArray("cas_draftinfo").getJSONObject(0).getIntValue("recbillcurrency"));
        assertEquals("工商银行上海分行", discount.getString("payername"));
        // pay-interest gets the settlement number only
        JSONObject interest = bills.getJSONObject(1);
        assertEquals("R6; R8", interest.getString("settletnumber"));
        assertNull(interest.get("draftbill"));
        assertEquals(2, Store.current().all("cas_recbill").stream()
                .filter(bill -> "cdm_drafttradebill".equals(bill.getString("sourcebilltype"))).count());
    }

    @Test
    void payOffWithAndWithoutDepositToPaymentBills() throws Exception {
        JSONArray bills = targets(Jobs.push("cdm_drafttradebill_cas_paybill", "3003,3008"), 2);
        JSONObject bank = bills.getJSONObject(0);
        // amount less deposit and deduction: 1000 - 200 - 50, on one entry row; drawer account of the first draft
        assertEquals(750, bank.getIntValue("actpayamt"));
        assertEquals("[{\"e_actamt\":750,\"e_payableamt\":750}]", bank.getJSONArray("entry").toJSONString().replaceAll(",\"id\":\\d+", ""));
        assertEquals(51, bank.getIntValue("payeracctbank"));
        assertEquals(31, bank.getIntValue("payerbank"));
        assertEquals("工商银行上海分行", bank.getString("payeename"));
        assertEquals("P1; P2", bank.getString("settletnumber"));
        assertEquals("1001:800:1 1002:200:2", draftInfo(bank));
        assertEquals(5, bank.getJSONArray("cas_draftinfo").getJSONObject(1).getIntValue("paybillcurrency"));
        // drawer and acceptor are one company: the payee comes from the trade bill
        JSONObject self = bills.getJSONObject(1);
        assertEquals(600, self.getIntValue("actpayamt"));
        assertEquals("江苏恒通材料|71|6228009|招商银行深圳分行|308584000013|22", self.getString("payeename") + "|" + self.get("payee") + "|"
                + self.getString("payeebanknum") + "|" + self.getString("payeebankname") + "|" + self.getString("recbanknumber") + "|" + self.get("payeebank"));

        JSONObject deposit = targets(Jobs.push("cdm_drafttradebill_cas_paybill", "3003", "deposit=true"), 1).getJSONObject(0);
        assertEquals(200, deposit.getIntValue("actpayamt"));
        assertEquals(200, deposit.getJSONArray("entry").getJSONObject(0).getIntValue("e_payableamt"));
        assertEquals(52, deposit.getIntValue("payeracctbank"));
        assertEquals(32, deposit.getIntValue("payerbank"));
    }

    @Test
    void redeemAndUnsupportedTradeType() throws Exception {
        JSONArray bills = targets(Jobs.push("cdm_drafttradebill_cas_paybill", "3004,3009", "isfromwriteoff=y"), 2);
        JSONObject redeem = bills.getJSONObject(0);
        assertEquals("71|江苏恒通材料|S01|P2", redeem.get("payee") + "|" + redeem.getString("payeename") + "|"
                + redeem.getString("payeenumber") + "|" + redeem.getString("settletnumber"));
        // the payee resolves through its type, as saved
        assertEquals("江苏恒通材料", Store.current().get("cas_paybill", redeem.get("id")).getString("itempayee.name"));
        // the enabled payment identity of type 1
        assertEquals(82, redeem.getIntValue("paymentidentify"));
        // a payee of type "other" is not taken from the endorsee
        JSONObject other = bills.getJSONObject(1);
        assertEquals("null|P1|82|1001:800:1", other.get("payee") + "|" + other.getString("settletnumber") + "|"
                + other.get("paymentidentify") + "|" + draftInfo(other));
        assertNull(targets(Jobs.push("cdm_drafttradebill_cas_paybill", "3004"), 1).getJSONObject(0).get("paymentidentify"));

        JSONObject failed = Jobs.push("cdm_drafttradebill_cas_recbill", "3001,3005");
        assertEquals("不支持的票据类型: endorse", failed.getString("error"));
        targets(failed, 0);
    }

    @Test
    void collectionSplitByAcceptor() throws Exception {
        JSONArray bills = targets(Jobs.push("cdm_drafttradebill_collect_cas_recbill", "3006,3007"), 3);
        StringBuilder text = new StringBuilder();
        for (Object item : bills) {
            JSONObject bill = (JSONObject) item;
            JSONObject row = bill.getJSONArray("entry").getJSONObject(0);
            assertEquals(1, bill.getJSONArray("entry").size());
            text.append(bill.getString("payername")).append(':').append(bill.getString("settletnumber")).append(':')
                    .append(row.getIntValue("e_receivableamt")).append(':').append(row.getIntValue("e_actamt")).append(':')
                    .append(bill.getIntValue("fee")).append(':').append(row.getIntValue("e_fee")).append('\n');
        }
        // 甲: 100 + 70 (R8 still processing: counted, not numbered); fee only on the first bill;
        // the check drafts are summed into one bill
        assertEquals("甲公司:R6:170:170:10:10\n乙公司:R7:50:50:0:0\nnull:Q9; Q10:70:70:0:0\n", text.toString());

        JSONObject failed = Jobs.push("cdm_drafttradebill_collect_cas_recbill", "3001");
        assertEquals("票据托收后台下推收款单只支持票据托收票据类型！", failed.getString("error"));
    }

    @Test
    void failedEntriesLeftOutLikeTheirDraftNumbers() throws Exception {
        // a failing collection entry (R8, 70) is counted neither in the number nor in the amounts
        JSONObject collect = targets(Jobs.push("cdm_drafttradebill_collect_cas_recbill", "3010"), 1).getJSONObject(0);
        JSONObject row = collect.getJSONArray("entry").getJSONObject(0);
        assertEquals("R6:100:100", collect.getString("settletnumber") + ":" + row.getIntValue("e_receivableamt") + ":" + row.getIntValue("e_actamt"));
        // a failed discount links only its successful drafts, as in its settlement number
        JSONObject discount = targets(Jobs.push("cdm_drafttradebill_cas_recbill", "3011"), 1).getJSONObject(0);
        assertEquals("R1", discount.getString("settletnumber"));
        assertEquals("[2001]", discount.getJSONArray("draftbill").toJSONString());
        assertEquals("2001:500:1", draftInfo(discount));
    }

    @Test
    void receivableDraftsToReceiptBills() throws Exception {
        JSONArray bills = targets(Jobs.push("cdm_receivablebill_cas_recbill", "2001,2002,2006"), 3);
        JSONObject bank = bills.getJSONObject(0);
        assertEquals("91|R1|61|61|上海明达贸易|6217001|21|工商银行上海分行|D|500|YS-1", bank.get("settletype") + "|" + bank.getString("settletnumber") + "|"
                + bank.get("payer") + "|" + bank.get("itempayer") + "|" + bank.getString("payername") + "|" + bank.getString("payeracctbanknum")
                + "|" + bank.get("f7_payerbank") + "|" + bank.getString("payerbankname") + "|" + bank.getString("billstatus") + "|"
                + bank.getIntValue("actrecamt") + "|" + bank.getString("sourcebillnumber"));
        assertEquals("[2001]", bank.getJSONArray("draftbill").toJSONString());
        assertEquals("2001:500:1", draftInfo(bank));
        // the payer type is mapped, so the saved payer reads as the customer
        assertEquals("上海明达贸易", Store.current().get("cas_recbill", bank.get("id")).getString("itempayer.name"));
        // settlement type from the bill type's settlementtypebd; an "other" payer keeps its text account
        JSONObject other = bills.getJSONObject(1);
        assertEquals("93|null|0|散户张三|6217002", other.get("settletype") + "|" + other.get("payer") + "|" + other.get("itempayer")
                + "|" + other.getString("payername") + "|" + other.getString("payeracctbanknum"));
        // a business draft: the business settlement type constant
        assertEquals(92, bills.getJSONObject(2).getIntValue("settletype"));
    }
}
