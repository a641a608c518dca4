/*
 * Holds the stored codes of two bank-interaction states of a draft; getValue exposes the code, and
 * the display names stay private.
 */
package kd.tmc.cdm.common.enums;

/**
 * 票据与银行交互的操作状态
 */
public enum DraftBillOpStatusEnum {
    SENDING("sending", "已发送，处理中"),
    SYNC_SUCCESS("syncsuccess", "同步成功");

    private final String value;
    private final String name;

    DraftBillOpStatusEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }
}
