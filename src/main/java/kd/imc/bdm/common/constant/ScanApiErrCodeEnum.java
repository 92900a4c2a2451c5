package kd.imc.bdm.common.constant;

/** Error codes of the scan (QR code) open API. */
public enum ScanApiErrCodeEnum {
    ERROR("9999", "系统异常，请稍后再试");

    private final String code;
    private final String msg;

    ScanApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
