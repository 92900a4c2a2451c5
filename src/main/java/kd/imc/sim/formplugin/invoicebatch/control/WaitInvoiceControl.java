/*
 * Screens invoices chosen for reissue: any invoice that already holds an invoice number stops the
 * whole batch, and failed all-electronic invoices that carry a platform order number are returned
 * with their id, billno and govorderno.
 */
package kd.imc.sim.formplugin.invoicebatch.control;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 待开发票的重开控制
 */
public class WaitInvoiceControl {

    /**
     * 开具失败的数电发票中须按原单重新提交的：平台已受理过（有平台订单号 govorderno）的，
     * 须以同一订单重开；平台未受理的不返回，可按新数据重建。已赋号的发票不能重开。
     */
    public JSONArray checkAllEInvoiceIssue(DynamicObject[] invoices) {
        JSONArray reissue = new JSONArray();
        for (DynamicObject invoice : invoices) {
            // The exception is thrown mid-loop, so nothing is returned even when earlier invoices
            // already qualified.
            if (StringUtils.isNotBlank(invoice.getString("invoiceno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("发票[%1$s]已赋号[%2$s]，请先同步开票结果", "WaitInvoiceControl_0",
                        "imc-sim-formplugin"), invoice.getString("billno"), invoice.getString("invoiceno")));
            }
            // All three conditions must hold, so a failed invoice of another type, or one with a
            // blank govorderno, is not collected.
            if (IssueStatusEnum.failed.getCode().equals(invoice.getString("issuestatus"))
                    && InvoiceUtils.isAllEInvoice(invoice.getString("invoicetype"))
                    && StringUtils.isNotBlank(invoice.getString("govorderno"))) {
                // The true argument makes fastjson keep insertion order, so each entry serialises
                // as id, billno, govorderno.
                JSONObject one = new JSONObject(true);
                one.put("id", invoice.getPkValue());
                one.put("billno", invoice.getString("billno"));
                one.put("govorderno", invoice.getString("govorderno"));
                reissue.add(one);
            }
        }
        return reissue;
    }
}
