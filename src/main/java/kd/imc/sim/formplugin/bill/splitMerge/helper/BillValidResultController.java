package kd.imc.sim.formplugin.bill.splitMerge.helper;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;

// A bill pushed again: may it replace the stored one with the same bill no and seller?
public class BillValidResultController {
    // states that may still be updated by a new push: saved, awaiting audit, awaiting issue
    private static final List<String> OPEN_STATES = Arrays.asList("A", "B", "D");

    /**
     * New bill: success without data. Stored bill still open: success with message BillValidResultController_3 and the
     * stored bill as data (it is updated). Stored bill issuing or issued: fail.
     */
    public static ApiResult handleValidResult(BillVo bill) {
        DynamicObject stored = BusinessDataServiceHelper.loadSingle("sim_original_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_original_bill", true),
                new QFilter("billno", "=", bill.getBillNo()).and("salertaxno", "=", bill.getSellerTaxpayerId()).toArray());
        if (stored == null) {
            return ResponseVo.success(ResManager.loadKDString("校验通过", "BillValidResultController_0", "imc-sim-service"), null);
        }
        if (!OPEN_STATES.contains(stored.getString("billstatus"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%s]已在开票或已开票，不能重复推送", "BillValidResultController_1", "imc-sim-service"), bill.getBillNo()));
        }
        ApiResult result = ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillValidResultController_3", "imc-sim-service"), null);
        result.setData(stored);
        return result;
    }

    // a bill that replaces an earlier one of the same bill no and seller keeps that one's id as its old pk
    public static void setOldPk(DynamicObject bill) {
        DynamicObject earlier = BusinessDataServiceHelper.loadSingle("sim_original_bill", "id,billno",
                new QFilter("billno", "=", bill.getString("billno")).and("salertaxno", "=", bill.getString("salertaxno")).toArray());
        if (earlier != null) {
            bill.set("oldpk", earlier.getPkValue());
        }
    }
}
