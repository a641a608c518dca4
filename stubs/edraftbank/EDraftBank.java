/*
 * Stand-in for the bank's e-draft platform (a server that can't be had here). Its state is the
 * "bank" section of the data file: "online" answers the connection test; each instruction sent
 * is recorded under "instructions" with status processing; a status query answers what
 * "answers" gives for the draft number (success or failed), else processing.
 */
package edraftbank;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class EDraftBank {

    public static final String PROCESSING = "processing";

    public static boolean testConnect(String accountNumber) {
        return state().getBooleanValue("online");
    }

    /** Records the instruction and gives its number. */
    public static String send(String instruction, String draftBillNo, String accountNumber) {
        JSONArray instructions = state().getJSONArray("instructions");
        if (instructions == null) {
            instructions = new JSONArray();
            state().put("instructions", instructions);
        }
        JSONObject sent = new JSONObject(new java.util.LinkedHashMap<>());
        sent.put("no", "EB" + (instructions.size() + 1));
        sent.put("instruction", instruction);
        sent.put("draftbillno", draftBillNo);
        sent.put("account", accountNumber);
        sent.put("status", PROCESSING);
        instructions.add(sent);
        return sent.getString("no");
    }

    public static String queryStatus(String draftBillNo) {
        JSONObject answers = state().getJSONObject("answers");
        String status = answers == null ? null : answers.getString(draftBillNo);
        return status == null ? PROCESSING : status;
    }

    private static JSONObject state() {
        return Store.current().section("bank");
    }
}
