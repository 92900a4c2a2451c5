/*
 * Refreshes invoices from the tax-control cloud one order at a time. For each order it finds the
 * sim_vatinvoice and queries the cloud by order number. It copies back whichever of file URL,
 * snapshot URL and OFD status the answer holds, and marks the invoice uploaded. All refreshed
 * invoices are saved in one update at the end. A refused query is logged and skipped rather than
 * thrown, so one such order does not stop the others.
 */
package kd.imc.sim.common.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Outside;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** Pulls the state the tax-control cloud holds for invoices (layout file URLs, OFD status) into sim_vatinvoice. */
public class InvoiceIsmcSyncToImcService {

    private static final Log LOGGER = LogFactory.getLog(InvoiceIsmcSyncToImcService.class);
    private static final String[] SYNC_FIELDS = {"fileurl", "snapshoturl", "ofdstatus"};

    /** orders: {orderno}; loaded: the invoices by order number when the caller has them, else null (loaded here). */
    public static void executeSyncIsmcInvoice(List<JSONObject> orders, Map<String, DynamicObject> loaded) {
        List<String> orderNos = new ArrayList<>();
        orders.forEach(order -> orderNos.add(order.getString("orderno")));
        // A caller-supplied map is used as is, and its objects are modified in place; it must be
        // keyed by order number.
        Map<String, DynamicObject> invoices = loaded;
        if (invoices == null) {
            invoices = new HashMap<>();
            for (DynamicObject invoice : BusinessDataServiceHelper.load("sim_vatinvoice",
                    "orderno,uploadismcstatus," + String.join(",", SYNC_FIELDS),
                    new QFilter("orderno", "in", orderNos.toArray()).toArray())) {
                // If two invoices share an order number, the one loaded later replaces the earlier
                // in the map.
                invoices.put(invoice.getString("orderno"), invoice);
            }
        }
        List<DynamicObject> synced = new ArrayList<>();
        for (String orderNo : orderNos) {
            DynamicObject invoice = invoices.get(orderNo);
            if (invoice == null) {
                continue;
            }
            JSONObject request = new JSONObject();
            request.put("orderno", orderNo);
            JSONObject result = Outside.call(ImcPushInvoiceToIsmcService.ISMC_URL, "query", request);
            if (!ImcPushInvoiceToIsmcService.ISMC_SUCCESS.equals(result.getString("errcode"))) {
                LOGGER.info(String.format("syncIsmcInvoiceSkipped,orderNo:%s,%s", orderNo, result.getString("description")));
                continue;
            }
            JSONObject held = result.getJSONObject("data");
            for (String field : SYNC_FIELDS) {
                // Fields absent from the answer keep their stored values.
                if (held.containsKey(field)) {
                    invoice.set(field, held.getString(field));
                }
            }
            invoice.set("uploadismcstatus", "1");
            synced.add(invoice);
        }
        // Nothing is saved when no order synced.
        if (!synced.isEmpty()) {
            SaveServiceHelper.update(synced.toArray(new DynamicObject[0]));
        }
    }
}
