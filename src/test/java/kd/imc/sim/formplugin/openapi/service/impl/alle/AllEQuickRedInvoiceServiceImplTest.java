/*
 * These tests call AllEQuickRedInvoiceServiceImpl through Runner in api mode against a temporary
 * copy of examples/quick-red/data.json. Each call writes a request file, either one of the route
 * examples or one built by request(), runs the service, and reloads the store so find and queued
 * see what was written. That store holds the invoice and red-confirm entities together with the
 * $MessageQueue and $TaxAuthorityPlatform sections the service reads and writes. Successful tests
 * follow routes A to E, and the rest check the error codes and exception texts returned when a red
 * reversal does not fit its blue invoice.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class AllEQuickRedInvoiceServiceImplTest {
    private static final String SERVICE = AllEQuickRedInvoiceServiceImpl.class.getName();
    private static final String DIR = "examples/quick-red/";
    private static final String SELLER = "91310000MA1FL8XQ30";

    private File dataFile;
    private JSONObject store;

    @BeforeEach
    void copyExampleData() throws Exception {
        // A new temp file per test, overwritten with the example data, so each test starts from
        // the same store.
        dataFile = File.createTempFile("qr-data", ".json");
        Files.write(dataFile.toPath(), Files.readAllBytes(Paths.get(DIR + "data.json")));
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    // runs processer with an example request (file name) or with request data; keeps the store as written back
    private String run(String requestFile) throws Exception {
        // trim drops the trailing newline so the output can be parsed as JSON or matched with
        // startsWith.
        String out = Runner.run(dataFile.getPath(), "api", SERVICE, requestFile).trim();
        // The store is reloaded after every run, so in tests that call twice, find and queued see
        // only the latest state.
        store = JSON.parseObject(read(dataFile.getPath()));
        return out;
    }

    private JSONObject call(String example) throws Exception {
        return JSON.parseObject(run(DIR + example));
    }

    private String call(JSONObject data) throws Exception {
        File requestFile = File.createTempFile("qr-req", ".json");
        JSONObject request = new JSONObject();
        request.put("businessSystemCode", "ERP");
        // data is embedded as a JSON string, not an object, matching the example files whose data
        // field is read back with getString.
        request.put("data", data.toJSONString());
        Files.write(requestFile.toPath(), request.toJSONString().getBytes(StandardCharsets.UTF_8));
        return run(requestFile.getPath());
    }

    private static JSONObject request(String serialNo, String invoiceNo, String redReason, String total, String... lines) {
        // fastjson accepts the single-quoted, unquoted-key text here; buyer tax id and invoice
        // type 02 are fixed for every built request.
        JSONObject data = JSON.parseObject("{sellerTaxpayerId:'" + SELLER + "',buyerTaxpayerId:'91110000MA01ABCD5X',invoiceType:'02'}");
        data.put("serialNo", serialNo);
        data.put("invoiceNo", invoiceNo);
        data.put("redReason", redReason);
        // Full-red requests pass a null total and no lines, which leaves totalAmount null and
        // invoiceDetail an empty array.
        data.put("totalAmount", total);
        JSONArray detail = new JSONArray();
        for (String line : lines) {
            detail.add(JSON.parseObject(line));
        }
        data.put("invoiceDetail", detail);
        return data;
    }

    private JSONObject find(String entity, String field, Object value) {
        for (Object o : store.getJSONArray(entity)) {
            JSONObject row = (JSONObject) o;
            // Comparing through String.valueOf lets a numeric id such as 101 match however the
            // field is stored; the first matching row wins, and null means none.
            if (String.valueOf(value).equals(row.getString(field))) {
                return row;
            }
        }
        return null;
    }

    private JSONArray queued() {
        JSONObject mq = store.getJSONObject("$MessageQueue");
        // An empty array stands in when the store has no queue section, so tests can assert that
        // nothing was queued.
        return mq == null ? new JSONArray() : mq.getJSONArray("messages");
    }

    private static void assertAmount(String expected, JSONObject row, String field) {
        // compareTo ignores scale, so an expected "-339" matches a stored -339.00; the message
        // shows the whole row on failure.
        assertEquals(0, new BigDecimal(expected).compareTo(row.getBigDecimal(field)), field + " of " + row);
    }

    private static void assertFail(String code, String out) {
        JSONObject result = JSON.parseObject(out);
        assertFalse(result.getBooleanValue("success"), out);
        assertEquals(code, result.getString("errorCode"), out);
    }

    @Test
    void routeAResubmitsTheUnissuedRedInvoiceOfTheSerialNumber() throws Exception {
        JSONObject result = call("route-a-resubmit.json");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Resubmission queues invoice 301 itself, and the invoice table still holds five rows.
        assertEquals(301L, queued().getJSONObject(0).getJSONObject("body").getLongValue("id"));
        assertEquals(5, store.getJSONArray("sim_vatinvoice").size());
    }

    @Test
    void routeBPartRedChargesTheMatchingBlueItemsAndQueuesTheRedInvoice() throws Exception {
        JSONObject result = call("route-b-part-red.json");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject confirm = find("sim_red_confirm_bill", "billno", "QR-B-001");
        // Part red leaves the confirm in status 01 with a total of -339 and two items; the blue
        // invoice 101 drops to 1400 remaining, with item remainders of 100 and 300.
        assertEquals("01", confirm.getString("confirmstatus"));
        assertAmount("-339", confirm, "totalamount");
        JSONArray items = confirm.getJSONArray("items");
        assertEquals(2, items.size());
        assertEquals(1, items.getJSONObject(0).getIntValue("originseq"));
        assertAmount("-20", items.getJSONObject(1), "num");
        JSONObject blue = find("sim_vatinvoice", "id", 101);
        assertAmount("1400", blue, "remainredamount");
        assertAmount("100", blue.getJSONArray("items").getJSONObject(0), "itemremainredamount");
        assertAmount("300", blue.getJSONArray("items").getJSONObject(1), "itemremainredamount");
        JSONObject red = find("sim_vatinvoice", "billno", "QR-B-001");
        // The red invoice is linked to its confirm by carrying the confirm number as infocode, and
        // it is the invoice that gets queued.
        assertEquals(confirm.getString("number"), red.getString("infocode"));
        assertEquals(red.getLongValue("id"), queued().getJSONObject(0).getJSONObject("body").getLongValue("id"));
    }

    @Test
    void aBuyerWithoutTaxNumberOrPhoneIsStillReversed() throws Exception {
        // The request's data field is a JSON string, so it is parsed a second time before being
        // edited and resent through call(JSONObject).
        JSONObject data = JSON.parseObject(JSON.parseObject(read(DIR + "route-b-part-red.json")).getString("data"));
        data.remove("buyerTaxpayerId");
        data.put("buyerAddress", "北京市海淀区");
        String out = call(data);
        assertTrue(JSON.parseObject(out).getBooleanValue("success"), out);
        assertEquals("北京市海淀区", find("sim_red_confirm_bill", "billno", "QR-B-001").getString("buyeraddr"));
    }

    @Test
    void routeCTakesTheConfirmFromThePlatformByNumber() throws Exception {
        JSONObject result = call("route-c-lq-number.json");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject confirm = find("sim_red_confirm_bill", "number", "32000026120100000007");
        // A confirm fetched from the platform is stored with source 4 and status 04.
        assertEquals("4", confirm.getString("source"));
        assertEquals("04", confirm.getString("confirmstatus"));
        assertAmount("-226", confirm, "totalamount");
        assertAmount("-100", confirm.getJSONArray("items").getJSONObject(0), "num");
        JSONObject red = find("sim_vatinvoice", "billno", "QR-C-001");
        assertEquals("32000026120100000007", red.getString("infocode"));
        assertEquals(1, queued().size());
    }

    @Test
    void routeDIssuesFromTheLocalConfirm() throws Exception {
        JSONObject result = call("route-d-local-confirm.json");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // The local confirm 201 is reused and takes the request serial number as its billno.
        assertEquals("QR-D-001", find("sim_red_confirm_bill", "id", 201).getString("billno"));
        JSONObject red = find("sim_vatinvoice", "billno", "QR-D-001");
        assertEquals("31000026120500000003", red.getString("infocode"));
        assertAmount("-1000", red, "invoiceamount");
        assertEquals(1, queued().size());
    }

    @Test
    void routeEFullRedReversesTheWholeBlueInvoice() throws Exception {
        JSONObject result = call("route-e-full-red.json");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONObject confirm = find("sim_red_confirm_bill", "billno", "QR-E-001");
        assertEquals(2, confirm.getJSONArray("items").size());
        assertAmount("-1286", confirm, "totalamount");
        JSONObject blue = find("sim_vatinvoice", "id", 102);
        // Full red leaves nothing to reverse on blue invoice 102 and sets its invoicestatus to 3.
        assertAmount("0", blue, "remainredamount");
        assertEquals("3", blue.getString("invoicestatus"));
        assertAmount("-1200", find("sim_vatinvoice", "billno", "QR-E-001"), "invoiceamount");
        assertEquals(1, queued().size());
    }

    @Test
    void routeEDownloadsABlueInvoiceOnlyThePlatformHolds() throws Exception {
        JSONObject result = call("route-e-download.json");
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // This blue invoice is found by number after the call, stored with the two items from the
        // platform's copy.
        JSONObject blue = find("sim_vatinvoice", "invoiceno", "26312000000000000105");
        assertEquals(2, blue.getJSONArray("items").size());
        assertEquals("3", blue.getString("invoicestatus"));
        assertAmount("-1286", find("sim_red_confirm_bill", "billno", "QR-E-002"), "totalamount");
    }

    @Test
    void partRedAmountsMustFitTheBlueInvoice() throws Exception {
        // Line amount -100 equals price 2 times quantity -50, so the line is consistent and only
        // the totals -2000 and -300 cause the 20019 and 20031 failures.
        String pen = "{goodsName:'签字笔',revenueCode:'1060201070000000000',taxRate:'0.13',amount:-100,price:'2',quantity:'-50'}";
        assertFail("20019", call(request("QR-R-1", "26312000000000000101", "02", "-2000", pen)));
        assertFail("20031", call(request("QR-R-2", "26312000000000000101", "02", "-300", pen)));
        // Neither refused request leaves a confirm in the store.
        assertNull(find("sim_red_confirm_bill", "billno", "QR-R-1"));
        assertNull(find("sim_red_confirm_bill", "billno", "QR-R-2"));
    }

    @Test
    void aFullyReversedBlueInvoiceTakesNoMoreRed() throws Exception {
        // First reverses 102 fully through the example, then tries part red (20025) and full red,
        // which returns exception text instead of an ApiResult.
        call("route-e-full-red.json");
        String pen = "{goodsName:'签字笔',revenueCode:'1060201070000000000',taxRate:'0.13',amount:-100,price:'2',quantity:'-50'}";
        assertFail("20025", call(request("QR-R-3", "26312000000000000102", "02", "-100", pen)));
        String out = call(request("QR-R-4", "26312000000000000102", "01", null));
        assertTrue(out.startsWith("exception:") && out.contains("原蓝票已全额红冲"), out);
    }

    @Test
    void aPartlyReversedBlueInvoiceIsRefusedForFullRed() throws Exception {
        call("route-b-part-red.json");
        // After the part red of 101 its remaining amount is 1400, and the refusal for full red
        // reports it with two decimals.
        String out = call(request("QR-R-5", "26312000000000000101", "01", null));
        assertTrue(out.startsWith("exception:") && out.contains("1400.00"), out);
    }

    @Test
    void theSellerMustBeTheBlueInvoicesSeller() throws Exception {
        // A full red request for blue invoice 26322000000000000103 under SELLER is refused with
        // 20028.
        assertFail("20028", call(request("QR-R-6", "26322000000000000103", "01", null)));
    }

    @Test
    void aConfirmThePlatformRefusesIsDeleted() throws Exception {
        // The data file is edited before the call so the platform's invoice map no longer holds
        // 102.
        JSONObject data = JSON.parseObject(read(dataFile.getPath()));
        data.getJSONObject("$TaxAuthorityPlatform").getJSONObject("invoices").remove("26312000000000000102");
        Files.write(dataFile.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = call(request("QR-R-7", "26312000000000000102", "01", null));
        assertFail("9999", out);
        assertTrue(out.contains("不存在"), out);
        // When the refusal arrives, the confirm is removed again, the blue remaining amount stays
        // 1200 and nothing is queued.
        assertNull(find("sim_red_confirm_bill", "billno", "QR-R-7"));
        assertAmount("1200", find("sim_vatinvoice", "id", 102), "remainredamount");
        assertTrue(queued().isEmpty());
    }
}
