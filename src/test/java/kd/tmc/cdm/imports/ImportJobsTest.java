package kd.tmc.cdm.imports;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Store;
import kd.bos.host.Values;
import kd.tmc.cdm.Jobs;

/** The four import jobs, run as the launcher runs them, on imports/data.json. */
class ImportJobsTest {

    @BeforeEach
    void load() throws Exception {
        Jobs.load("imports/data.json");
    }

    /** The failed rows of an import: row index to message. */
    private static TreeMap<Integer, String> failures(JSONObject result) {
        TreeMap<Integer, String> failed = new TreeMap<>();
        result.getJSONArray("log").forEach(item -> {
            JSONObject entry = (JSONObject) item;
            assertTrue(entry.getBooleanValue("failed"));
            failed.put(entry.getIntValue("row"), entry.getString("message"));
        });
        return failed;
    }

    private static DynamicObject byBillno(String entity, String billno) {
        return Store.current().all(entity).stream().filter(r -> billno.equals(r.getString("billno"))).findFirst().orElse(null);
    }

    private static void assertDate(String expected, DynamicObject record, String field) {
        assertEquals(expected, Values.formatDate(record.getDate(field)));
    }

    @Test
    void payableImportSavesBankAndSplitBusinessDraftsAndRejectsBadRows() throws Exception {
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_payablebill", "imports/payable-rows.json", "new"));
        assertEquals("[3, 4, 5, 6, 7]", failed.keySet().toString());
        assertEquals("票据号码“110000000101”重复，无法导入。", failed.get(3));
        assertEquals("票据号码“110000000001”重复，无法导入。", failed.get(4));
        assertEquals("字段“票据类型.编码”的值“BT99”不合法。", failed.get(5));
        assertEquals("资金组织.编码“O02”已开启“启用开票申请”参数，请先进行开票申请。", failed.get(6));
        // each row's contracts are checked against its own drawer: GC02 guarantees only O02
        assertEquals("出票人不在对应担保合同的被担保人范围，请确认。", failed.get(7));
        assertEquals("GC01", byBillno("cdm_payablebill", "PB-0108").getDynamicObjectCollection("entry_gcontract").get(0).getString("gcontract.billno"));
        assertEquals(5, Store.current().all("cdm_payablebill").size());

        // bank acceptance draft: account with an account maintenance record, guarantee contract
        DynamicObject bank = byBillno("cdm_payablebill", "PB-0101");
        assertEquals("6222000011112222", bank.getString("draweraccount.bankaccountnumber"));
        assertEquals("102290000012", bank.getString("drawerbankno"));
        assertEquals("工商银行上海分行", bank.getString("drawerbankname"));
        assertEquals("S01", bank.getString("receiver.number"));
        assertEquals("FI01", bank.getString("creditlimitorg.number"));
        assertEquals("registered", bank.getString("draftbillstatus"));
        assertEquals("paybill", bank.getString("rptype"));
        assertDate("2026-07-01", bank, "acceptdate");
        assertDate("2027-01-01", bank, "draftbillexpiredate");
        assertEquals(",2,4,5,", bank.getString("guarantee"));
        DynamicObject contract = bank.getDynamicObjectCollection("entry_gcontract").get(0);
        assertEquals("GC01", contract.getString("gcontract.billno"));
        assertEquals(0, new BigDecimal("1000").compareTo(contract.getBigDecimal("gamount")));
        assertEquals(100, contract.getLong("gratio"));

        // split business acceptance draft: bank number from the account's bank, acceptor by name
        DynamicObject business = byBillno("cdm_payablebill", "PB-0102");
        assertEquals("1-5000", business.getString("subbillrange"));
        assertEquals("110000000102-1-5000", business.getString("billidentitycode"));
        assertEquals("102290000011", business.getString("drawerbankno"));
        assertEquals("O02", business.getString("acceptercompany.number"));
        assertEquals("O02", business.getString("creditlimitcompany.number"));
        assertEquals("C01", business.getString("receiver.number"));
        assertDate("2026-12-28", business, "draftbillexpiredate");
    }

    @Test
    void payableOverrideUpdatesByKeyFieldsAndChecksOnlyAChangedDraftNumber() throws Exception {
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_payablebill", "imports/payable-override.json", "override", "billno"));
        assertEquals("[2, 3]", failed.keySet().toString());
        assertEquals("票据号码“110000000001”重复，无法导入。", failed.get(2));
        assertTrue(failed.get(3).contains("billno"));
        // PB-0001 keeps its own registered number, which is not checked against itself
        DynamicObject kept = Store.current().get("cdm_payablebill", 1001);
        assertEquals(0, new BigDecimal("600").compareTo(kept.getBigDecimal("amount")));
        assertEquals("110000000001", kept.getString("draftbillno"));
        assertEquals("110000000009", Store.current().get("cdm_payablebill", 1002).getString("draftbillno"));
        assertEquals(2, Store.current().all("cdm_payablebill").size());

        // overridenew adds the unmatched row: O02 asks for an application for business drafts only
        failed = failures(Jobs.importRows("cdm_payablebill", "imports/payable-override.json", "overridenew", "billno"));
        assertEquals("[2]", failed.keySet().toString());
        DynamicObject added = byBillno("cdm_payablebill", "PB-0003");
        assertEquals("O02", added.getString("company.number"));
        assertDate("2026-09-10", added, "draftbillexpiredate");
        assertEquals(3, Store.current().all("cdm_payablebill").size());
    }

    @Test
    void payableImportFailsOnlyTheRowsThatBreakItsChecks() throws Exception {
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_payablebill", "imports/payable-faults.json", "new"));
        // no bill type: its own message, not an aborted import; empty bill type cells: failed, not saved
        assertEquals("[1, 4, 8]", failed.keySet().toString());
        assertEquals("字段“票据类型.编码和票据类型.名称”不能全都为空。", failed.get(1));
        assertNull(byBillno("cdm_payablebill", "PB-0207"));
        // a proof of credit named by its type's name needs no drawer account
        assertEquals("BT05", byBillno("cdm_payablebill", "PB-0202").getString("draftbilltype.number"));
        // fund companies by name: O01 judges duplicates, O02 ignores them in the file and among registered drafts
        assertEquals("票据号码“110000000203”重复，无法导入。", failed.get(4));
        assertEquals("O02", byBillno("cdm_payablebill", "PB-0206").getString("company.number"));
        assertEquals("O02", byBillno("cdm_payablebill", "PB-0208").getString("company.number"));

        // override: a row without amount and split flag keeps its split default; an audited bill is refused
        Store.current().raw("cdm_payablebill", 1002).put("billstatus", "C");
        failed = failures(Jobs.importRows("cdm_payablebill", "imports/payable-faults-override.json", "override", "billno"));
        assertEquals("{2=只允许导入暂存的单据。}", failed.toString());
        assertEquals(0, new BigDecimal("300").compareTo(Store.current().get("cdm_payablebill", 1002).getBigDecimal("amount")));
    }

    @Test
    void receivableImportSavesCustomerAndSupplierDeliversAndRejectsBadRows() throws Exception {
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_receivablebill", "imports/receivable-rows.json", "new"));
        assertEquals("[3, 4, 5, 6]", failed.keySet().toString());
        assertEquals("票据号码“220000000101”重复，无法导入。", failed.get(3));
        assertEquals("票据号码“220000000001”重复，无法导入。", failed.get(4));
        assertEquals("字段“票据类型.编码”的值“BT99”不合法。", failed.get(5));
        assertEquals("应收票据：当前组织无权使用客户“广州利丰商行”。", failed.get(6));

        DynamicObject customer = byBillno("cdm_receivablebill", "RB-0101");
        assertEquals("C01", customer.getString("deliver.number"));
        assertEquals("上海明达贸易", customer.getString("drawername"));
        assertEquals("华东资金中心", customer.getString("receivername"));
        assertEquals("0", customer.getString("poollockstatus"));
        assertEquals("receivebill", customer.getString("rptype"));
        assertDate("2027-01-01", customer, "draftbillexpiredate");

        // bill type by its name, drawer bank from the union number, a split range
        DynamicObject supplier = byBillno("cdm_receivablebill", "RB-0102");
        assertEquals("S01", supplier.getString("deliver.number"));
        assertEquals("BT02", supplier.getString("draftbilltype.number"));
        assertEquals("102290000011", supplier.getString("drawerbank.number"));
        assertEquals("1-10000", supplier.getString("subbillrange"));
        assertDate("2026-12-28", supplier, "draftbillexpiredate");

        // O02 ignores receivable duplicates, takes second-hand drafts and may use C02
        DynamicObject secondHand = byBillno("cdm_receivablebill", "RB-0107");
        assertEquals("C02", secondHand.getString("deliver.number"));
        assertNull(secondHand.getString("receivername"));
        assertNull(secondHand.getString("drawername"));

        // override by billno: RB-0001 is updated, RB-0002 may not take RB-0001's draft number
        failed = failures(Jobs.importRows("cdm_receivablebill", "imports/receivable-override.json", "override", "billno"));
        assertEquals("{2=票据号码“220000000001”重复，无法导入。}", failed.toString());
        assertEquals(0, new BigDecimal("600").compareTo(Store.current().get("cdm_receivablebill", 2001).getBigDecimal("amount")));
        assertEquals("220000000002", Store.current().get("cdm_receivablebill", 2002).getString("draftbillno"));
    }

    @Test
    void receivableImportFailsOnlyTheRowsThatBreakItsChecks() throws Exception {
        // update-and-add by billno and amount: the amount "1,000" fails its own row only, a blank bill type fails its row
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_receivablebill", "imports/receivable-faults.json", "overridenew", "billno,amount"));
        assertEquals("[4, 5]", failed.keySet().toString());
        assertNull(byBillno("cdm_receivablebill", "RB-0204"));
        // each issue date of a bill type gets its own expiry date
        assertDate("2027-01-01", byBillno("cdm_receivablebill", "RB-0201"), "draftbillexpiredate");
        assertDate("2027-02-01", byBillno("cdm_receivablebill", "RB-0202"), "draftbillexpiredate");
        // O02, given by number only, ignores receivable duplicates
        assertEquals("O02", byBillno("cdm_receivablebill", "RB-0203").getString("company.number"));
    }

    @Test
    void tradeBillImportSavesEndorseAndCollectAndRejectsDraftsNotReady() throws Exception {
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_drafttradebill", "imports/trade-rows.json", "new"));
        assertEquals("[3, 4, 5]", failed.keySet().toString());
        assertEquals("票据“RB-0003”的单据状态须为“已审核”。", failed.get(3));
        assertEquals("导入业务处理为“托收”的单据，票据“220000000004”的票据状态为“已背书”，须为“已登记”状态。", failed.get(4));
        assertEquals("背书：当前组织无权使用客户“广州利丰商行”。", failed.get(5));

        DynamicObject endorse = byBillno("cdm_drafttradebill", "TB-0101");
        assertEquals("S01", endorse.getString("beendorsor.number"));
        assertEquals(2001L, endorse.getDynamicObjectCollection("entrys").get(0).getLong("draftbill.id"));
        DynamicObject collect = byBillno("cdm_drafttradebill", "TB-0102");
        assertEquals("220000000002", collect.getDynamicObjectCollection("entrys").get(0).getString("draftbill.draftbillno"));
        assertEquals(2, Store.current().all("cdm_drafttradebill").size());
    }

    @Test
    void tradeBillImportRejectsRowsLackingCounterpartyTypeCompanyOrDraft() throws Exception {
        // each row stops its checks on a null-pointer error that carries no message
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_drafttradebill", "imports/trade-rows-incomplete.json", "new"));
        assertEquals("{1=java.lang.NullPointerException, 2=java.lang.NullPointerException, 3=java.lang.NullPointerException}", failed.toString());
        assertEquals(0, Store.current().all("cdm_drafttradebill").size());
    }

    @Test
    void signReceiptImportSavesWholeAndSplitWithDefaultsAndRejectsBadRows() throws Exception {
        TreeMap<Integer, String> failed = failures(Jobs.importRows("cdm_electronic_sign_deal", "imports/sign-rows.json"));
        assertEquals("[3, 4, 5, 6, 7, 9]", failed.keySet().toString());
        assertEquals("票据“330000000004”的子票区间与金额不匹配，无法导入。", failed.get(3));
        // a range with an empty end is refused as a range, and the row's other checks still run
        assertEquals("票据“330000000009”的子票区间不正确，无法导入。 票据“330000000009”的子票区间与金额不匹配，无法导入。", failed.get(9));
        assertEquals("票据“330000000005”的票据到期日早于出票日期，无法导入。", failed.get(4));
        assertEquals("票据“330000000006”对应的资金组织未启用，无法导入。", failed.get(5));
        assertEquals("票据号码“330000000001”重复，无法导入。", failed.get(6));
        assertEquals("票据“330000000007”的资金组织无持票账号的使用权限或账户已销户，无法导入。", failed.get(7));

        DynamicObject whole = byBillno("cdm_electronic_sign_deal", "330000000002");
        assertEquals("import", whole.getString("datasource"));
        assertEquals("syncsuccess", whole.getString("opstatus"));
        assertEquals("receivebill", whole.getString("rptype"));
        assertEquals("reply", whole.getString("querydrafttype"));
        assertEquals("6222000011112222", whole.getString("applicantacctext"));
        assertEquals("0", whole.getString("subrange"));
        assertEquals("1", whole.getString("interfacetype"));
        assertTrue(whole.getBoolean("returnnotetag"));
        // O02's return-note setting is off
        assertFalse(byBillno("cdm_electronic_sign_deal", "330000000008").getBoolean("returnnotetag"));
        assertTrue(whole.getBoolean("isinsertpayorrec"));
        assertEquals(0, new BigDecimal("1000").compareTo(whole.getBigDecimal("initamount")));
        DynamicObject split = byBillno("cdm_electronic_sign_deal", "330000000003");
        assertEquals("1-10000", split.getString("initsubrange"));
        assertEquals("0", split.getString("interfacetype"));

        // the saved defaults make the same receipts duplicates on a second import
        failed = failures(Jobs.importRows("cdm_electronic_sign_deal", "imports/sign-rows.json"));
        assertEquals("[1, 2, 3, 4, 5, 6, 7, 8, 9]", failed.keySet().toString());
        assertEquals("票据号码“330000000003”重复，无法导入。", failed.get(2));
        assertEquals(4, Store.current().all("cdm_electronic_sign_deal").size());
    }
}
