package kd.tmc.cdm.common.helper;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.servicehelper.parameter.ParameterServiceHelper;

/**
 * 票据系统参数
 */
public class SystemParameterHelper {

    /**
     * Each organisation's parameters by its id as text: isapply (Boolean, false when not set),
     * applybilltype and ignorejudgere (comma-separated text, "" when not set), and whatever else it sets.
     */
    public static Map<String, Map<String, Object>> getSysParamMap(Set<Long> orgIds) {
        Map<String, Map<String, Object>> result = new HashMap<>();
        for (Long orgId : orgIds) {
            if (orgId == null) {
                continue;
            }
            Map<String, Object> params = ParameterServiceHelper.loadOrgParameters(orgId);
            params.put("isapply", Boolean.TRUE.equals(params.get("isapply")) || "true".equals(String.valueOf(params.get("isapply"))));
            // the callers read these two as comma-separated text
            for (String key : new String[]{"applybilltype", "ignorejudgere"}) {
                Object value = params.get(key);
                params.put(key, value == null ? "" : value instanceof Collection
                        ? ((Collection<?>) value).stream().map(String::valueOf).collect(Collectors.joining(",")) : String.valueOf(value));
            }
            result.put(String.valueOf(orgId), params);
        }
        return result;
    }
}
