/*
 * Drives DataRepairPlugin through Runner. Each click writes the form values to a file and presses
 * btnok, and Runner returns the text output. Afterwards the JSON data file is read back to check
 * invoices, repair rows and the $TaxControlCloud section. Every test starts from a fresh copy of
 * examples/repair-files/data.json, because the plugin writes its changes into that copy.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.host.Runner;

/** Business types 0, 1, 2, 4, 5 of the data-repair form, through the runner, on examples/repair-files/data.json. */
class DataRepairPluginTest {

    /**
     * The invoice code shared by the single-invoice cases, as a JSON fragment to splice into the
     * values object.
     */
    private static final String CODE = "\"invoicecode\":\"044001900111\"";
    /**
     * Business type 2 with invoice type and data source. Each test appends its own start and end
     * time to this fragment.
     */
    private static final String WINDOW = "\"businesstype\":\"2\",\"invoicetype\":\"026\",\"buyertype\":\"1\"";
    @TempDir
    Path dir;
    private Path data;

    @BeforeEach
    void freshData() throws Exception {
        data = dir.resolve("data.json");
        Files.copy(Paths.get("examples/repair-files/data.json"), data, StandardCopyOption.REPLACE_EXISTING);
    }

    private String click(String values) throws Exception {
        Path file = dir.resolve("values.json");
        // The fragments are wrapped in braces to make one object. click("\"businesstype\":\"0\"")
        // writes {"businesstype":"0"}.
        Files.write(file, ("{" + values + "}").getBytes(StandardCharsets.UTF_8));
        // The output is compared exactly, with one "level: message" line per notice and a trailing
        // newline.
        return Runner.run(data.toString(), "form", DataRepairPlugin.class.getName(), file.toString(), "btnok");
    }

    /**
     * The file is re-read on every call, so assertions see what the last run wrote.
     */
    private JSONObject store() throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8));
    }

    private JSONObject invoice(long id) throws Exception {
        return find(store().getJSONArray("sim_vatinvoice"), "id", id);
    }

    private JSONObject repairRow(long invoicePk) throws Exception {
        return find(store().getJSONArray("sim_repair_invoice"), "invoicepk", invoicePk);
    }

    private static JSONObject find(JSONArray rows, String key, long value) {
        // A missing entity array behaves like no matching row and yields null.
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (rows.getJSONObject(i).getLongValue(key) == value) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject held(String orderNo) throws Exception {
        // Cloud-held invoices are keyed by order number, for example ORD-1 for invoice 101.
        return store().getJSONObject("$TaxControlCloud").getJSONObject("invoices").getJSONObject(orderNo);
    }

    @Test
    void type0RebuildsThePdfOfATaxDiskInvoice() throws Exception {
        String out = click("\"businesstype\":\"0\"," + CODE + ",\"invoiceno\":\"10000001\"");
        assertEquals("success: 数据修复成功，请稍后查看发票文件的生成情况\n", out);
        // The rebuilt PDF url is named after the invoice's order number.
        assertTrue(invoice(101).getString("fileurl").endsWith("/ORD-1.pdf"));
        assertEquals("0", invoice(101).getString("ofdstatus"));
        assertEquals("0", repairRow(101).getString("businesstype"));
        assertEquals(new java.math.BigDecimal("100"), held("ORD-1").getJSONObject("invoice").getBigDecimal("invoiceamount"));
    }

    @Test
    void type1RebuildsAllFilesAndFailsForAnInvoiceTheCloudDoesNotHold() throws Exception {
        assertEquals("success: 数据修复成功，请稍后查看发票文件的生成情况\n",
                click("\"businesstype\":\"1\"," + CODE + ",\"invoiceno\":\"10000001\""));
        assertEquals("1", invoice(101).getString("ofdstatus"));
        assertTrue(invoice(101).getString("snapshoturl").endsWith("/ORD-1.png"));
        // Invoice 10000002 has order ORD-2, which the cloud does not hold. The cloud's message is
        // passed through in the failure text.
        assertEquals("error: 数据修复失败：invoice ORD-2 not held\n",
                click("\"businesstype\":\"1\"," + CODE + ",\"invoiceno\":\"10000002\""));
        // A repair row is still recorded for the failed invoice, but no file url is written.
        assertEquals("1", repairRow(102).getString("businesstype"));
        assertNull(invoice(102).getString("fileurl"));
    }

    @Test
    void type2RebuildsTheWindowLeavingOutUnheldAndRegisteredInvoices() throws Exception {
        String window = WINDOW + ",\"starttime\":\"2026-12-01\",\"endtime\":\"2027-01-01\"";
        // Only one invoice is counted in the window. 101 and 102 both get a type-1 repair row,
        // while 103 gets none.
        assertEquals("success: 数据修复总数：1,成功：1,失败：0\n", click(window));
        assertEquals("1", repairRow(101).getString("businesstype"));
        assertEquals("1", repairRow(102).getString("businesstype"));
        assertNull(repairRow(103));
        assertEquals("1", invoice(101).getString("ofdstatus"));
        // A second identical click counts nothing, so the invoices handled by the first run are
        // not picked again.
        assertEquals("success: 数据修复总数：0,成功：0,失败：0\n", click(window));
    }

    @Test
    void type4PushesTheUnpushedAndType5SyncsItBackAndListsUrls() throws Exception {
        String both = CODE + ",\"invoiceno\":\"10000001,10000002\"";
        String out = click("\"businesstype\":\"4\"," + both);
        // Neither number has layout files yet. The output also shows the bigtext field set to two
        // empty lines.
        assertEquals("error: 版式文件没有生成的：[\"10000001\",\"10000002\"]\nvalue bigtext = \"\\n\\n\"\n", out);
        assertEquals("1", invoice(102).getString("uploadismcstatus"));
        // Type 4 marks invoice 102 as uploaded, and the cloud's copy of ORD-2 reports ofdstatus 1.
        assertEquals("1", held("ORD-2").getString("ofdstatus"));
        // The first type-5 click copies the cloud status back to 102. The second then lists only
        // 10000001 as missing and ends bigtext with the ORD-2 image url.
        click("\"businesstype\":\"5\"," + both);
        assertEquals("1", invoice(102).getString("ofdstatus"));
        out = click("\"businesstype\":\"5\"," + both);
        assertTrue(out.startsWith("error: 版式文件没有生成的：[\"10000001\"]\nvalue bigtext = \"\\n"), out);
        assertTrue(out.endsWith("/ORD-2.png\\n\"\n"), out);
    }

    @Test
    void singleInvoiceChecks() throws Exception {
        // An empty business type is refused before any work, and the existing repair row 900 is
        // kept.
        assertEquals("error: 请选择业务类型\n", click("\"businesstype\":\"\""));
        assertEquals(900L, store().getJSONArray("sim_repair_invoice").getJSONObject(0).getLongValue("id"));
        assertEquals("error: 数据修复失败：发票代码、发票号码必填\n", click("\"businesstype\":\"0\"," + CODE));
        assertEquals("error: 数据修复失败：系统里没有找到对应的发票\n",
                click("\"businesstype\":\"1\"," + CODE + ",\"invoiceno\":\"10000009\""));
        // Invoice 10000003 is not from a tax disk, so type 0 refuses it.
        assertEquals("error: 数据修复失败：税控盘或则金税盘开具的发票才可以进行此类型的修复\n",
                click("\"businesstype\":\"0\"," + CODE + ",\"invoiceno\":\"10000003\""));
        // One unknown number makes the whole type-4 request fail, and invoice 102 stays un-pushed.
        assertEquals("error: 发票号码[\"10000009\"]没有找到发票\n",
                click("\"businesstype\":\"4\"," + CODE + ",\"invoiceno\":\"10000002,10000009\""));
        assertEquals("0", invoice(102).getString("uploadismcstatus"));
    }

    @Test
    void timeWindowNeedsAllFieldsAndExcludesItsEnd() throws Exception {
        // Each window field is required and reported on its own: start time, end time, invoice
        // type, then data source.
        assertEquals("error: 开始时间必填\n", click(WINDOW + ",\"endtime\":\"2027-01-01\""));
        assertEquals("error: 结束时间必填\n", click(WINDOW + ",\"starttime\":\"2026-12-01\""));
        assertEquals("error: 发票类型必填\n",
                click("\"businesstype\":\"2\",\"buyertype\":\"1\",\"starttime\":\"2026-12-01\",\"endtime\":\"2027-01-01\""));
        assertEquals("error: 数据来源必填\n",
                click("\"businesstype\":\"2\",\"invoicetype\":\"026\",\"starttime\":\"2026-12-01\",\"endtime\":\"2027-01-01\""));
        // With clock times, only 101 falls in this window. 102 gets no repair row.
        assertEquals("success: 数据修复总数：1,成功：1,失败：0\n",
                click(WINDOW + ",\"starttime\":\"2026-12-01 10:00:00\",\"endtime\":\"2026-12-02 10:00:00\""));
        assertNotNull(repairRow(101));
        assertNull(repairRow(102));
    }

    @Test
    void everyClickThatEndsNormallyDeletesRepairRowsWithoutOrderNo() throws Exception {
        // An unknown type prints nothing, and afterwards the repair table holds no rows at all.
        assertEquals("", click("\"businesstype\":\"99\""));
        assertNull(store().getJSONArray("sim_repair_invoice").stream().findAny().orElse(null));
    }
}
