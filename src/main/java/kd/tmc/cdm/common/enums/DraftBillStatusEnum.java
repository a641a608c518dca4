package kd.tmc.cdm.common.enums;

/**
 * 票据状态
 */
public enum DraftBillStatusEnum {
    REGISTERED("registered", "已登记"),
    ENDORSED("endorsed", "已背书"),
    DISCOUNTED("discounted", "已贴现"),
    COLLOCATED("collocated", "已托收"),
    PLEDGED("pledged", "已质押"),
    TRUSTEESHIPED("trusteeshiped", "已托管"),
    PAYOFFED("payoffed", "已兑付");

    private final String value;
    private final String name;

    DraftBillStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a value, or the value itself when it is none of these. */
    public static String getName(String value) {
        for (DraftBillStatusEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return value;
    }
}
