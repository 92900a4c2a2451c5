/*
 * Builds a JSON copy of an invoice, with header fields plus one object per item row, and sends it
 * to the service configured under ismc.url. On a 0000 error code it marks the invoice as uploaded
 * and saves it. The URL key and success code are shared with the sync service, which queries the
 * same cloud by order number.
 */
package kd.imc.sim.common.service;

import java.util.Date;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Outside;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.util.DateUtils;

/** Pushes an invoice to the tax-control cloud, which keeps it and renders its layout files. */
public class ImcPushInvoiceToIsmcService {

    public static final String ISMC_URL = "ismc.url";
    public static final String ISMC_SUCCESS = "0000";

    private static final String[] HEAD_FIELDS = {"orderno", "invoicecode", "invoiceno", "invoicetype", "issuetime",
            "salertaxno", "salername", "buyername", "invoiceamount", "totaltax"};
    private static final String[] ITEM_FIELDS = {"seq", "goodsname", "num", "amount", "tax"};

    /** createFile: the cloud renders the layout files on receipt. Marks the invoice as uploaded. */
    public static void componentInvoicePushToISMCRequest(DynamicObject invoice, boolean createFile) {
        JSONObject request = new JSONObject();
        request.put("invoice", componentInvoice(invoice));
        request.put("createfile", createFile);
        JSONObject result = Outside.call(ISMC_URL, "push", request);
        // Any other code throws with the cloud's description before the status is set, so a failed
        // push leaves the invoice unmarked and unsaved.
        if (!ISMC_SUCCESS.equals(result.getString("errcode"))) {
            throw new KDBizException(result.getString("description"));
        }
        invoice.set("uploadismcstatus", "1");
        SaveServiceHelper.update(new DynamicObject[]{invoice});
    }

    /** The invoice as the tax-control cloud takes it: header fields and item rows. */
    public static JSONObject componentInvoice(DynamicObject invoice) {
        JSONObject head = copy(invoice, HEAD_FIELDS);
        JSONArray items = new JSONArray();
        for (DynamicObject item : invoice.getDynamicObjectCollection("items")) {
            items.add(copy(item, ITEM_FIELDS));
        }
        head.put("items", items);
        return head;
    }

    private static JSONObject copy(DynamicObject source, String[] fields) {
        JSONObject json = new JSONObject(true);
        for (String field : fields) {
            // Dates are sent as yyyy-MM-dd HH:mm:ss text; other values go as loaded, in field
            // order, because the JSON object is ordered.
            Object value = source.get(field);
            json.put(field, value instanceof Date ? DateUtils.format((Date) value, "yyyy-MM-dd HH:mm:ss") : value);
        }
        return json;
    }
}
