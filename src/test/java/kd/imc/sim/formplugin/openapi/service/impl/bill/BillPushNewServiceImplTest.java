/*
 * Runs BillPushNewServiceImpl through Runner with bills from the example push files and checks the
 * sim_original_bill rows written to the data file. The data file is copied from the example once
 * per test and reused by later pushes in that test, so a second push sees the rows saved by the
 * first. Setting dataFile to null makes the next push start again from a fresh copy. Every request
 * carries business system code ERP01, which appears as systemsource on the saved bill.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.Test;

import kd.bos.host.Runner;

class BillPushNewServiceImplTest {
    private static final String DIR = "examples/bill-push-new/";

    /**
     * Null until the first push. JUnit builds a new instance for each test method, so each test
     * starts from a fresh copy.
     */
    private File dataFile;

    private static JSONObject read(String file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    private JSONObject push(JSONArray bills) throws Exception {
        if (dataFile == null) {
            dataFile = File.createTempFile("bpn-data", ".json");
            // REPLACE_EXISTING is needed because createTempFile has already created the empty
            // target file.
            Files.copy(Paths.get(DIR + "data.json"), dataFile.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        }
        // A new request file for each push; only the data file carries state between pushes.
        File request = File.createTempFile("bpn-req", ".json");
        Files.write(request.toPath(), new JSONObject().fluentPut("businessSystemCode", "ERP01").fluentPut("data", bills.toJSONString())
                .toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Runner.run(dataFile.getPath(), "api", BillPushNewServiceImpl.class.getName(), request.getPath());
        return JSON.parseObject(out.trim());
    }

    private JSONArray saved() throws Exception {
        JSONArray bills = read(dataFile.getPath()).getJSONArray("sim_original_bill");
        // Empty when nothing has been saved yet.
        return bills == null ? new JSONArray() : bills;
    }

    private static JSONArray exampleBills() throws Exception {
        // The example's "data" value is itself a JSON string that holds the bill array.
        return JSON.parseArray(read(DIR + "push.json").getString("data"));
    }

    @Test
    void pushesNewFormatBatch() throws Exception {
        JSONObject result = push(exampleBills());
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        JSONArray bills = saved();
        assertEquals(2, bills.size());
        JSONObject blue = bills.getJSONObject(0);
        assertEquals("BPN-BLUE-001", blue.getString("billno"));
        assertEquals("10xdp", blue.getString("invoicetype"));
        // Buyer address and phone are stored together in buyeraddr as "address, phone".
        assertEquals("北京市朝阳区建国路8号, 010-60000001", blue.getString("buyeraddr"));
        assertEquals("工商银行北京分行0200000000000001", blue.getString("buyerbank"));
        assertEquals("ERP01", blue.getString("systemsource"));
        assertEquals("BATCH-202612-01", blue.getString("batchbelong"));
        assertEquals(61L, blue.getLongValue("applyorgid"));
        assertEquals(71L, blue.getLongValue("fromcurr"));
        // Three item rows are saved; the second has rowtype 1 and the third has seq 3.
        assertEquals(3, blue.getIntValue("itemcount"));
        assertEquals("张三", blue.getString("drawer"));
        JSONArray items = blue.getJSONArray("sim_original_bill_item");
        assertEquals("1", items.getJSONObject(1).getString("rowtype"));
        assertEquals(3, items.getJSONObject(2).getIntValue("seq"));
        // audit type "1" waits for audit; show flags "Y"/"N"; a co-buyer row is appended although the bill is not E05
        assertEquals("A", blue.getString("billstatus"));
        assertEquals("1", blue.getString("showsaleraddrtel"));
        assertEquals("0", blue.getString("showbuyeraddrtel"));
        assertTrue(blue.getBooleanValue("showsalerbank"));
        assertEquals("李四", blue.getJSONArray("cobuyers").getJSONObject(0).getString("cobuyer"));
        JSONObject red = bills.getJSONObject(1);
        assertEquals("D", red.getString("billstatus"));
        assertEquals("0", red.getString("showsaleraddrtel"));
        assertEquals("24312000000000000001", red.getString("blueinvoiceno"));
        assertEquals("10xdp", red.getString("blueinvoicetype"));
        // The red bill is stored with billproperties -1 and links its blue invoice both in the
        // header and on its first item.
        assertEquals("-1", red.getString("billproperties"));
        assertEquals(0, red.getIntValue("autoinvoice"));
        // the drawer is matched on each bill's own data, not the first bill's
        assertTrue(red.getString("drawer") == null || red.getString("drawer").isEmpty());
        assertEquals("24312000000000000001", red.getJSONArray("sim_original_bill_item").getJSONObject(0).getString("originalinvoiceno"));
    }

    @Test
    void newInvoiceTypeCodesAuditTypesAndShowFlags() throws Exception {
        JSONObject template = exampleBills().getJSONObject(0);
        // With estateSaleInfoV2 removed from the template, none of the bills built below is
        // expected to get co-buyer rows.
        template.remove("estateSaleInfoV2");
        // Each row holds: the pushed invoiceType, the stored invoicetype, the auditType, the
        // expected billstatus, the pushed showSellerAddressTel and the expected showsaleraddrtel.
        // For example, code 08 is stored as 028, audit type 2 leaves the bill at A, and flag N
        // stores 0.
        String[][] cases = {{"01", "004", "", "D", "n", "1"}, {"04", "007", "0", "D", "", "0"}, {"08", "028", "2", "A", "N", "0"},
            {"10", "026", "1", "A", "Y", "1"}, {"81", "08xd", "x", "A", "0", "1"}};
        JSONArray bills = new JSONArray();
        for (String[] c : cases) {
            // A deep copy of the template for each case via a JSON round trip, each with its own
            // bill number so the five bills stay distinct.
            bills.add(JSON.parseObject(template.toJSONString()).fluentPut("billNo", "T" + c[0]).fluentPut("invoiceType", c[0]).fluentPut("auditType", c[2])
                    .fluentPut("showSellerAddressTel", c[4]));
        }
        assertTrue(push(bills).getBooleanValue("success"));
        JSONArray saved = saved();
        for (int i = 0; i < cases.length; i++) {
            JSONObject bill = saved.getJSONObject(i);
            assertEquals(cases[i][1], bill.getString("invoicetype"), cases[i][0]);
            assertEquals(cases[i][3], bill.getString("billstatus"), cases[i][0]);
            assertEquals(cases[i][5], bill.getString("showsaleraddrtel"), cases[i][0]);
            assertTrue(bill.getJSONArray("cobuyers") == null || bill.getJSONArray("cobuyers").isEmpty());
        }
        // an unknown code stops the whole batch before anything is saved
        dataFile = null;
        JSONArray invalid = JSON.parseArray(read(DIR + "push-invalid.json").getString("data"));
        JSONObject result = push(invalid);
        assertFalse(result.getBooleanValue("success"));
        assertEquals("单据编号[BPN-RED-002]发票类型[99]有误", result.getString("message"));
        assertTrue(saved().isEmpty());
    }

    @Test
    void buyerWithoutTaxNoAndRefusedScanLink() throws Exception {
        JSONArray bills = exampleBills();
        // Keep only the blue bill.
        bills.remove(1);
        bills.getJSONObject(0).remove("buyerTaxNo"); // a private buyer has none
        JSONObject result = push(bills);
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        assertEquals("", saved().getJSONObject(0).getString("buyertaxno"));
        // The same bill gets a new number and billSource 5 and is pushed into the data file that
        // already holds the first save. The shared helper swaps in a refusing scan-link service
        // for this push only.
        bills.getJSONObject(0).fluentPut("billNo", "BPN-SCAN-001").put("billSource", "5");
        result = BillPushServiceImplTest.whileScanLinkRefuses(() -> push(bills));
        // The refusing service's msg comes back as the message, with error code 9999.
        assertEquals("9999 扫码服务不可用", result.getString("errorCode") + " " + result.getString("message"));
    }

    @Test
    void billPushedTwiceIsSavedOnce() throws Exception {
        assertTrue(push(exampleBills()).getBooleanValue("success"));
        long firstId = saved().getJSONObject(0).getLongValue("id");
        JSONObject again = push(exampleBills());
        assertTrue(again.getBooleanValue("success"), again.toJSONString());
        // The repeated push updates in place: there are still two bills, and the first one keeps
        // its id.
        assertEquals(2, saved().size());
        assertEquals(firstId, saved().getJSONObject(0).getLongValue("id"));
    }
}
