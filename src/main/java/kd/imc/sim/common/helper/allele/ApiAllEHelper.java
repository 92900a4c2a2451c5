/*
 * Two gate checks for digital-invoice APIs: a permission flag read from the enterprise record, and
 * a login status asked of the service configured under signin.url.
 */
package kd.imc.sim.common.helper.allele;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Outside;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电开票接口的权限与电子税务局登录校验
 */
public class ApiAllEHelper {

    /** 企业（bdm_enterprise_baseinfo）已授权数电开票 */
    public static boolean checkIssueInvoicePermission(DynamicObject epInfo) {
        return epInfo != null && epInfo.getBoolean("issueauth");
    }

    /** 电子税务局登录校验：已登录返回 null；account 为空时该税号任一账号已登录即可 */
    public static ApiResult alleLoginCheck(String taxNo, String account) {
        JSONObject request = new JSONObject();
        request.put("taxNo", taxNo);
        request.put("account", account);
        JSONObject response = Outside.call("signin.url", "loginStatus", request);
        // getBooleanValue reads a missing login flag as false, so an answer without it yields the
        // failure result.
        if (response.getBooleanValue("login")) {
            return null;
        }
        // defaultString prints an empty account instead of null in the message.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("税号[%1$s]的电子税务局账号[%2$s]未登录，请先登录",
                "ApiAllEHelper_0", "imc-sim-common"), taxNo, StringUtils.defaultString(account)));
    }
}
