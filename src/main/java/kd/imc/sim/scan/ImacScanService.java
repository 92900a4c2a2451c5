/*
 * Builds a request listing each bill's id, number, seller tax number and total, adds the caller's
 * version, and sends it to the scan-link service through Outside.call. The reply is then wrapped
 * as a success or a failure.
 */
package kd.imc.sim.scan;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Outside;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.vo.openapi.RequestVo;

// Client of the scan-link (mini-program) service: a link the buyer scans to fill in the title and get the invoice.
public class ImacScanService {
    public static MsgResponse getWeChatScanUrl(DynamicObject[] bills, RequestVo requestVo) {
        JSONArray list = new JSONArray();
        for (DynamicObject bill : bills) {
            // The ordered object keeps the fields in insertion order in the outgoing request.
            JSONObject b = new JSONObject(true);
            b.put("id", bill.getPkValue());
            b.put("billno", bill.getString("billno"));
            b.put("salertaxno", bill.getString("salertaxno"));
            b.put("totalamount", bill.getBigDecimal("totalamount"));
            list.add(b);
        }
        JSONObject request = new JSONObject(true);
        request.put("bills", list);
        request.put("version", requestVo.getVersion());
        JSONObject answer = Outside.call("scanlink.url", "link", request);
        // Whether url_link is present decides the outcome. Without it, the service's msg becomes
        // the failure message; with it, the whole answer as JSON text becomes the success data.
        if (answer.getString("url_link") == null) {
            return new MsgResponse(ErrorType.FAIL.getCode(), answer.getString("msg"), null);
        }
        return new MsgResponse(ErrorType.SUCCESS.getCode(), null, answer.toJSONString());
    }
}
