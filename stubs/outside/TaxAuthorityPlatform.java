// Stands in for the tax authority platform: keeps the red confirms it holds in its state ("redconfirms":
// number hzfpxxqrdbh, uuid, seller xsfnsrsbh/xsfmc, buyer gmfnsrsbh, status hzqrxxztDm, red invoice
// number hzfphm and date hzkprq, entry date lrrq) and answers queries from them. It also holds the issued invoices
// ("invoices", by number fphm: fpdm, kprq, fppzDm, xsfnsrsbh, gmfnsrsbh, hjje, hjse, mxList…), takes red confirms
// submitted against them and hands one back when asked to download it.
package outside;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;

public class TaxAuthorityPlatform implements Outside.Server {

    @Override
    public JSONObject handle(String api, JSONObject request, JSONObject state) {
        JSONArray redConfirms = state.getJSONArray("redconfirms");
        if (redConfirms == null) {
            redConfirms = new JSONArray();
            state.put("redconfirms", redConfirms);
        }
        switch (api) {
            case "redConfirmHeadDownload":
                return headDownload(request, redConfirms);
            case "redConfirmApply":
                return apply(request, state, redConfirms);
            case "redConfirmDetail":
                return detail(request, redConfirms);
            case "downloadInvoice":
                return downloadInvoice(request, state);
            default:
                return answer("4004", "unknown api " + api, null);
        }
    }

    // Heads of the confirms the caller (nsrsbh, as seller for yhjslx "0", as buyer for "1") may see,
    // narrowed by the given filters and paged; entry dates lrrqq..lrrqz compared by day, both ends included.
    private static JSONObject headDownload(JSONObject request, JSONArray redConfirms) {
        String taxNo = request.getString("nsrsbh");
        if (isBlank(taxNo)) {
            return answer("1001", "nsrsbh is required", null);
        }
        String roleField = "1".equals(request.getString("yhjslx")) ? "gmfnsrsbh" : "xsfnsrsbh";
        List<Object> found = new ArrayList<>();
        for (Object o : redConfirms) {
            JSONObject confirm = (JSONObject) o;
            String entryDay = day(confirm.getString("lrrq"));
            if (taxNo.equals(confirm.getString(roleField))
                    && matches(request, confirm, "xsfnsrsbh") && matches(request, confirm, "xsfmc")
                    && matches(request, confirm, "gmfnsrsbh") && matches(request, confirm, "hzfpxxqrdbh")
                    && (isBlank(request.getString("lrrqq")) || entryDay.compareTo(day(request.getString("lrrqq"))) >= 0)
                    && (isBlank(request.getString("lrrqz")) || entryDay.compareTo(day(request.getString("lrrqz"))) <= 0)) {
                found.add(confirm);
            }
        }
        // without paging: page 1 holding every row found
        int pageNumber = Math.max(1, request.getIntValue("pageNumber"));
        int pageSize = request.getIntValue("pageSize") > 0 ? request.getIntValue("pageSize") : Math.max(1, found.size());
        int from = Math.min((pageNumber - 1) * pageSize, found.size());
        JSONObject data = new JSONObject(true);
        data.put("total", found.size());
        data.put("list", new JSONArray(found.subList(from, Math.min(from + pageSize, found.size()))));
        return answer("0000", "", data);
    }

    // Takes a red confirm against a blue invoice held in "invoices" (by number): the caller must be its seller or
    // buyer and the red amount must fit in what the confirms that are not void leave of it.
    private static JSONObject apply(JSONObject request, JSONObject state, JSONArray redConfirms) {
        String taxNo = request.getString("nsrsbh");
        JSONObject blue = invoices(state).getJSONObject(request.getString("lzfphm"));
        if (blue == null) {
            return answer("4001", "蓝字发票" + request.getString("lzfphm") + "不存在", null);
        }
        boolean seller = taxNo != null && taxNo.equals(blue.getString("xsfnsrsbh"));
        if (!seller && (taxNo == null || !taxNo.equals(blue.getString("gmfnsrsbh")))) {
            return answer("4002", "录入方不是蓝字发票的销售方或购买方", null);
        }
        BigDecimal remain = blue.getBigDecimal("hjje");
        for (Object o : redConfirms) {
            JSONObject c = (JSONObject) o;
            if (blue.getString("fphm").equals(c.getString("lzfphm")) && c.getString("hzqrxxztDm").compareTo("05") < 0) {
                remain = remain.add(c.getBigDecimal("hzcxje"));
            }
        }
        BigDecimal red = request.getBigDecimal("hzcxje");
        if (red == null || red.signum() >= 0 || red.abs().compareTo(remain) > 0) {
            return answer("4003", "红冲金额超过蓝字发票剩余可红冲金额" + remain.toPlainString(), null);
        }
        int seq = state.getIntValue("seq") + 1;
        state.put("seq", seq);
        Date now = new Date();
        JSONObject confirm = new JSONObject(true);
        confirm.putAll(request);
        confirm.remove("nsrsbh");
        confirm.put("uuid", String.format("%08x%024x", seq, now.getTime()));
        confirm.put("hzfpxxqrdbh", new SimpleDateFormat("yyyyMMdd").format(now) + String.format("%012d", seq));
        confirm.put("lrfsf", seller ? "0" : "1");
        // the seller's own confirm needs no confirmation; the buyer's waits for the seller
        confirm.put("hzqrxxztDm", seller ? "01" : "03");
        confirm.put("ykjhzfpbz", "N");
        confirm.put("hzfphm", "");
        confirm.put("hzkprq", "");
        confirm.put("lrrq", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(now));
        for (String key : new String[]{"fpdm", "kprq", "fppzDm", "hjje", "hjse"}) {
            confirm.put("lz" + key, blue.get(key));
        }
        confirm.put("sfzzfpbz", blue.get("sfzzfpbz"));
        confirm.put("lzfpTdyslxDm", blue.get("tdyslxDm"));
        redConfirms.add(confirm);
        JSONObject data = new JSONObject(true);
        for (String key : new String[]{"uuid", "hzfpxxqrdbh", "hzqrxxztDm", "lrrq"}) {
            data.put(key, confirm.get(key));
        }
        return answer("0000", "", data);
    }

    private static JSONObject detail(JSONObject request, JSONArray redConfirms) {
        for (Object o : redConfirms) {
            JSONObject c = (JSONObject) o;
            if (c.getString("uuid").equals(request.getString("uuid")) && party(c, request.getString("nsrsbh"))
                    && (isBlank(request.getString("hzqrdbh")) || request.getString("hzqrdbh").equals(c.getString("hzfpxxqrdbh")))) {
                return answer("0000", "", c);
            }
        }
        return answer("3333", "红字确认单不存在", null);
    }

    private static JSONObject downloadInvoice(JSONObject request, JSONObject state) {
        JSONObject invoice = invoices(state).getJSONObject(request.getString("fphm"));
        String code = request.getString("fpdm");
        if (invoice == null || !party(invoice, request.getString("nsrsbh")) || !(isBlank(code) || code.equals(invoice.getString("fpdm")))) {
            return answer("3333", "发票不存在", null);
        }
        return answer("0000", "", invoice);
    }

    private static JSONObject invoices(JSONObject state) {
        JSONObject invoices = state.getJSONObject("invoices");
        if (invoices == null) {
            invoices = new JSONObject(true);
            state.put("invoices", invoices);
        }
        return invoices;
    }

    private static boolean party(JSONObject doc, String taxNo) {
        return taxNo != null && (taxNo.equals(doc.getString("xsfnsrsbh")) || taxNo.equals(doc.getString("gmfnsrsbh")));
    }

    private static boolean matches(JSONObject request, JSONObject confirm, String field) {
        String wanted = request.getString(field);
        return isBlank(wanted) || wanted.equals(confirm.getString(field));
    }

    private static String day(String dateText) {
        return dateText == null || dateText.length() < 10 ? "" : dateText.substring(0, 10);
    }

    private static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static JSONObject answer(String code, String msg, JSONObject data) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("msg", msg);
        answer.put("data", data);
        return answer;
    }
}
