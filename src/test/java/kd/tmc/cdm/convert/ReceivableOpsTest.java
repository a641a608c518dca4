/*
 * Runs cancel-notice-claim, manual receipt generation and receipt matching on receivable drafts
 * through Jobs.op, passing the draft pks as one comma-separated string. Each test then checks the
 * returned successPkIds and errors arrays against the store. Receipt bills are found in
 * cas_recbill by their source bill type and source id, so each test sees the receipts its own
 * operations created.
 */
package kd.tmc.cdm.convert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.tmc.cdm.Jobs;

/** Jobs 13, 14 and 15: the operations on receivable drafts. */
class ReceivableOpsTest {

    @BeforeEach
    void load() throws Exception {
        // Reloaded before every test, so receipts or flags written by one test are gone in the
        // next; the matching test relies on 2001 having no receipt yet.
        Jobs.load("convert/data.json");
    }

    /** The receipt bills made from a receivable draft. */
    private static List<DynamicObject> receipts(long draftId) {
        // Returns an empty list when the draft has no receipt, which lets the size checks below
        // count zero as well as one.
        return Store.current().all("cas_recbill").stream()
                .filter(bill -> "cdm_receivablebill".equals(bill.getString("sourcebilltype")) && bill.getLong("sourcebillid") == draftId)
                .collect(Collectors.toList());
    }

    @Test
    void cancelNoticeClaim() throws Exception {
        JSONObject result = Jobs.op("cdm_receivablebill", "cancelnoticeclaim", "2001,2002");
        assertEquals("[2001]", result.getJSONArray("successPkIds").toJSONString());
        assertEquals("[{\"pk\":2002,\"message\":\"票据“R2”没有提示认领，不能取消提示认领。\"}]", result.getJSONArray("errors").toJSONString());
        assertFalse(Store.current().get("cdm_receivablebill", 2001).getBoolean("noticeclaim"));
        // Draft 2003 was not in the request, so its flag stays set: only the listed pks are
        // touched.
        assertTrue(Store.current().get("cdm_receivablebill", 2003).getBoolean("noticeclaim"));
    }

    @Test
    void handGenRecBillRejectsPerDraft() throws Exception {
        JSONObject result = Jobs.op("cdm_receivablebill", "handgenrecbill", "2001,2002,2003,2004");
        assertEquals("[2001]", result.getJSONArray("successPkIds").toJSONString());
        // Each rejected draft gets its own error with its own reason while 2001 still succeeds, so
        // one bad draft does not stop the batch.
        assertEquals("[{\"pk\":2002,\"message\":\"票据“R2”已生成收款单，不能手动生成收款单。\"},"
                + "{\"pk\":2003,\"message\":\"票据“R3”未审核，不能手动生成收款单。\"},"
                + "{\"pk\":2004,\"message\":\"票据“R4”的票据状态为“已背书”，只有已登记的票据才能手动生成收款单。\"}]",
                result.getJSONArray("errors").toJSONString());
        List<DynamicObject> saved = receipts(2001);
        assertEquals(1, saved.size());
        // intValue drops any fraction, so the amount check passes for 500 at any scale.
        assertEquals("R1|D|500", saved.get(0).getString("settletnumber") + "|" + saved.get(0).getString("billstatus")
                + "|" + saved.get(0).getBigDecimal("actrecamt").intValue());
        assertEquals(0, receipts(2003).size() + receipts(2004).size());
    }

    @Test
    void matchRecBillWithBankFlowValues() throws Exception {
        String[] flow = {"e_settletype=93", "e_receivingtype=85", "e_payertype=bd_supplier", "e_payerid=71", "e_fundflowitem=86",
                "e_explain=票据池内背书"};
        JSONObject result = Jobs.op("cdm_receivablebill", "matchrecbill", "2001,2006", flow);
        assertEquals("[2001,2006]", result.getJSONArray("successPkIds").toJSONString());
        DynamicObject bill = receipts(2006).get(0);
        // The flow's values and fields taken from draft 2006 both land on its receipt, while
        // txt_description does not hold the flow's e_explain text.
        assertEquals("A|93|85|bd_supplier|71|江苏恒通材料|86|票据生单|SalesRec|R6", bill.getString("billstatus") + "|" + bill.getString("settletype")
                + "|" + bill.getString("receivingtype") + "|" + bill.getString("payertype") + "|" + bill.getString("itempayer") + "|"
                + bill.getString("payername") + "|" + bill.getDynamicObjectCollection("entry").get(0).getString("e_fundflowitem") + "|"
                + bill.getString("txt_description") + "|" + bill.getString("biztype") + "|" + bill.getString("settletnumber"));

        // a second match finds the receipt bill made by the first
        JSONObject again = Jobs.op("cdm_receivablebill", "matchrecbill", "2001", flow);
        // Matching again must not make a second receipt: the draft is refused with its own message
        // and the count stays at one.
        assertEquals("[]", again.getJSONArray("successPkIds").toJSONString());
        assertEquals("票据“R1”已生成收款单，不能匹配收款单。", again.getJSONArray("errors").getJSONObject(0).getString("message"));
        assertEquals(1, receipts(2001).size());
    }
}
