/*
 * Maps the four draft settlement kinds to the text codes "1" to "4"; only the code has a getter.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据结算方式
 */
public enum SettleMentTypeEnum {
    BUSINESS("1", "商业承兑汇票"),
    BANK("2", "银行承兑汇票"),
    CHECK("3", "支票"),
    PROMISSORY("4", "本票");

    private final String value;
    private final String name;

    SettleMentTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
