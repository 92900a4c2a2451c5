package kd.imc.sim.async;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;

/**
 * Ends an invoice issued asynchronously through the tax authority platform: issued or failed.
 * The invoice (sim_vatinvoice) and its async-issue records (sim_async_issue_invoice, which hold the number
 * taken for the issue) share the orderno; whether a record is still open is read from its invoice.
 */
public class LqAsyncIssueHandlerImpl {

    private static final String INVOICE = "sim_vatinvoice";

    private static final String ASYNC_INVOICE = "sim_async_issue_invoice";

    /** The invoice of the async record that is neither issued nor failed yet, else null. */
    public DynamicObject checkInvoiceIssue(DynamicObject asyncInvoice) {
        String orderNo = asyncInvoice.getString("orderno");
        if (StringUtils.isBlank(orderNo)) {
            return null;
        }
        QFilter filter = new QFilter("orderno", QCP.equals, orderNo).and("issuestatus", "not in",
                new String[]{IssueStatusEnum.ok.getCode(), IssueStatusEnum.failed.getCode()});
        return BusinessDataServiceHelper.loadSingle(INVOICE, "orderno,issuestatus,salertaxno", filter.toArray());
    }

    /** The issue failed: failed status and reason on the invoice; the numbers its async records took go back to the pool. */
    public void handleFailed(DynamicObject invoice, InvoiceNoService invoiceNoService, LqptResponse response) {
        DynamicObject fullInvoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), INVOICE);
        fullInvoice.set("issuestatus", IssueStatusEnum.failed.getCode());
        fullInvoice.set("result", response.getDescription());
        for (DynamicObject asyncInvoice : loadAsyncInvoices(fullInvoice.getString("orderno"))) {
            invoiceNoService.invoiceFailed(fullInvoice.getString("salertaxno"), asyncInvoice.getString("invoiceno"));
        }
        SaveServiceHelper.save(new DynamicObject[]{fullInvoice});
    }

    /** The platform issued the invoice: number and issue time from the async record, issued status. */
    public void handleLqptInvoiceSuccess(DynamicObject invoice, DynamicObject asyncInvoice) {
        DynamicObject fullInvoice = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), INVOICE);
        fullInvoice.set("invoiceno", asyncInvoice.getString("invoiceno"));
        fullInvoice.set("issuetime", asyncInvoice.getDate("issuetime"));
        fullInvoice.set("issuestatus", IssueStatusEnum.ok.getCode());
        fullInvoice.set("result", "");
        SaveServiceHelper.save(new DynamicObject[]{fullInvoice});
    }

    private static DynamicObject[] loadAsyncInvoices(String orderNo) {
        if (StringUtils.isBlank(orderNo)) {
            return new DynamicObject[0];
        }
        return BusinessDataServiceHelper.load(ASYNC_INVOICE, "orderno,invoiceno",
                new QFilter("orderno", QCP.equals, orderNo).toArray());
    }
}
