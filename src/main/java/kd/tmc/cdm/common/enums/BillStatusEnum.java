/*
 * Maps bill states to the one-letter codes that are compared against billstatus fields; only the
 * code has a getter.
 */
package kd.tmc.cdm.common.enums;

/**
 * 单据状态
 */
public enum BillStatusEnum {
    SAVE("A", "暂存"),
    SUBMIT("B", "已提交"),
    AUDIT("C", "已审核");

    private final String value;
    private final String name;

    BillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
