package kd.tmc.cdm.common.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 基础资料权限
 */
public class BaseDataHelper {

    private static final List<String> AUTH_ENTITIES = Arrays.asList("bd_customer", "bd_supplier");
    private static final List<String> AUTH_FIELDS = Arrays.asList("receiver", "deliver", "acceptpromiser", "issuepromiser");
    /** The callers' business kinds, as the message names them. */
    private static final Map<String, String> BIZ_NAMES = new HashMap<>();

    static {
        BIZ_NAMES.put("PayableBill", ResManager.loadKDString("应付票据", "BaseDataHelper_0", "tmc-cdm-common"));
        BIZ_NAMES.put("ReceivableBill", ResManager.loadKDString("应收票据", "BaseDataHelper_1", "tmc-cdm-common"));
        BIZ_NAMES.put("Endorse", ResManager.loadKDString("背书", "BaseDataHelper_2", "tmc-cdm-common"));
        BIZ_NAMES.put("Pledge", ResManager.loadKDString("质押", "BaseDataHelper_3", "tmc-cdm-common"));
    }

    /** Whether a counterparty field that refers to the entity is limited to what the organisation may use. */
    public static boolean isNeedCheckProperty(String entityNumber, String fieldName) {
        return AUTH_ENTITIES.contains(entityNumber) && AUTH_FIELDS.contains(fieldName);
    }

    /**
     * The customers or suppliers of the list that the organisation may use: those whose useorgs
     * are empty (shared) or hold it. A non-empty list of which none may be used is a business error.
     */
    public static List<DynamicObject> checkCustomerOrSupplyAuthByBatchName(String bizType, String entityNumber,
                                                                           List<DynamicObject> records, Long orgId) {
        List<DynamicObject> allowed = new ArrayList<>();
        if (records == null || records.isEmpty() || !AUTH_ENTITIES.contains(entityNumber)) {
            return records == null ? allowed : records;
        }
        for (DynamicObject record : records) {
            DynamicObject stored = BusinessDataServiceHelper.loadSingle(record.getLong("id"), entityNumber);
            if (stored == null) {
                continue;
            }
            List<Long> useOrgs = stored.getDynamicObjectCollection("useorgs").stream()
                    .map(row -> row.getLong("fbasedataid_id")).collect(Collectors.toList());
            if (useOrgs.isEmpty() || useOrgs.contains(orgId)) {
                allowed.add(record);
            }
        }
        if (allowed.isEmpty()) {
            String names = records.stream().map(record -> record.getString("name")).collect(Collectors.joining("、"));
            String kind = "bd_customer".equals(entityNumber) ? ResManager.loadKDString("客户", "BaseDataHelper_4", "tmc-cdm-common")
                    : ResManager.loadKDString("供应商", "BaseDataHelper_5", "tmc-cdm-common");
            throw new KDBizException(ResManager.loadKDString("%s：当前组织无权使用%s“%s”。",
                    "BaseDataHelper_6", "tmc-cdm-common", BIZ_NAMES.getOrDefault(bizType, bizType), kind, names));
        }
        return allowed;
    }
}
