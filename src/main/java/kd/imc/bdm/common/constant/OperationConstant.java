package kd.imc.bdm.common.constant;

import kd.bos.entity.operate.result.OperationResult;

/** Operation keys and results. */
public class OperationConstant {
    /** The operation's error messages joined into one text. */
    public static String getErrorMsg(OperationResult result) {
        return result.getMessage();
    }
}
