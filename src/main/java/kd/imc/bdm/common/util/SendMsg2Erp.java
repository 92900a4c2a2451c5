/*
 * Sends JSON requests through Outside.call to the endpoint set by erp.url: send returns the answer
 * as a CallbackResponseVo, while callBackMsg posts a notification and only logs a failure.
 */
package kd.imc.bdm.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.imc.bdm.common.openapi.CallbackResponseVo;

/** Client of the customer's ERP; its address is the setting "erp.url". */
public class SendMsg2Erp {
    private static final Log LOGGER = LogFactory.getLog(SendMsg2Erp.class);
    private static final String ERP_URL = "erp.url";

    public static CallbackResponseVo send(String systemCode, String method, String billNo) {
        JSONObject request = new JSONObject();
        request.put("systemCode", systemCode);
        request.put("billNo", billNo);
        // Unlike callBackMsg, a failing call throws straight to the caller here.
        JSONObject answer = Outside.call(ERP_URL, method, request);
        CallbackResponseVo resp = new CallbackResponseVo();
        // fastjson's getString gives null for keys missing from the answer, so resp can carry null
        // fields.
        resp.setCode(answer.getString("code"));
        resp.setMessage(answer.getString("message"));
        resp.setData(answer.getString("data"));
        return resp;
    }

    public static void callBackMsg(String systemCode, String method, Object msg) {
        JSONObject request = new JSONObject();
        request.put("systemCode", systemCode);
        // JSON.toJSON turns msg into a JSON tree, so a bean goes out as an object of its
        // properties.
        request.put("data", JSON.toJSON(msg));
        try {
            Outside.call(ERP_URL, method, request);
        } catch (RuntimeException e) {
            // a notification that does not arrive must not hide the caller's own result
            LOGGER.error("SendMsg2Erp " + method + " failed", e);
        }
    }
}
