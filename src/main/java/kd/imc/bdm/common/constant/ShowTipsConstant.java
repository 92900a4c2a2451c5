/*
 * Loads user-facing hint texts by fixed resource keys.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 提示语
 */
public class ShowTipsConstant {
    /** 一个 %s：税号 */
    public static String getTAXNO_UN_AUTH() {
        // Returns the unformatted template, so the caller fills the %s with String.format.
        return ResManager.loadKDString("税号[%s]未授权数电开票，请先授权", "ShowTipsConstant_0", "imc-bdm-common");
    }
}
