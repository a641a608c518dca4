/*
 * Stored codes for an entry's transtatus; the validators compare entries against SUCCESS,
 * PROCESSING and FAILING through getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易状态
 */
public enum DraftTranStatusEnum {
    SUCCESS("success", "成功"),
    FAILING("failing", "失败"),
    PROCESSING("processing", "处理中");

    private final String value;
    private final String name;

    DraftTranStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
