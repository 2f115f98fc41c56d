/*
 * Bill status codes; only the saved-but-unsubmitted status A is defined, read through getValue.
 */
package kd.mpscmm.msbd.common.enums;

/**
 * 单据状态
 */
public enum StatusEnum {
    // 暂存（保存未提交）
    SAVE("A");

    private final String value;

    StatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
