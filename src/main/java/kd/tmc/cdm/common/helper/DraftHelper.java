package kd.tmc.cdm.common.helper;

import java.util.Calendar;
import java.util.Date;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.parameter.ParameterServiceHelper;

/**
 * 票据公共方法
 */
public class DraftHelper {

    /**
     * The expiry date of a draft issued on the date: the bill type's default term (defaulttime,
     * in defaultunit "day", "month" or "year") after it; null without a date or a term.
     */
    public static Date dealDateByImport(DynamicObject billType, Date issueDate) {
        if (billType == null || issueDate == null) {
            return null;
        }
        int term = (int) billType.getLong("defaulttime");
        String unit = billType.getString("defaultunit");
        if (term <= 0 || unit == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(issueDate);
        switch (unit) {
            case "day":
                calendar.add(Calendar.DAY_OF_MONTH, term);
                break;
            case "month":
                calendar.add(Calendar.MONTH, term);
                break;
            case "year":
                calendar.add(Calendar.YEAR, term);
                break;
            default:
                return null;
        }
        return calendar.getTime();
    }

    /** The organisation's boolean parameter (true or "true"); false when not set. */
    public static boolean getCdmParameterBoolean(long orgId, String paramKey) {
        Object value = ParameterServiceHelper.loadOrgParameters(orgId).get(paramKey);
        return Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value));
    }

    /** Whether drafts of the settlement type need an application first. */
    public static boolean isNeedContorlApply(Set<String> applyBillTypes, String settlementType) {
        return applyBillTypes != null && settlementType != null && applyBillTypes.contains(settlementType);
    }
}
