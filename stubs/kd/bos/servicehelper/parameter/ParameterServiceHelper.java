/*
 * Stand-in for the hosting platform's parameter service: each organisation's application
 * parameters ("sysparams" of the data file, by org id) and the application's settings ("settings").
 */
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Store;

public class ParameterServiceHelper {

    public static Map<String, Object> loadOrgParameters(long orgId) {
        JSONObject params = Store.current().section("sysparams").getJSONObject(String.valueOf(orgId));
        return params == null ? new HashMap<>() : new HashMap<>(params);
    }

    public static Object loadSetting(String key) {
        return Store.current().section("settings").get(key);
    }
}
