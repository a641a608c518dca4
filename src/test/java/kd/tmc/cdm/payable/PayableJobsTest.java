/*
 * Runs void, discount and pledge application saves, payable save and submit, and e-draft submit
 * through Jobs.op on payable/data.json, then reads the outcome back from the store loaded for that
 * test. Jobs.errors turns the result's errors into a pk-to-message map, so each test checks one
 * accepted pk and a separate reason for each rejected one. The e-draft tests also edit the store's
 * bank and settings sections to drive the connection and working-time checks, and read sent
 * instructions from the bank section.
 */
package kd.tmc.cdm.payable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.Jobs;

/** Jobs 8-12: void, discount and pledge applications, batch save/submit and e-draft submit of payable drafts. */
class PayableJobsTest {

    /**
     * Set anew by each load, so the helpers and section edits below act on this test's data only.
     */
    private Store store;

    @BeforeEach
    void load() throws Exception {
        store = Jobs.load("payable/data.json");
    }

    /** Each record's error messages joined, by pk. */
    private static void assertSuccess(JSONObject result, long... ids) {
        // Every call passes a single id, which prints as [1001] and matches the JSON array; the
        // whole result is the failure message, so rejected pks' errors show when it fails.
        assertEquals(Arrays.toString(ids), result.getJSONArray("successPkIds").toString(), result.toJSONString());
    }

    private DynamicObject payable(long id) {
        return store.get("cdm_payablebill", id);
    }

    @Test
    void confirmInvalidVoidsOnlyRegisteredDraftsNoTradeBillUses() throws Exception {
        JSONObject result = Jobs.op("cdm_payablebill", "confirminvalid", "1001,1002,1003");
        assertSuccess(result, 1001);
        assertNull(payable(1001));
        Map<Long, String> errors = Jobs.errors(result);
        // The message for 1002 names trade bill TB-01, and 1002 itself is left unchanged, as the
        // check below shows.
        assertTrue(errors.get(1002L).contains("TB-01"), errors.get(1002L));
        assertTrue(errors.get(1003L).contains("已背书"), errors.get(1003L));
        assertEquals("registered", payable(1002).getString("draftbillstatus"));
    }

    @Test
    void discountApplySumsDraftAmountsAndRejectsBadDrafts() throws Exception {
        JSONObject result = Jobs.op("cdm_discountapply", "save", "4001,4002,4003");
        assertSuccess(result, 4001);
        DynamicObject apply = store.get("cdm_discountapply", 4001);
        // The header amount is the entries' total, 600 here, with 500 on the second entry.
        assertEquals(0, apply.getBigDecimal("amount").compareTo(new BigDecimal("600")));
        assertEquals(0, apply.getDynamicObjectCollection("entrys").get(1).getBigDecimal("amount").compareTo(new BigDecimal("500")));
        Map<Long, String> errors = Jobs.errors(result);
        assertTrue(errors.get(4002L).contains("110000000012") && errors.get(4002L).contains("重复"), errors.get(4002L));
        String bad = errors.get(4003L);
        // All three bad drafts of 4003 are named in its errors, so the checks go on past the first
        // failure; its amount is then left unset.
        assertTrue(bad.contains("“110000000013”未审核") && bad.contains("“110000000014”的资金组织")
                && bad.contains("“110000000015”的票据状态为“已质押”"), bad);
        assertNull(store.raw("cdm_discountapply", 4003).get("amount"));
    }

    @Test
    void pledgeApplySumsDraftAmountsAndNeedsEntries() throws Exception {
        JSONObject result = Jobs.op("cdm_pledgeapply", "save", "5001,5002");
        assertSuccess(result, 5001);
        assertEquals(0, store.get("cdm_pledgeapply", 5001).getBigDecimal("amount").compareTo(new BigDecimal("250")));
        // 5002 fails because it has no entries, while 5001 gets its entry total of 250.
        assertTrue(Jobs.errors(result).get(5002L).contains("质押申请单“PA-02”没有票据明细"));
    }

    @Test
    void payableSaveFillsDefaultsAndChecksFieldsDatesAndDuplicates() throws Exception {
        JSONObject result = Jobs.op("cdm_payablebill", "save", "1021,1022,1023,1024");
        assertSuccess(result, 1021);
        DynamicObject saved = payable(1021);
        assertEquals("paybill", saved.getString("rptype"));
        assertEquals("registered", saved.getString("draftbillstatus"));
        assertEquals("A", saved.getString("billstatus"));
        Map<Long, String> errors = Jobs.errors(result);
        // Each of 1022 to 1024 fails on a different rule: empty amount and issue date, expiry
        // before issue, and a duplicate naming PB-11; defaults such as rptype are not written to a
        // refused record.
        assertTrue(errors.get(1022L).contains("票面金额、出票日期不能为空"), errors.get(1022L));
        assertTrue(errors.get(1023L).contains("到期日期不能早于出票日期"), errors.get(1023L));
        assertTrue(errors.get(1024L).contains("PB-11"), errors.get(1024L));
        assertNull(payable(1022).getString("rptype"));
    }

    @Test
    void payableSubmitNeedsAuditedContractsGuaranteeingTheDrawer() throws Exception {
        JSONObject result = Jobs.op("cdm_payablebill", "submit", "1025,1026,1027");
        assertSuccess(result, 1025);
        assertEquals("B", payable(1025).getString("billstatus"));
        assertEquals("registered", payable(1025).getString("draftbillstatus"));
        Map<Long, String> errors = Jobs.errors(result);
        // The guarantee contract checks run on submit only: 1026 fails submit for its unaudited
        // GC-02 yet saves.
        assertTrue(errors.get(1026L).contains("担保合同“GC-02”未审核"), errors.get(1026L));
        assertTrue(errors.get(1027L).contains("不包含出票人"), errors.get(1027L));
        // 保存不校验担保合同
        assertSuccess(Jobs.op("cdm_payablebill", "save", "1026"), 1026);
    }

    @Test
    void submitEleSendsIssueInstructionForAuditedUnsentDrafts() throws Exception {
        JSONObject result = Jobs.op("cdm_payablebill", "submitele", "1031,1032,1033,1034");
        assertSuccess(result, 1031);
        // A successful submit marks the draft as sending and appends an issue instruction with the
        // draft number and drawer account to the bank section.
        assertEquals("sending", payable(1031).getString("opstatus"));
        JSONObject sent = store.section("bank").getJSONArray("instructions").getJSONObject(0);
        assertEquals("issue", sent.getString("instruction"));
        assertEquals("110000000031", sent.getString("draftbillno"));
        assertEquals("6222000011112222", sent.getString("account"));
        Map<Long, String> errors = Jobs.errors(result);
        assertTrue(errors.get(1032L).contains("未审核"), errors.get(1032L));
        assertTrue(errors.get(1033L).contains("已提交过电票平台"), errors.get(1033L));
        assertTrue(errors.get(1034L).contains("没有银行账户"), errors.get(1034L));
    }

    @Test
    void submitEleNeedsBankOnlineAndWorkingTime() throws Exception {
        // Taking the bank offline makes the same otherwise valid draft fail with a connection
        // message.
        store.section("bank").put("online", false);
        assertTrue(Jobs.errors(Jobs.op("cdm_payablebill", "submitele", "1031")).get(1031L).contains("连接电票平台失败"));

        store.section("bank").put("online", true);
        DateTimeFormatter hhmm = DateTimeFormatter.ofPattern("HH:mm");
        LocalTime now = LocalTime.now();
        // A window from one to two hours ahead never holds the current time: at 10:00 it is
        // 11:00-12:00, and at 23:30 it is 00:30-01:30.
        String later = now.plusHours(1).format(hhmm) + "-" + now.plusHours(2).format(hhmm);
        store.section("settings").put("elcworktime", later);
        assertTrue(Jobs.errors(Jobs.op("cdm_payablebill", "submitele", "1031")).get(1031L).contains("不在电票工作时间（" + later));
        // A refused submit sends nothing and leaves opstatus unset.
        assertNull(store.section("bank").getJSONArray("instructions"));
        assertNull(payable(1031).getString("opstatus"));

        // 跨零点的工作时间：除上面的一小时外都在工作时间内
        store.section("settings").put("elcworktime", now.plusHours(2).format(hhmm) + "-" + now.plusHours(1).format(hhmm));
        // Swapping the ends gives a window that crosses midnight, such as 12:00-11:00 at 10:00,
        // which covers every time but the hour left out, so the draft is accepted and one
        // instruction is sent.
        assertSuccess(Jobs.op("cdm_payablebill", "submitele", "1031"), 1031);
        JSONArray instructions = store.section("bank").getJSONArray("instructions");
        assertEquals(1, instructions.size());
    }
}
