/*
 * Runs the example chain end to end: it loads the example data, imports receivable rows as new
 * records, and checks that one record is saved. It then pushes record 2001 to a receipt bill and
 * checks its settlement number.
 */
package kd.tmc.cdm;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

class StartTest {

    @Test
    void exampleJobsChain() throws Exception {
        Jobs.load("../../../example/data.json");
        JSONObject imported = Jobs.importRows("cdm_receivablebill", "../../../example/receivable-rows.json", "new");
        assertEquals(1, imported.getJSONArray("saved").size());
        assertEquals(2, imported.getJSONArray("log").getJSONObject(0).getIntValue("row"));
        JSONObject pushed = Jobs.push("cdm_receivablebill_cas_recbill", "2001");
        assertEquals("220000000001", pushed.getJSONArray("targets").getJSONObject(0).getString("settletnumber"));
    }
}
