/*
 * Sends one message per invoice to the sim_issue_invoice topic through the service configured
 * under mq.url. Each body carries the primary key plus order number, bill number and seller tax
 * number, in that insertion order, since the JSON objects are ordered.
 */
package kd.imc.sim.common.helper.issueinvoice;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Outside;

/**
 * 待开发票推入开票队列；消费方按 id 重新加载整张发票后开具
 */
public class IssueInvoiceMqHelper {

    public static final String TOPIC = "sim_issue_invoice";

    public static void submitInvoice2MQ(DynamicObject[] invoices) {
        for (DynamicObject invoice : invoices) {
            JSONObject body = new JSONObject(true);
            body.put("id", invoice.getPkValue());
            body.put("orderno", invoice.getString("orderno"));
            body.put("billno", invoice.getString("billno"));
            body.put("salertaxno", invoice.getString("salertaxno"));
            JSONObject request = new JSONObject(true);
            request.put("topic", TOPIC);
            request.put("body", body);
            Outside.call("mq.url", "send", request);
        }
    }
}
