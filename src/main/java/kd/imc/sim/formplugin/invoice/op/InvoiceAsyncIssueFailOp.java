/*
 * Forces the selected async-issue records into the failure path. Each record goes through
 * LqAsyncIssueHandlerImpl.checkInvoiceIssue, and when it returns an invoice, handleFailed receives
 * that invoice together with a shared InvoiceNoService and one prepared failure response.
 */
package kd.imc.sim.formplugin.invoice.op;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.lqpt.model.response.LqptResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;

public class InvoiceAsyncIssueFailOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        // Adds orderno to the loaded fields so it is present on the records the handler receives.
        e.getFieldKeys().add("orderno");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        DynamicObject[] asyncInvoices = e.getDataEntities();
        InvoiceNoService invoiceNoService = new InvoiceNoService();
        LqAsyncIssueHandlerImpl lqAsyncIssueHandler = new LqAsyncIssueHandlerImpl();

        // One response carrying the FAIL code and a forced-failure description is built once and
        // reused for every record.
        LqptResponse lqptResponse = new LqptResponse();
        lqptResponse.setErrcode(ErrorType.FAIL.getCode());
        lqptResponse.setDescription(ResManager.loadKDString("强制失败", "InvoiceAsyncIssueFailOp_0", "imc-sim-webapi"));
        for (DynamicObject asyncInvoice : asyncInvoices) {
            DynamicObject invoice = lqAsyncIssueHandler.checkInvoiceIssue(asyncInvoice);
            // Records for which no invoice comes back are skipped.
            if (invoice != null) {
                lqAsyncIssueHandler.handleFailed(invoice, invoiceNoService, lqptResponse);
            }
        }
    }
}
