/*
 * These tests run the application through Runner against a private copy of
 * examples/repair-red/data.json and then re-read that JSON store to check which records were
 * rewritten. One test calls the forcefail operation of sim_async_issue_invoice on three ids and
 * checks the invoice and number-pool rows. The others drive DataRepairPlugin with business type
 * 11, passing a values file and the btnok click, and compare the printed tip text with the stored
 * invoices. The data path is replaced before every test, so no test sees another test's writes.
 */
package kd.imc.sim.formplugin.invoice.op;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Runner;
import kd.imc.sim.formplugin.invoice.DataRepairPlugin;

/** Forcing async issues to fail, and data-repair type 11 (red invoices failed on a used confirm), on examples/repair-red/data.json. */
class InvoiceAsyncIssueFailOpTest {

    /**
     * Result text expected on invoice 502 after a type 11 repair reports that confirm RC-B was
     * never issued.
     */
    private static final String FAILED = "红字确认单已使用，不可开具。请先申请新的红字确认单。";
    @TempDir
    Path dir;
    private Path data;

    @BeforeEach
    void freshData() throws Exception {
        // The temp directory is new for each test, so the copy never meets an existing file and
        // each test starts from the unmodified example store.
        data = dir.resolve("data.json");
        Files.copy(Paths.get("examples/repair-red/data.json"), data);
    }

    private JSONObject record(String entity, long id) throws Exception {
        // The whole file is parsed again on every call, so the record reflects what the last
        // Runner.run wrote; it returns null when no row in that entity has the id.
        JSONArray rows = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getJSONArray(entity);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.getJSONObject(i).getLongValue("id") == id) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private String repair(String values) throws Exception {
        Path file = dir.resolve("values.json");
        // The values JSON is built by concatenation, so values must be empty or start with a
        // comma: ",\"redconfirmbillno\":\"RC-A\"" gives
        // {"businesstype":"11","redconfirmbillno":"RC-A"}.
        Files.write(file, ("{\"businesstype\":\"11\"" + values + "}").getBytes(StandardCharsets.UTF_8));
        // Opens the plugin as a form with the values file and clicks btnok; the returned text is
        // what the form printed, such as the tip lines.
        return Runner.run(data.toString(), "form", DataRepairPlugin.class.getName(), file.toString(), "btnok");
    }

    @Test
    void forceFailFailsOnlyInvoicesStillIssuingAndFreesTheirNumbers() throws Exception {
        // Snapshot taken before the operation so the later whole-record equality proves invoice
        // 512 was not touched.
        JSONObject issued = record("sim_vatinvoice", 512);
        assertEquals("success\n", Runner.run(data.toString(), "op", "sim_async_issue_invoice", "forcefail", "601", "602", "603"));
        // Invoice 511 is the one still being issued: it ends with issuestatus 2 and a forced-fail
        // result, and pool number 701 returns to status 0.
        JSONObject failed = record("sim_vatinvoice", 511);
        assertEquals("2", failed.getString("issuestatus"));
        assertEquals("强制失败", failed.getString("result"));
        assertEquals("0", record("bdm_lqpt_invoiceno", 701).getString("status"));
        // 602's invoice is issued already and 603 has none: both are left as they were
        assertEquals(issued, record("sim_vatinvoice", 512));
        assertEquals("2", record("bdm_lqpt_invoiceno", 702).getString("status"));
    }

    @Test
    void type11MarksIssuedWhatThePlatformIssuedAndSaysWhyNotForTheRest() throws Exception {
        String out = repair("");
        // Line separators are normalised so the comparison holds on every platform; one line per
        // confirm is printed, and the last one has an empty confirm number.
        assertEquals("tip: 红字确认单编号RC-A修复成功，发票号码:26110000000000009001。\n红字确认单编号RC-B修复失败，红字确认单未开具\n"
                + "红字确认单编号RC-C修复失败，未查询到数据\n红字确认单编号修复失败，红字确认单编号不匹配\n", out.replace(System.lineSeparator(), "\n"));
        JSONObject fixed = record("sim_vatinvoice", 501);
        assertEquals("1", fixed.getString("issuestatus"));
        assertEquals("26110000000000009001", fixed.getString("invoiceno"));
        assertEquals("2026-03-05 11:00:00", fixed.getString("issuetime"));
        // The number the platform issued is appended as the last pool entry, marked status 2, so
        // the check takes the final element.
        JSONArray pool = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getJSONArray("bdm_lqpt_invoiceno");
        JSONObject used = pool.getJSONObject(pool.size() - 1);
        assertEquals("26110000000000009001/2", used.getString("invoiceno") + "/" + used.getString("status"));
        assertEquals(FAILED, record("sim_vatinvoice", 502).getString("result"));
        assertEquals("2", record("sim_vatinvoice", 502).getString("issuestatus"));
        // Running RC-A again finds nothing left waiting, because the first repair already marked
        // invoice 501 issued.
        assertEquals("tip: 未查询到要修复的待开数据。\n", repair(",\"redconfirmbillno\":\"RC-A\""));
    }

    @Test
    void type11AsksThePlatformOnlyAroundTheConfirmsUploadDate() throws Exception {
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8);
        // The replace matches the exact text with one space after the colon; if the example file
        // were formatted differently it would change nothing and the date would stay 03-04.
        Files.write(data, text.replace("\"uploaddate\": \"2026-03-04\"", "\"uploaddate\": \"2026-03-06\"").getBytes(StandardCharsets.UTF_8));
        // entered 03-04: outside 03-05 .. 03-07
        assertEquals("tip: 红字确认单编号RC-A修复失败，未查询到数据\n", repair(",\"redconfirmbillno\":\"RC-A\""));
        // A failed platform query leaves invoice 501 in status 2.
        assertEquals("2", record("sim_vatinvoice", 501).getString("issuestatus"));
        // With the upload date 03-05 the window becomes 03-04 .. 03-06, which includes the 03-04
        // entry, so the same request now succeeds.
        Files.write(data, text.replace("\"uploaddate\": \"2026-03-04\"", "\"uploaddate\": \"2026-03-05\"").getBytes(StandardCharsets.UTF_8));
        assertTrue(repair(",\"redconfirmbillno\":\"RC-A\"").contains("RC-A修复成功"));
    }
}
