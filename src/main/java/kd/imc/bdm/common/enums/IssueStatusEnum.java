/*
 * Lists the four invoice issuing states, each pairing a one-digit code from "0" to "3" with a
 * display name; getCode gives the stored value.
 */
package kd.imc.bdm.common.enums;

/**
 * 发票开具状态
 */
public enum IssueStatusEnum {
    none("0", "未开具"),
    ok("1", "开具成功"),
    failed("2", "开具失败"),
    issuing("3", "开具中");

    private final String code;
    private final String name;

    IssueStatusEnum(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }
}
