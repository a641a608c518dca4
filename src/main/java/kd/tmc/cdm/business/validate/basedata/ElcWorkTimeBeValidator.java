/*
 * Rejects a bill when the current time is outside the working window read from the elcworktime
 * parameter. No setting means no limit, and a setting that does not parse yields a format error
 * instead.
 */
package kd.tmc.cdm.business.validate.basedata;

import java.time.LocalTime;
import java.time.format.DateTimeParseException;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.servicehelper.parameter.ParameterServiceHelper;
import kd.tmc.fbp.business.validate.AbstractTmcBizOppValidator;
import kd.tmc.fbp.common.util.EmptyUtil;

/**
 * 电票工作时间校验：当前时间须在设置“elcworktime”（HH:mm-HH:mm，可跨零点）内；未设置时不限。
 */
public class ElcWorkTimeBeValidator extends AbstractTmcBizOppValidator {

    @Override
    protected void validateBill(ExtendedDataEntity dataEntity) {
        Object setting = ParameterServiceHelper.loadSetting("elcworktime");
        if (EmptyUtil.isEmpty(setting)) {
            return;
        }
        String workTime = setting.toString().trim();
        String[] range = workTime.split("-");
        LocalTime start;
        LocalTime end;
        try {
            start = LocalTime.parse(range[0].trim());
            // A setting without a dash parses an empty string, which throws and so is reported as
            // a format error.
            end = LocalTime.parse(range.length > 1 ? range[1].trim() : "");
        } catch (DateTimeParseException e) {
            addErrorMessage(dataEntity, ResManager.loadKDString("电票工作时间“%s”设置有误，应为“HH:mm-HH:mm”。",
                    "ElcWorkTimeBeValidator_0", "tmc-cdm-business", workTime));
            return;
        }
        // Seconds are dropped so both ends are inclusive at minute precision: at 18:00:45 the
        // window 09:00-18:00 still holds.
        LocalTime now = LocalTime.now().withSecond(0).withNano(0);
        // A start after the end wraps past midnight: for 22:00-06:00, 23:30 and 05:00 pass while
        // 12:00 fails.
        boolean inTime = start.isAfter(end)
                ? !now.isBefore(start) || !now.isAfter(end)
                : !now.isBefore(start) && !now.isAfter(end);
        if (!inTime) {
            addErrorMessage(dataEntity, ResManager.loadKDString("当前时间不在电票工作时间（%s）内，请在工作时间内操作。",
                    "ElcWorkTimeBeValidator_1", "tmc-cdm-business", workTime));
        }
    }
}
