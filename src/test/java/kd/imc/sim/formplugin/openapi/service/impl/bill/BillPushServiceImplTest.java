/*
 * Runs BillPushServiceImpl through Runner with request version 1, checking the reply and the
 * entities written back into the data JSON. Each test instance loads the example data into `data`,
 * and add and config append records to it before a push. push writes `data` to the JUnit temp
 * directory, runs the service, and replaces `data` with what the run left in the file, so rows,
 * savedBill and queued read the outcome. Later pushes in the same test start from that
 * written-back state.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.host.Outside;
import kd.bos.host.Runner;

/** The bill push API driven through processer the way the host calls it, on examples/bill-push/data.json. */
class BillPushServiceImplTest {
    /**
     * Seller and buyer fields shared by every test bill. The fragment ends with a comma so bill
     * can append further fields after it.
     */
    private static final String SELLER = "'sellerTaxpayerId':'91310000MA1FL0001X','buyerName':'北京蓝海贸易有限公司','buyerTaxpayerId':'91110000MA00000001',";
    /**
     * One line of 100 at tax rate 0.13, reused to build most of the bills.
     */
    private static final String DESK = "{'goodsName':'办公桌','quantity':'1','price':'100','amount':100,'taxRate':'0.13'}";

    @TempDir
    Path dir;

    /**
     * Loaded fresh for each test instance and replaced after every push.
     */
    private JSONObject data = readJson(Paths.get("examples/bill-push/data.json"));
    private JSONObject result;

    private static JSONObject readJson(Path file) {
        try {
            return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static JSONObject bill(String billNo, String more) {
        // `more` supplies the remaining fields, usually billDetail. Invoice type starts as 10xdp,
        // and several tests pass their own invoiceType in `more` to replace it.
        return JSON.parseObject("{" + SELLER + "'billNo':'" + billNo + "','invoiceType':'10xdp'," + more + "}");
    }

    private void add(String entity, String record) {
        // Creates the entity array when the data has none yet.
        data.computeIfAbsent(entity, k -> new JSONArray());
        data.getJSONArray(entity).add(JSON.parseObject(record));
    }

    private void config(String type, String key, String value) {
        // Appends one bdm_imc_config record with the given type, key and value, such as a limit or
        // a workflow switch, for the next push to read.
        add("bdm_imc_config", "{'configtype':'" + type + "','configkey':'" + key + "','configvalue':'" + value + "'}");
    }

    /** Pushes the bills (request version "1"); keeps the result and the data written back. */
    private JSONObject push(JSONObject... bills) throws Exception {
        // The same two file names in the temp directory are used every time, and each push
        // overwrites them.
        Path dataFile = Files.write(dir.resolve("data.json"), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject request = new JSONObject();
        request.put("businessSystemCode", "ERP01");
        request.put("version", "1");
        request.put("data", JSON.toJSONString(bills));
        Path requestFile = Files.write(dir.resolve("request.json"), request.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Runner.run(dataFile.toString(), "api", BillPushServiceImpl.class.getName(), requestFile.toString());
        // Only the first output line is parsed as the reply.
        result = JSON.parseObject(out.split("\n")[0]);
        // Reloaded so that the assertions see what the run stored.
        data = readJson(dataFile);
        return result;
    }

    private List<JSONObject> rows(String entity) {
        JSONArray rows = data.getJSONArray(entity);
        return rows == null ? java.util.Collections.emptyList() : rows.toJavaList(JSONObject.class);
    }

    private JSONObject savedBill(String billNo) {
        return rows("sim_original_bill").stream().filter(b -> billNo.equals(b.getString("billno"))).findFirst().orElse(null);
    }

    private int queued() {
        JSONObject mq = data.getJSONObject("$MessageQueue");
        // Zero when the data has no queue entry.
        return mq == null ? 0 : mq.getJSONArray("messages").size();
    }

    @Test
    void pushesBlueWithDiscountAndRedForExistingBlue() throws Exception {
        JSONObject request = readJson(Paths.get("examples/bill-push/push.json"));
        push(JSON.parseArray(request.getString("data")).toArray(new JSONObject[0]));
        assertTrue(result.getBoolean("success"), result.toJSONString());
        JSONObject blue = savedBill("BP-BLUE-001");
        // The discounted blue bill has four item rows. The invoice amount 1170 is checked with
        // compareTo, so its scale does not matter.
        assertEquals(4, blue.getIntValue("itemcount"));
        assertEquals(0, blue.getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("1170")));
        assertEquals("D", blue.getString("billstatus"));
        JSONObject red = savedBill("BP-RED-001");
        JSONObject confirm = rows("sim_red_confirm_bill").get(0);
        // The red bill is tied to the red confirmation bill by that confirmation bill's number.
        assertEquals(confirm.getString("number"), red.getString("infocode"));
        assertEquals("E", red.getString("billstatus"));
        assertTrue(red.getString("remark").contains("24312000000000000001"));
        // Only one message is queued for the whole push.
        assertEquals(1, queued());
        // The invoice issued for the red bill has issuetype 1.
        assertEquals("1", rows("sim_vatinvoice").stream().filter(i -> "BP-RED-001".equals(i.getString("billno"))).findFirst().get().getString("issuetype"));
    }

    @Test
    void creatorIsLookedUpByName() throws Exception {
        add("bos_user", "{'id':2,'number':'zhangwei','name':'张伟'}");
        assertTrue(push(bill("C1", "'creator':'张伟','billDetail':[" + DESK + "]")).getBoolean("success"), result.toJSONString());
        // The creator's name is resolved to user id 2.
        assertEquals(2, savedBill("C1").getIntValue("creator"));
        // An unknown creator fails the push with a message naming that person, and the bill is not
        // stored.
        assertTrue(push(bill("C2", "'creator':'李雷','billDetail':[" + DESK + "]")).getString("message").contains("李雷 不存在"));
        assertNull(savedBill("C2"));
    }

    @Test
    void wronglyWrittenDateAnswersItsMessage() throws Exception {
        push(bill("D1", "'billDate':'2026/12/05','billDetail':[" + DESK + "]"));
        // A date written with slashes is refused with a message naming the bill, the value and the
        // expected yyyy-MM-dd pattern.
        assertEquals("单据编号[D1]对应单据日期[2026/12/05]格式不正确(yyyy-MM-dd)", result.getString("message"));
        assertNull(savedBill("D1"));
        assertTrue(push(bill("D2", "'billDate':'2026-12-05','billDetail':[" + DESK + "]")).getBoolean("success"));
        assertTrue(savedBill("D2").getString("billdate").startsWith("2026-12-05"));
    }

    @Test
    void batchAndDetailLimits() throws Exception {
        // Sets limits of one bill per push and one line per bill.
        config("api_limit", "dispose_limit", "1");
        config("api_limit", "detail_limit", "1");
        // Two bills break the batch limit (2002), and one bill with two lines breaks the line
        // limit (2004). Neither push stores anything.
        assertEquals("2002", push(bill("L1", "'billDetail':[" + DESK + "]"), bill("L2", "'billDetail':[" + DESK + "]")).getString("errorCode"));
        assertEquals("2004", push(bill("L3", "'billDetail':[" + DESK + "," + DESK + "]")).getString("errorCode"));
        assertTrue(rows("sim_original_bill").isEmpty());
    }

    @Test
    void buyerTaxNoAndBankAccountLimits() throws Exception {
        // A tax number with a space, lowercase letters and extra characters gives 1004.
        assertEquals("1004", push(bill("B1", "'buyerTaxpayerId':'91110000 ma00000001xyz','billDetail':[" + DESK + "]")).getString("errorCode"));
        // A bank name, a space and 51 digits give 1005.
        String account = "'buyerBankAndAccount':'工商银行北京分行 " + String.join("", java.util.Collections.nCopies(51, "1")) + "',";
        assertEquals("1005", push(bill("B2", account + "'billDetail':[" + DESK + "]")).getString("errorCode"));
        JSONObject noTaxNo = bill("B3", "'billDetail':[" + DESK + "]");
        noTaxNo.remove("buyerTaxpayerId"); // a private buyer has none
        assertTrue(push(noTaxNo).getBoolean("success"), result.toJSONString());
        assertEquals("", savedBill("B3").getString("buyertaxno"));
    }

    @Test
    void sellerWithoutTaxSubjectIsRefused() throws Exception {
        // An org that exists only as a bdm_org record with a tax number is refused as a seller
        // with 2005.
        add("bdm_org", "{'id':2,'number':'ORG02','name':'杭州分公司','taxno':'91330100MA2B00002Y'}");
        JSONObject b = bill("S1", "'billDetail':[" + DESK + "]");
        b.put("sellerTaxpayerId", "91330100MA2B00002Y");
        assertEquals("2005", push(b).getString("errorCode"));
    }

    @Test
    void deductionChecks() throws Exception {
        // Line template in which %s can add a line-level deduction.
        String line = "{'goodsName':'办公桌','amount':100,'taxRate':'0.13'%s}";
        // For type 026, a bill deduction of 200 over one line of 100 gives 2006. A deduction of 50
        // set on the bill and on only the first of two lines gives 2007.
        assertEquals("2006", push(bill("D1", "'invoiceType':'026','deduction':200,'billDetail':[" + String.format(line, "") + "]")).getString("errorCode"));
        String lines = String.format(line, ",'deduction':50") + "," + String.format(line, "");
        assertEquals("2007", push(bill("D2", "'invoiceType':'026','deduction':50,'billDetail':[" + lines + "]")).getString("errorCode"));
    }

    @Test
    void wholeBillDiscountSpreadsTheRestByCents() throws Exception {
        // Spreads 10 over three lines of 100. Each share is 3.33 when cut to cents, and the
        // leftover cent (10 - 3 × 3.33 = 0.01) goes to the first line. That gives discount rows of
        // -3.34, -3.33 and -3.33, and a bill amount of 300 - 10 = 290.
        push(bill("W1", "'billDiscountAmount':10,'billDetail':[" + DESK + "," + DESK + "," + DESK + "]"));
        List<String> discounts = savedBill("W1").getJSONArray("sim_original_bill_item").toJavaList(JSONObject.class).stream()
                .filter(i -> "1".equals(i.getString("rowtype"))).map(i -> i.getBigDecimal("amount").toPlainString()).collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("-3.34", "-3.33", "-3.33"), discounts);
        assertEquals(0, savedBill("W1").getBigDecimal("invoiceamount").compareTo(new java.math.BigDecimal("290")));
    }

    @Test
    void redBillOverRemainingRedAmount() throws Exception {
        // A blue 026 invoice with 100 still available to be reversed by a red bill.
        add("sim_vatinvoice", "{'id':502,'invoicecode':'031001900111','invoiceno':'12345678','invoicetype':'026','salertaxno':'91310000MA1FL0001X',"
                + "'invoiceamount':100,'totaltax':13,'remainredamount':100,'canredtaxamount':13}");
        // A red line of -200 against that invoice exceeds the remaining 100, so the push gets 2013
        // and nothing is stored.
        push(bill("R1", "'invoiceType':'026','autoInvoice':1,'blueinvoiceCode':'031001900111','blueinvoiceNo':'12345678',"
                + "'billDetail':[{'goodsName':'办公桌','amount':-200,'taxRate':'0.13'}]"));
        assertEquals("2013", result.getString("errorCode"));
        assertNull(savedBill("R1"));
    }

    @Test
    void pushedAgainUpdatesTheStoredBill() throws Exception {
        push(bill("U1", "'billDetail':[" + DESK + "]"));
        long id = savedBill("U1").getLongValue("id");
        // The second push of U1, now with autoInvoice, keeps the single row and its id and moves
        // the bill to E.
        push(bill("U1", "'autoInvoice':1,'billDetail':[" + DESK + "]"));
        assertTrue(result.getBoolean("success"));
        assertEquals(1, rows("sim_original_bill").size());
        assertEquals(id, savedBill("U1").getLongValue("id"));
        assertEquals("E", savedBill("U1").getString("billstatus"));
        // Once the bill is at E, pushing U1 again is refused with 2006.
        assertEquals("2006", push(bill("U1", "'billDetail':[" + DESK + "]")).getString("errorCode"));
    }

    @Test
    void autoIssueHandsOnOnlyTheFlaggedBills() throws Exception {
        // Only A1 and A3 ask for auto invoice. Both get invoice rows and status E, A2 stays at D,
        // and two messages are queued.
        push(bill("A1", "'autoInvoice':1,'billDetail':[" + DESK + "]"), bill("A2", "'billDetail':[" + DESK + "]"),
                bill("A3", "'autoInvoice':1,'autoMerge':1,'billDetail':[" + DESK + "]"));
        assertTrue(result.getBoolean("success"));
        assertEquals("E", savedBill("A1").getString("billstatus"));
        assertEquals("D", savedBill("A2").getString("billstatus"));
        assertEquals("E", savedBill("A3").getString("billstatus"));
        List<String> invoiced = rows("sim_vatinvoice").stream().map(v -> v.getString("billno")).filter(n -> n != null && n.startsWith("A"))
                .sorted().collect(Collectors.toList());
        assertEquals(java.util.Arrays.asList("A1", "A3"), invoiced);
        assertEquals(2, queued());
    }

    @Test
    void approvalWorkflowInsteadOfIssuing() throws Exception {
        // With the workflow switch on and a handler class set, the auto-invoice bill goes to
        // approval instead. It gets validstate 0 and a process entry for P1, and no message is
        // queued.
        config("approval_config", "work_flow_switch", "Y");
        config("approval_config", "work_flow_class", "kd.imc.sim.billcenter.sys.ExternalApprovalService");
        push(bill("P1", "'autoInvoice':1,'billDetail':[" + DESK + "]"));
        assertTrue(result.getBoolean("success"));
        assertEquals("0", savedBill("P1").getString("validstate"));
        assertEquals("P1", data.getJSONObject("$ApprovalWorkflow").getJSONArray("processes").getJSONObject(0)
                .getJSONObject("request").getJSONArray("bills").getJSONObject(0).getString("billno"));
        assertEquals(0, queued());
    }

    /** A scan-link service that is down: answers without a link. */
    public static class RefusingScanLink implements Outside.Server {
        @Override
        public JSONObject handle(String api, JSONObject request, JSONObject state) {
            // Answers with only a msg and no link, which the push reports as a failure with that
            // text.
            return new JSONObject().fluentPut("msg", "扫码服务不可用");
        }
    }

    /** Pushes the bills while the scan-link service refuses; returns the result. */
    static JSONObject whileScanLinkRefuses(java.util.concurrent.Callable<JSONObject> push) throws Exception {
        // The scanlink.url property points the scan-link call at this local class for the duration
        // of the push.
        System.setProperty("scanlink.url", "local:" + RefusingScanLink.class.getName());
        try {
            return push.call();
        } finally {
            // Cleared in finally even when the push throws, so the following tests use the default
            // service again.
            System.clearProperty("scanlink.url");
        }
    }

    @Test
    void scanLinkRefusedIsReported() throws Exception {
        // billSource 5 is what makes the push request a scan link.
        whileScanLinkRefuses(() -> push(bill("Q2", "'billSource':'5','billDetail':[" + DESK + "]")));
        assertEquals("9999 扫码服务不可用", result.getString("errorCode") + " " + result.getString("message"));
    }

    @Test
    void scanBillGetsALinkAndIsNotIssued() throws Exception {
        push(bill("Q1", "'billSource':'5','autoInvoice':1,'billDetail':[" + DESK + "]"));
        // A scan-source bill answers with a link in data. autoInvoice is stored as 0 although 1
        // was sent, the $ScanLinkService record holds the bill, and nothing is queued.
        assertTrue(result.getString("data").startsWith("http://localhost/scan?t="));
        assertEquals(0, savedBill("Q1").getIntValue("autoinvoice"));
        assertEquals("Q1", data.getJSONObject("$ScanLinkService").getJSONArray("links").getJSONObject(0)
                .getJSONArray("bills").getJSONObject(0).getString("billno"));
        assertEquals(0, queued());
    }
}
