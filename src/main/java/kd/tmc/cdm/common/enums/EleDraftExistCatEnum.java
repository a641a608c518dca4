/*
 * Holds the single stored code for the reply category of electronic draft data, readable through
 * getValue.
 */
package kd.tmc.cdm.common.enums;

/**
 * 电票数据类别
 */
public enum EleDraftExistCatEnum {
    REPLY("reply", "回复");

    private final String value;
    private final String name;

    EleDraftExistCatEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
