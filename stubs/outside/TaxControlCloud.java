// Stands in for the tax-control cloud: keeps the invoices pushed to it and renders their layout files
// (blank placeholder files); answers a query or repair of an invoice it does not hold with "3333".
package outside;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;
import kd.bos.host.Settings;

public class TaxControlCloud implements Outside.Server {

    @Override
    public JSONObject handle(String api, JSONObject request, JSONObject state) {
        JSONObject invoices = state.getJSONObject("invoices");
        if (invoices == null) {
            invoices = new JSONObject(true);
            state.put("invoices", invoices);
        }
        JSONObject invoice = request.getJSONObject("invoice");
        String orderNo = invoice != null ? invoice.getString("orderno") : request.getString("orderno");
        JSONObject held = invoices.getJSONObject(orderNo);
        switch (api) {
            case "push":
                held = new JSONObject(true);
                held.put("invoice", invoice);
                invoices.put(orderNo, held);
                if (request.getBooleanValue("createfile")) {
                    render(orderNo, held, false);
                }
                return answer("0000", "", held);
            case "repair":
                if (held == null) {
                    return answer("3333", "invoice " + orderNo + " not held", null);
                }
                held.put("invoice", invoice);
                render(orderNo, held, request.getBooleanValue("pdfonly"));
                return answer("0000", "", held);
            case "query":
                return held == null ? answer("3333", "invoice " + orderNo + " not held", null) : answer("0000", "", held);
            default:
                return answer("4004", "unknown api " + api, null);
        }
    }

    private static void render(String orderNo, JSONObject held, boolean pdfOnly) {
        held.put("fileurl", placeholder(orderNo + ".pdf"));
        if (!pdfOnly) {
            held.put("ofdurl", placeholder(orderNo + ".ofd"));
            held.put("ofdstatus", "1");
            held.put("snapshoturl", placeholder(orderNo + ".png"));
        }
        held.put("renders", held.getIntValue("renders") + 1);
    }

    private static String placeholder(String name) {
        File file = new File(Settings.get("taxcontrolcloud.dir", "target/taxcontrolcloud"), name);
        try {
            Files.createDirectories(file.getParentFile().toPath());
            Files.write(file.toPath(), new byte[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return file.getAbsoluteFile().toURI().toString();
    }

    private static JSONObject answer(String code, String description, JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("errcode", code);
        answer.put("description", description);
        answer.put("data", data);
        return answer;
    }
}
