/*
 * Reports one check outcome: success sets only succeed, leaving code and desc null, while fail
 * sets code and desc and leaves succeed false. With no setters, the fields change only inside this
 * class.
 */
package kd.imc.sim.formplugin.openapi.check;

/** Outcome of an open-API check: succeeded, or a code and a description. */
public class VerifyResult {
    private boolean succeed;
    private String code;
    private String desc;

    public static VerifyResult success() {
        VerifyResult result = new VerifyResult();
        result.succeed = true;
        return result;
    }

    public static VerifyResult fail(String code, String desc) {
        VerifyResult result = new VerifyResult();
        result.code = code;
        result.desc = desc;
        return result;
    }

    public boolean isSucceed() { return succeed; }
    public String getCode() { return code; }
    public String getDesc() { return desc; }
}
