/*
 * Runs QRGetBillServiceImpl through Runner and checks either the bill it returns or its error code
 * and message. Input comes either from the example request files or from scan JSON wrapped into a
 * request. Before each test the example data is copied to a temp file, and runs write back to that
 * file. run reloads the file into `store` after each call, so tests can inspect stored records and
 * the messages sent to the ERP. All calls within one test share that file.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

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

class QRGetBillServiceImplTest {
    private static final String SERVICE = QRGetBillServiceImpl.class.getName();
    private static final String DIR = "examples/qr/";
    /**
     * Message for a gift receipt that can no longer be used, shared by two checks.
     */
    private static final String EXPIRED = "该小票码已失效，请咨询商家";

    private File dataFile;
    private JSONObject store;

    @BeforeEach
    void copyExampleData() throws Exception {
        dataFile = File.createTempFile("qr-data", ".json");
        // A fresh copy for each test, so one test's writes never reach another.
        Files.write(dataFile.toPath(), Files.readAllBytes(Paths.get(DIR + "data.json")));
    }

    // processer on an example request file, or on scan data written to a request file; keeps the store written back
    private JSONObject call(String example) throws Exception {
        return run(DIR + example + ".json");
    }

    private JSONObject scan(String scanJson) throws Exception {
        File requestFile = File.createTempFile("qr-req", ".json");
        JSONObject request = new JSONObject();
        // The scan data travels as a string under "data".
        request.put("data", scanJson);
        Files.write(requestFile.toPath(), request.toJSONString().getBytes(StandardCharsets.UTF_8));
        return run(requestFile.getPath());
    }

    private JSONObject run(String requestFile) throws Exception {
        // The reply is the trimmed output. The data file is then reread into store so checks see
        // what the run wrote.
        String out = Runner.run(dataFile.getPath(), "api", SERVICE, requestFile).trim();
        store = JSON.parseObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        return JSON.parseObject(out);
    }

    private static JSONObject bill(JSONObject result) {
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        // Fails the test unless success is true, then parses the bill from the JSON string in
        // data.
        return JSON.parseObject(result.getString("data"));
    }

    private static void assertFail(JSONObject result, String code, String message) {
        assertFalse(result.getBooleanValue("success"));
        assertEquals(code, result.getString("errorCode"));
        assertEquals(message, result.getString("message"));
    }

    private JSONObject record(String entity, long id) {
        // Linear search by id that returns null if no record matches. The entity array must exist
        // in the store.
        for (Object o : store.getJSONArray(entity)) {
            if (((JSONObject) o).getLongValue("id") == id) {
                return (JSONObject) o;
            }
        }
        return null;
    }

    @Test
    void giftReceiptGivesItsBillWithTheOrgsQrSettings() throws Exception {
        JSONObject bill = bill(call("gift"));
        assertEquals(0, new BigDecimal("100.00").compareTo(bill.getBigDecimal("totalAmount")));
        // The gift bill has buyer property 0 and line property 2, plus the org's two invoice types
        // and its remark tip.
        assertEquals(0, bill.getIntValue("buyerProperty"));
        assertEquals(2, bill.getJSONArray("billDetail").getJSONObject(0).getIntValue("lineProperty"));
        assertEquals(2, bill.getJSONObject("invoiceTypes").size());
        assertTrue(bill.getJSONObject("invoiceTypes").containsKey("026"));
        assertEquals("礼品小票开票", bill.getJSONObject("qrViewSetting").getString("remarktips"));
    }

    @Test
    void usedGiftReceiptCarriesTheIssuedInvoice() throws Exception {
        JSONObject bill = bill(call("gift-used"));
        // A used receipt reports valid state 2, the wx id, and only the 10xdp type that was
        // issued.
        assertEquals(2, bill.getIntValue("validState"));
        assertEquals("wx-0001", bill.getString("wxId"));
        assertEquals("[10xdp]", bill.getJSONObject("invoiceTypes").keySet().toString());
    }

    @Test
    void expiredOrReleasedGiftReceiptFails() throws Exception {
        assertFail(call("gift-expired"), "9999", EXPIRED);
        // After the expired request, stored gift receipt 803 reads state 4.
        assertEquals("4", record("sim_gift_receipt", 803).getString("receiptstate"));
        assertFail(scan("{\"billNo\":\"GR004\",\"amount\":10,\"billSource\":\"giftReceipt\"}"), "9999", EXPIRED);
        // A scan naming GR004 as a gift receipt gets the same message, after which record 901 has
        // an empty giftbillno.
        assertEquals("", record("sim_isomerism_bill_data", 901).getString("giftbillno"));
    }

    @Test
    void storedOriginalBillIsReturnedWhenTheAmountMatches() throws Exception {
        JSONObject bill = bill(call("original"));
        assertEquals("ERP1", bill.getString("systemSource"));
        assertEquals("", bill.getString("creator"));
        assertEquals("咖啡豆", bill.getJSONArray("billDetail").getJSONObject(0).getString("goodsName"));
        assertTrue(bill.getJSONObject("invoiceTypes").containsKey("10xdp"));
        // A scan whose amount of 200.00 differs from the stored OB001 bill fails with the
        // amount-mismatch message.
        assertFail(scan("{\"qrKey\":\"QK-GOODS\",\"billNo\":\"OB001\",\"amount\":200.00}"), "9999", "二维码金额与订单金额不一致");
    }

    @Test
    void headerSubmitQrKeyCannotLookUpBills() throws Exception {
        assertFail(call("header-qrkey"), "9999", "扫码提交抬头的qrKey不支持查询订单");
    }

    @Test
    void defaultGoodsGiveOneLineBill() throws Exception {
        JSONObject bill = bill(call("goods"));
        assertEquals(0, new BigDecimal("100.00").compareTo(bill.getBigDecimal("totalAmount")));
        // The default goods give one line of quantity 4, totalling 100 with 13 of tax.
        assertEquals(0, new BigDecimal("13.00").compareTo(bill.getBigDecimal("totalTaxAmount")));
        JSONArray details = bill.getJSONArray("billDetail");
        assertEquals(1, details.size());
        assertEquals(0, new BigDecimal("4").compareTo(details.getJSONObject(0).getBigDecimal("quantity")));
        assertEquals("1030307020000000000", details.getJSONObject(0).getString("revenueCode"));
        assertEquals("张三", bill.getString("drawer"));
    }

    @Test
    void erpOrderIsFetchedFilledAndChecked() throws Exception {
        JSONObject bill = bill(call("erp"));
        assertEquals(0, new BigDecimal("300.00").compareTo(bill.getBigDecimal("totalAmount")));
        assertEquals(201L, bill.getLongValue("orgId"));
        assertEquals("扫码示例销售有限公司", bill.getString("sellerName"));
        assertEquals("张三", bill.getString("drawer"));
        // The ERP order comes back filled with org 201 and its seller name and drawer, with buyer
        // info shown as disabled.
        assertEquals("true", bill.getJSONObject("qrViewSetting").getString("buyerinfodisabled"));
    }

    @Test
    void cancelledErpOrderFails() throws Exception {
        // A cancelled order gives 2201.
        assertFail(call("erp-cancelled"), "2201", "订单已取消");
    }

    @Test
    void failedCheckIsReportedToTheErp() throws Exception {
        JSONObject result = call("erp-bad-payee");
        assertEquals("2006", result.getString("errorCode"));
        // The failed check is sent to the ERP as a bill.check.error message carrying the same text
        // as the reply.
        JSONObject sent = store.getJSONObject("$CustomerErp").getJSONArray("messages").getJSONObject(0);
        assertEquals("bill.check.error", sent.getJSONObject("data").getString("msgType"));
        assertEquals(result.getString("message"), sent.getJSONObject("data").getString("message"));
    }

    @Test
    void sellerThatNoOrgServesGivesTheScanError() throws Exception {
        JSONObject result = scan("{\"qrKey\":\"QK-NOSELLER\",\"billNo\":\"ERP001\",\"amount\":339,\"systemCode\":\"ERP1\"}");
        assertFail(result, "9999", "系统异常，请稍后再试");
        // Nothing is sent to the ERP for this failure.
        assertNull(store.getJSONObject("$CustomerErp").get("messages"));
    }
}
