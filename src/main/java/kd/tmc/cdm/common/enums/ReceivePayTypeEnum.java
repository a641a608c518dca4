/*
 * Tells receivable drafts from payable drafts by stored code; only the code is exposed, through
 * getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 收付类型
 */
public enum ReceivePayTypeEnum {
    RECEIVEBILL("receivebill", "应收票据"),
    PAYBILL("paybill", "应付票据");

    private final String value;
    private final String name;

    ReceivePayTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
