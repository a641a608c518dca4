/*
 * Lists the codes a trade bill's tradetype field holds, with a lookup from a stored code to its
 * display name for validation messages.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据交易类型
 */
public enum DraftTradeTypeEnum {
    ENDORSE("endorse", "背书"),
    COLLECT("collect", "托收"),
    DISCOUNT("discount", "贴现"),
    PLEDGE("pledge", "质押"),
    TRUSTEESHIP("trusteeship", "托管"),
    PAYOFF("payoff", "兑付"),
    PAYINTEREST("payinterest", "付息"),
    RLSPLEDGE("rlspledge", "解质押"),
    RETRIEVE("retrieve", "托收撤回"),
    REFUND("refund", "退票"),
    REDEEM("redeem", "赎回");

    private final String value;
    private final String name;

    DraftTradeTypeEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /** The display name of a value, or the value itself when it is none of these. */
    public static String getName(String value) {
        // equals is called on the constant's own value, so a null code never throws; it reaches
        // the fallback and comes back as null.
        for (DraftTradeTypeEnum item : values()) {
            if (item.value.equals(value)) {
                return item.name;
            }
        }
        return value;
    }
}
