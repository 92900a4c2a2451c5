package kd.imc.bdm.common.helper;

import java.util.Collections;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Outside;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;

/**
 * Repairs an invoice in both clouds: its data is sent again to the tax-control cloud, which replaces its copy and
 * renders the files anew; the file state is then synced back into the invoice.
 */
public class DataRepairHelper {

    /** All layout files (PDF, OFD, snapshot). Error code "3333" when the tax-control cloud does not hold the invoice. */
    public static MsgResponse recreateInvoiceFile(DynamicObject invoice) {
        return repair(invoice, false);
    }

    /** The PDF of an invoice issued by a tax disk. */
    public static MsgResponse repairImcAndIsmcData(DynamicObject invoice) {
        return repair(invoice, true);
    }

    private static MsgResponse repair(DynamicObject invoice, boolean pdfOnly) {
        // callers may pass a partly loaded invoice
        DynamicObject full = BusinessDataServiceHelper.loadSingle(invoice.getPkValue(), "sim_vatinvoice");
        JSONObject request = new JSONObject();
        request.put("invoice", ImcPushInvoiceToIsmcService.componentInvoice(full));
        request.put("pdfonly", pdfOnly);
        JSONObject result = Outside.call(ImcPushInvoiceToIsmcService.ISMC_URL, "repair", request);
        if (!ImcPushInvoiceToIsmcService.ISMC_SUCCESS.equals(result.getString("errcode"))) {
            return new MsgResponse(result.getString("errcode"), result.getString("description"), null);
        }
        JSONObject order = new JSONObject();
        order.put("orderno", full.getString("orderno"));
        InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(Collections.singletonList(order),
                Collections.singletonMap(full.getString("orderno"), full));
        return new MsgResponse(ErrorType.SUCCESS.getCode(), result.getString("description"), null);
    }
}
