/*
 * Each test reloads tradebill/data.json into a Store, runs one or more trade bill operations
 * through Jobs.op with a comma-separated id list, and then checks two things. The first is the
 * returned JSON: the "successPkIds" array and the per-bill messages that Jobs.errors maps by id.
 * The second is what the operation left in the same store: bill and entry statuses, draft
 * statuses, generated receipt and payment bills, and the "bank" and "locks" sections. The entry
 * and draftStatus helpers read those records back.
 */
package kd.tmc.cdm.tradebill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.Store;
import kd.tmc.cdm.Jobs;

/** Jobs 16-21: the trade bill operations, run as the launcher runs them, on tradebill/data.json. */
class TradeBillJobsTest {

    /**
     * Entity name of the trade bill, used for every operation run and every bill read in these
     * tests.
     */
    private static final String TB = "cdm_drafttradebill";

    /**
     * Replaced before each test, so changes one test makes (submits, audits, saved bills, locks)
     * never reach another.
     */
    private Store store;

    @BeforeEach
    void load() throws Exception {
        // Assertions read this store after Jobs.op calls and see their effects, so the operations
        // work on the store loaded here.
        store = Jobs.load("tradebill/data.json");
    }

    @Test
    void submitFillsAmountsAndRejectsPerBill() throws Exception {
        // Six bills go in one call; only 3001 and 3002 pass, and the rest each get their own
        // messages instead of failing the whole call.
        JSONObject result = Jobs.op(TB, "submit", "3001,3002,3006,3008,3009,3010");
        assertEquals("[3001,3002]", result.getJSONArray("successPkIds").toJSONString());
        Map<Long, String> errors = Jobs.errors(result);
        // The key set is compared as a string, so both the ids and their order are checked.
        assertEquals("[3006, 3008, 3009, 3010]", errors.keySet().toString());
        assertTrue(errors.get(3006L).contains("没有票据明细"));
        assertTrue(errors.get(3008L).contains("“R06”已在交易单“TB07”"));
        assertTrue(errors.get(3009L).contains("请填写保证金账户"));
        // One bill can collect several messages in one string; here 150 + 100 = 250 exceeds the
        // trade amount 200.
        assertTrue(errors.get(3009L).contains("保证金金额150与扣款金额100之和超过交易金额200"));
        assertTrue(errors.get(3010L).contains("未填写质权人"));
        DynamicObject endorse = store.get(TB, 3001);
        assertEquals("B", endorse.getString("billstatus"));
        // With no trade amount given, the bill amount (500) is filled from the entry's bill amount
        // (500).
        assertEquals(500, endorse.getBigDecimal("amount").intValue());
        assertEquals(500, entry(endorse, 0).getBigDecimal("billamt").intValue());
        // a trade amount given on the entry is kept
        assertEquals(250, store.get(TB, 3002).getBigDecimal("amount").intValue());
        // A bill rejected by submit keeps its status A.
        assertEquals("A", store.get(TB, 3010).getString("billstatus"));
    }

    @Test
    void submitThenAuditCompletesPaperTrades() throws Exception {
        // Audit runs on the bills that submit has just moved to B.
        Jobs.op(TB, "submit", "3001,3002");
        JSONObject result = Jobs.op(TB, "audit", "3001,3002");
        assertEquals("[3001,3002]", result.getJSONArray("successPkIds").toJSONString());
        // Draft 2001 becomes endorsed and 2002 collocated, so each draft's new status depends on
        // its bill's trade type.
        assertEquals("endorsed", draftStatus(2001));
        assertEquals("collocated", draftStatus(2002));
        assertEquals("C", store.get(TB, 3002).getString("billstatus"));
        assertEquals("success", entry(store.get(TB, 3002), 0).getString("transtatus"));
    }

    @Test
    void auditAppliesTheTransitionOfEachTradeTypeAndSkipsFailingEntries() throws Exception {
        Jobs.op(TB, "audit", "3010,3012,3013");
        assertEquals("pledged", draftStatus(2009));
        assertEquals("endorsed", draftStatus(2010));
        assertEquals("registered", draftStatus(2011));
        assertEquals("trusteeshiped", draftStatus(2012));
        DynamicObject trusteeship = store.get(TB, 3013);
        // Entry 0 of 3013 is marked failing while entry 1 still succeeds, so one failing entry
        // does not stop the others.
        assertEquals("failing", entry(trusteeship, 0).getString("transtatus"));
        assertEquals("success", entry(trusteeship, 1).getString("transtatus"));
    }

    @Test
    void submitEleSendsEachDraftOnceToTheBank() throws Exception {
        JSONObject result = Jobs.op(TB, "submitele", "3003");
        assertEquals("[3003]", result.getJSONArray("successPkIds").toJSONString());
        JSONArray sent = store.section("bank").getJSONArray("instructions");
        // Two drafts of bill 3003 give two recorded instructions; the second carries R04, the
        // discount instruction and the account.
        assertEquals(2, sent.size());
        assertEquals("R04", sent.getJSONObject(1).getString("draftbillno"));
        assertEquals("discount", sent.getJSONObject(1).getString("instruction"));
        assertEquals("6222000011112222", sent.getJSONObject(1).getString("account"));
        DynamicObject bill = store.get(TB, 3003);
        assertEquals("B", bill.getString("billstatus"));
        assertEquals("processing", entry(bill, 1).getString("transtatus"));
        // compareTo ignores scale, so 300 and 300.00 both pass.
        assertEquals(0, new BigDecimal("300").compareTo(bill.getBigDecimal("amount")));
        // A second submitele on the same bill is rejected because its drafts are already
        // processing.
        String again = Jobs.errors(Jobs.op(TB, "submitele", "3003")).get(3003L);
        assertTrue(again.contains("“R04”已交易成功或正在处理中"), again);
        // its own submitted state does not count as another bill holding the drafts
        assertFalse(again.contains("已在交易单"), again);
        // The rejected resend adds no instruction, so each draft reaches the bank once.
        assertEquals(2, store.section("bank").getJSONArray("instructions").size());
    }

    @Test
    void syncEbStatusFollowsTheBankAnswers() throws Exception {
        Jobs.op(TB, "submitele", "3003");
        // 3001 has no draft being processed, so it fails while 3003 and 3012 succeed.
        JSONObject result = Jobs.op(TB, "syncebstatus", "3003,3012,3001");
        assertEquals("[3003,3012]", result.getJSONArray("successPkIds").toJSONString());
        assertTrue(Jobs.errors(result).get(3001L).contains("没有处理中的票据"));
        DynamicObject discount = store.get(TB, 3003);
        assertEquals("success", entry(discount, 0).getString("transtatus"));
        assertEquals("failing", entry(discount, 1).getString("transtatus"));
        // Entry 0 succeeded and entry 1 failed, and the bill still moves to C; the successful
        // draft 2003 becomes discounted and draft 2004 is registered.
        assertEquals("C", discount.getString("billstatus"));
        assertEquals("discounted", draftStatus(2003));
        assertEquals("registered", draftStatus(2004));
        // no answer yet: still processing, the bill stays submitted
        DynamicObject waiting = store.get(TB, 3012);
        assertEquals("processing", entry(waiting, 0).getString("transtatus"));
        assertEquals("B", waiting.getString("billstatus"));
    }

    @Test
    void drawBillSavesReceiptAndPaymentBillsAndReleasesItsLocks() throws Exception {
        // Order matters: 3004 runs before 3014, so R05 is still locked by 3004 when 3014 asks for
        // it.
        JSONObject result = Jobs.op(TB, "drawbill", "3004,3005,3001,3011,3014");
        assertEquals("[3004,3005]", result.getJSONArray("successPkIds").toJSONString());
        Map<Long, String> errors = Jobs.errors(result);
        assertTrue(errors.get(3001L).contains("未审核"));
        assertTrue(errors.get(3011L).contains("“R08”正被其他开立操作占用"));
        // TB04 holds R05 until its bills are saved
        assertTrue(errors.get(3014L).contains("“R05”正被其他开立操作占用"));
        List<DynamicObject> receipts = store.all("cas_recbill");
        assertEquals(1, receipts.size());
        // The one receipt bill points back at trade bill 3004 through sourcebillid.
        assertEquals(3004L, receipts.get(0).getLong("sourcebillid"));
        List<DynamicObject> payments = store.all("cas_paybill");
        assertEquals(1, payments.size());
        assertEquals(900, payments.get(0).getBigDecimal("actpayamt").intValue());
        // only the other draw's lock is left (3011 gave back the lock it took on R09)
        assertEquals("{\"cdm_draftbillf7:2008\":\"3999\"}", store.section("locks").toJSONString());
    }

    @Test
    void drawBillRejectsTypesWithoutBillsAndReleasesLocksWhenThePushFails() throws Exception {
        // Auditing 3001 first gets drawbill past the audit check, so the trade type check is the
        // one that rejects it.
        Jobs.op(TB, "audit", "3001");
        assertTrue(Jobs.errors(Jobs.op(TB, "drawbill", "3001")).get(3001L).contains("交易类型“背书”不能开立收付款单"));
        DynamicObject payOff = store.get(TB, 3005);
        // Clearing drafttype and saving makes the push for 3005 fail; the checks that follow
        // confirm it saves no payment bill and leaves no lock of its own.
        payOff.set("drafttype", null);
        store.save(payOff);
        JSONObject result = Jobs.op(TB, "drawbill", "3005");
        assertEquals("[]", result.getJSONArray("successPkIds").toJSONString());
        assertTrue(store.all("cas_paybill").isEmpty());
        assertEquals("{\"cdm_draftbillf7:2008\":\"3999\"}", store.section("locks").toJSONString());
    }

    @Test
    void drawSuretyBillPaysTheDepositOfAnAuditedPayOff() throws Exception {
        JSONObject result = Jobs.op(TB, "drawsuretybill", "3005");
        assertEquals("[3005]", result.getJSONArray("successPkIds").toJSONString());
        DynamicObject deposit = store.all("cas_paybill").get(0);
        // The deposit payment is 100, paid from the account whose bank id is 51.
        assertEquals(100, deposit.getBigDecimal("actpayamt").intValue());
        assertEquals(51L, deposit.getLong("payeracctbank.id"));
        String error = Jobs.errors(Jobs.op(TB, "drawsuretybill", "3004")).get(3004L);
        assertTrue(error.contains("“TB04”不是已审核且有保证金的兑付交易"), error);
        // The rejected 3004 adds nothing, so the single payment from 3005 remains.
        assertEquals(1, store.all("cas_paybill").size());
    }

    /**
     * Reads the "entrys" rows; an index past the last row throws from List.get.
     */
    private static DynamicObject entry(DynamicObject bill, int index) {
        DynamicObjectCollection entrys = bill.getDynamicObjectCollection("entrys");
        return entrys.get(index);
    }

    /**
     * The draft's status is read from its cdm_draftbillf7 record by id.
     */
    private String draftStatus(long id) {
        return store.get("cdm_draftbillf7", id).getString("draftbillstatus");
    }
}
