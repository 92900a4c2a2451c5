/*
 * An unchecked exception that carries an error code and message; the message also becomes the
 * exception's own message.
 */
package kd.imc.bdm.common.message.exception;

import kd.imc.bdm.common.constant.ApiErrCodeEnum;

/**
 * 业务异常：错误码 + 错误信息
 */
public class MsgException extends RuntimeException {
    private final String errorCode;
    private final String errorMsg;

    /**
     * Without an explicit code, the code of ApiErrCodeEnum.ERROR is used.
     */
    public MsgException(String errorMsg) {
        this(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
    }

    public MsgException(String errorCode, String errorMsg) {
        super(errorMsg);
        this.errorCode = errorCode;
        this.errorMsg = errorMsg;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
