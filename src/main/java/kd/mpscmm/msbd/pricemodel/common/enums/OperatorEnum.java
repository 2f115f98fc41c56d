/*
 * Lists the comparison operators a dimension row may use, each returning its symbol text;
 * LARGE_EQUALS gives >=.
 */
package kd.mpscmm.msbd.pricemodel.common.enums;

/**
 * 取价方案维度行的比较符
 */
public enum OperatorEnum {
    EQUALS("="),
    LESS_EQUALS("<="),
    LESS_THAN("<"),
    LARGE_EQUALS(">="),
    LARGE_THAN(">");

    private final String value;

    OperatorEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
