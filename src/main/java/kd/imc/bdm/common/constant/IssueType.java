/*
 * getTypeCode returns the one-character string 0 or 1, not a number, so it has to be compared as a
 * string.
 */
package kd.imc.bdm.common.constant;

/**
 * 开票类型：蓝字 / 红字
 */
public enum IssueType {
    BLUE_INVOICE("0"),
    RED_INVOICE("1");

    private final String typeCode;

    IssueType(String typeCode) {
        this.typeCode = typeCode;
    }

    public String getTypeCode() {
        return typeCode;
    }
}
