/*
 * Open-API check that the calling tax device is maintained under the seller's tax number, with the
 * outcome reported as a VerifyResult.
 */
package kd.imc.sim.formplugin.openapi.check;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.util.EquipmentUtil;

/** Checks shared by the open APIs. */
public class BaseCheckService {

    /** Succeeds when the tax device exists for that seller. */
    public static VerifyResult checkDevNo(String deviceNo, String taxNo) {
        // A blank device number fails without any lookup, and the message then shows that blank
        // value in the device bracket.
        if (StringUtils.isBlank(deviceNo) || EquipmentUtil.getEquipmentDynamicObjectByDevNo(deviceNo, taxNo) == null) {
            return VerifyResult.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("开票设备[%1$s]未在销方[%2$s]下维护", "BaseCheckService_0",
                            "imc-sim-webapi"), deviceNo, taxNo));
        }
        return VerifyResult.success();
    }
}
