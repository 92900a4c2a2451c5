/*
 * Two message-handling result codes: "0000" for success and "9999" for failure.
 */
package kd.imc.bdm.common.message.constant;

/**
 * 消息处理结果
 */
public enum ErrorType {
    SUCCESS("0000"),
    FAIL("9999");

    private final String code;

    ErrorType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
