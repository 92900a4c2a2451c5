package kd.imc.sim.billcenter.sys;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Outside;

// Starts the customer's approval workflow for bills that must be approved before issuing (setting approval.url).
// The class named by the config APPROVAL_WORK_FLOW_CLASS is this one or a customer subclass.
public class ExternalApprovalService {
    public void dealOpenApprovalWorkFlowMethod(JSONObject params, DynamicObject[] bills) {
        JSONArray list = new JSONArray();
        for (DynamicObject bill : bills) {
            JSONObject b = new JSONObject(true);
            b.put("id", bill.getPkValue());
            b.put("billno", bill.getString("billno"));
            b.put("buyername", bill.getString("buyername"));
            b.put("totalamount", bill.getBigDecimal("totalamount"));
            list.add(b);
        }
        JSONObject request = new JSONObject(true);
        request.putAll(params);
        request.put("bills", list);
        JSONObject answer = Outside.call("approval.url", "start", request);
        if (answer.getString("processId") == null) {
            throw new KDBizException(answer.getString("msg"));
        }
    }
}
