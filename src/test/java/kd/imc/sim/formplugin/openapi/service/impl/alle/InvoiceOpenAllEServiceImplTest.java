/*
 * These tests call InvoiceOpenAllEServiceImpl through Runner in api mode, holding the store and
 * the request in memory, both loaded from examples/alle-issue before each test. call() writes both
 * to new temp files, runs the service, then reloads the store and copies it back into data, so
 * later calls in the same test build on earlier writes. The cases cover a normal issue and
 * resubmission under an existing serial number. They also cover buyer tax number and phone limits,
 * amount and tax tolerances, discount rows, estate-sale entries and seller permission or sign-in,
 * each identified by the errorCode returned.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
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

class InvoiceOpenAllEServiceImplTest {
    private static final String SERVICE = InvoiceOpenAllEServiceImpl.class.getName();
    private static final String DIR = "examples/alle-issue/";
    /**
     * Serial number the example request is expected to carry; a successful issue returns it as
     * data and stores it as billno.
     */
    private static final String SERIAL = "ALLE-20261217-001";

    private JSONObject data;
    private JSONObject request;
    private JSONObject store;

    @BeforeEach
    void exampleDataAndRequest() throws Exception {
        data = JSON.parseObject(read(DIR + "data.json"));
        request = JSON.parseObject(read(DIR + "request.json"));
        // The data string is parsed into an object so tests can edit its fields; it is then
        // written out as a nested object, not a string.
        request.put("data", JSON.parseObject(request.getString("data")));
    }

    private static String read(String file) throws Exception {
        return new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8);
    }

    private JSONObject body() {
        return request.getJSONObject("data");
    }

    private JSONObject item(int i) {
        return body().getJSONArray("invoiceDetail").getJSONObject(i);
    }

    /** processer through the runner; returns the ApiResult as JSON and keeps the store written back */
    private JSONObject call() throws Exception {
        File dataFile = File.createTempFile("alle-data", ".json");
        File requestFile = File.createTempFile("alle-req", ".json");
        Files.write(dataFile.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        Files.write(requestFile.toPath(), request.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Runner.run(dataFile.getPath(), "api", SERVICE, requestFile.getPath()).trim();
        store = JSON.parseObject(read(dataFile.getPath()));
        // data becomes a copy of the store made by serializing and parsing it again, so later
        // edits to data do not alter store.
        data = JSON.parseObject(store.toJSONString());
        return JSON.parseObject(out);
    }

    private void assertFails(String code) throws Exception {
        JSONObject result = call();
        // Only errorCode is compared; success is checked the same way with code 0.
        assertEquals(code, result.getString("errorCode"), result.toJSONString());
    }

    private JSONArray invoices() {
        // Empty array when the run wrote no invoice table, so isEmpty checks work after refusals.
        return store.getJSONArray("sim_vatinvoice") == null ? new JSONArray() : store.getJSONArray("sim_vatinvoice");
    }

    private JSONArray messages() {
        // Assumes the store has a queue, so it is used only after a run that queued an invoice.
        return store.getJSONObject("$MessageQueue").getJSONArray("messages");
    }

    @Test
    void issuesWaitingInvoiceAndQueuesIt() throws Exception {
        JSONObject result = call();
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals(SERIAL, result.getString("data"));
        JSONObject invoice = invoices().getJSONObject(0);
        assertEquals("0", invoice.getString("issuestatus"));
        assertEquals("10xdp", invoice.getString("invoicetype"));
        assertEquals("91310000MA1K0TEST2", invoice.getString("buyertaxno"));
        assertEquals("张三", invoice.getString("drawer"));
        assertEquals(201L, invoice.getLongValue("orgid"));
        assertTrue(invoice.getString("batch").startsWith("ERP01"));
        assertEquals(0, new BigDecimal("6450").compareTo(invoice.getBigDecimal("invoiceamount")));
        assertEquals(0, new BigDecimal("807").compareTo(invoice.getBigDecimal("totaltax")));
        // The totals agree: 6450 + 807 = 7257.
        assertEquals(0, new BigDecimal("7257").compareTo(invoice.getBigDecimal("totalamount")));
        JSONArray items = invoice.getJSONArray("items");
        assertEquals("*计算机配套产品*笔记本电脑", items.getJSONObject(0).getString("goodsname"));
        assertEquals("1090511990000000000", items.getJSONObject(0).getString("goodscode"));
        assertEquals("2 1", items.getJSONObject(1).getString("rowtype") + " " + items.getJSONObject(2).getString("rowtype"));
        assertEquals(0, new BigDecimal("3390").compareTo(items.getJSONObject(0).getBigDecimal("taxunitprice")));
        JSONObject message = messages().getJSONObject(0).getJSONObject("body");
        assertEquals(invoice.getLongValue("id"), message.getLongValue("id"));
        assertEquals(SERIAL, message.getString("billno"));
    }

    private void existing(String status, String system) {
        // Replaces the whole invoice table with one row 9001 under SERIAL, with the given issue
        // status and system source.
        data.put("sim_vatinvoice", JSON.parseArray("[{id: 9001, billno: '" + SERIAL + "', issuestatus: '" + status + "', systemsource: '"
                + system + "', invoicetype: '10xdp', buyername: 'stored', salertaxno: '91330100MA2H0TEST1'}]"));
    }

    @Test
    void existingSerialNumberIsRefusedRebuiltOrResubmitted() throws Exception {
        // Status 1 gives 3002, status 0 from another system gives 1006, and status 3 gives 1003,
        // each refused before anything is written.
        existing("1", "ERP01");
        assertFails("3002");
        existing("0", "OTHER");
        assertFails("1006");
        existing("3", "ERP01");
        assertFails("1003");

        // Status 0 from the same system is rebuilt: the table still holds one invoice, but its id
        // is new.
        existing("0", "ERP01");
        assertTrue(call().getBooleanValue("success"));
        assertEquals(1, invoices().size());
        assertNotEquals(9001L, invoices().getJSONObject(0).getLongValue("id"));

        // Status 2 with a government order number resubmits the stored row, keeping buyername, and
        // the queue carried over from the previous success now holds 9001 as its second message.
        existing("2", "ERP01");
        data.getJSONArray("sim_vatinvoice").getJSONObject(0).put("govorderno", "GOV-1");
        assertTrue(call().getBooleanValue("success"));
        assertEquals("stored", invoices().getJSONObject(0).getString("buyername"));
        assertEquals(9001L, messages().getJSONObject(1).getJSONObject("body").getLongValue("id"));
    }

    @Test
    void buyerTaxNumberOver20CharactersIsRefused() throws Exception {
        // This value is 22 characters including the space, over the 20 allowed, so it fails with
        // 3007 and nothing is stored.
        body().put("buyerTaxpayerId", "91310000 MA1K0TEST2XYZ");
        assertFails("3007");
        assertTrue(invoices().isEmpty());
        body().remove("buyerTaxpayerId"); // a private person on an ordinary invoice has none
        // Without any buyer tax number the issue succeeds (code 0) and the stored buyertaxno is an
        // empty string.
        assertFails("0");
        assertEquals("", invoices().getJSONObject(0).getString("buyertaxno"));
    }

    @Test
    void itemAmountAndTaxTolerances() throws Exception {
        // 780.06 passes and 780.07 fails; later calls reuse the same serial number against a store
        // that now holds the first invoice.
        item(0).put("taxAmount", "780.06");
        assertTrue(call().getBooleanValue("success"));
        item(0).put("taxAmount", "780.07");
        assertFails("3024");
        // Each bad value is restored before the next is set, so every step breaks a single rule.
        item(0).put("taxAmount", "780");
        item(0).put("price", "3000.01");
        assertFails("3026");
        item(0).put("price", "3000");
        item(2).put("taxAmount", "-3.02");
        assertFails("3025");
    }

    @Test
    void discountRowRules() throws Exception {
        // lineProperty 0 on the row after the discounted one fails with 3023; it is set back to 2
        // before the discount amounts are tested.
        item(1).put("lineProperty", 0);
        assertFails("3023");
        item(1).put("lineProperty", 2);
        item(2).put("amount", "50");
        item(2).put("taxAmount", "3");
        assertFails("20019");
        item(2).put("amount", "-50");
        // -50 times 0.03 is -1.5, so the tax matches the rate and the 3009 refusal concerns the
        // rate itself.
        item(2).put("taxAmount", "-1.5");
        item(2).put("taxRate", "0.03");
        assertFails("3009");
    }

    @Test
    void estateSaleWritesItsEntries() throws Exception {
        // A one-entry division table gives the service the district name it checks the sale
        // address against.
        data.put("bdm_admindivision", JSON.parseArray("[{id: 701, name: '浙江省杭州市西湖区'}]"));
        body().put("specialType", "05");
        body().put("estateSaleInfo", JSON.parseObject("{simpleAddress: '浙江省杭州市', detailAddress: '文三路1号', crossCitySign: 'N',"
                + " areaUnit: '平方米', estateId: '浙(2026)杭州市不动产权第0000001号', approvedPrice: 1000000, actualTurnover: 1200000}"));
        assertTrue(call().getBooleanValue("success"));
        JSONObject invoice = invoices().getJSONObject(0);
        // Special type 05 is stored as E05, and the simple address is split into province and city
        // names.
        assertEquals("E05", invoice.getString("specialtype"));
        assertEquals("0", invoice.getString("cobuyerflag"));
        JSONObject sale = invoice.getJSONArray("estatesales").getJSONObject(0);
        assertEquals("浙江省 杭州市 文三路1号", sale.getString("saleprincename") + " " + sale.getString("salecityname") + " "
                + sale.getString("saledetailaddress"));

        // A new serial number is used so the second request is not treated as a resubmission; a
        // province outside the division table fails with 3019.
        body().put("serialNo", "ALLE-20261217-009");
        body().getJSONObject("estateSaleInfo").put("simpleAddress", "江苏省南京市");
        assertFails("3019");
    }

    @Test
    void sellerWithoutPermissionOrSignInIsRefused() throws Exception {
        data.getJSONArray("bdm_enterprise_baseinfo").getJSONObject(0).put("issueauth", false);
        JSONObject result = call();
        // Without issue permission the result is 9999, and the message names the seller tax
        // number.
        assertEquals("9999", result.getString("errorCode"));
        assertTrue(result.getString("message").contains("91330100MA2H0TEST1"));

        data.getJSONArray("bdm_enterprise_baseinfo").getJSONObject(0).put("issueauth", true);
        // The $SignIn section maps seller tax number to phone to a signed-in flag; false gives a
        // message about not being signed in, and no invoice is stored.
        data.getJSONObject("$SignIn").getJSONObject("91330100MA2H0TEST1").put("13800000001", false);
        assertTrue(call().getString("message").contains("未登录"));
        assertTrue(invoices().isEmpty());
    }

    @Test
    void buyerPhoneOnlyLengthIsChecked() throws Exception {
        body().put("buyerRecipientPhone", "0571-88888888");
        assertTrue(call().getBooleanValue("success"));
        assertEquals("0571-88888888", invoices().getJSONObject(0).getString("buyerphone"));
        // 41 characters gives 2010, while the hyphenated number above is accepted and stored as
        // sent.
        body().put("buyerRecipientPhone", String.join("", java.util.Collections.nCopies(41, "电")));
        assertFails("2010");
    }
}
