/*
 * Covers repair types 3, 10 and 12 and the permisson action of DataRepairPlugin on a fresh copy of
 * examples/repair-red/data.json. Most cases go through Runner and read the file back. The rollback
 * case builds the plugin on a View in-process, so a tampered Store is used. Type 12 reduces the
 * remaining red amounts that type 3 sets, so the type-12 cases run type 3 first.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.EventObject;
import java.util.TreeMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.host.View;

/** Business types 3, 10, 12 and permisson of the data-repair form, on examples/repair-red/data.json. */
class DataRepairRedTest {

    @TempDir
    Path dir;
    private Path data;

    @BeforeEach
    void freshData() throws Exception {
        data = dir.resolve("data.json");
        // Each test gets a new temporary directory, so the copy never meets an existing file.
        Files.copy(Paths.get("examples/repair-red/data.json"), data);
    }

    private String click(String values) throws Exception {
        Path file = dir.resolve("values.json");
        Files.write(file, ("{" + values + "}").getBytes(StandardCharsets.UTF_8));
        return Runner.run(data.toString(), "form", DataRepairPlugin.class.getName(), file.toString(), "btnok");
    }

    /**
     * The comparison is done as strings, so the value may be a long or a String. Passing 801
     * matches an id stored as 801.
     */
    static JSONObject record(Path data, String entity, String key, Object value) throws Exception {
        JSONArray rows = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getJSONArray(entity);
        for (int i = 0; rows != null && i < rows.size(); i++) {
            if (String.valueOf(value).equals(rows.getJSONObject(i).getString(key))) {
                return rows.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject invoice(long id) throws Exception {
        return record(data, "sim_vatinvoice", "id", id);
    }

    /**
     * Names and expected values pair up by position. compareTo ignores scale, so "36.4" equals
     * 36.40.
     */
    private static void assertDecimals(JSONObject row, String fields, String... values) {
        String[] names = fields.split(",");
        for (int i = 0; i < names.length; i++) {
            assertEquals(0, new BigDecimal(values[i]).compareTo(row.getBigDecimal(names[i])), names[i] + " of " + row);
        }
    }

    @Test
    void type3ResetsRemainingRedAmountsOfTheWindowsBlueInvoices() throws Exception {
        // Type 3 over a one-day window of invoice type 10xdp, data source 1.
        assertEquals("success: 修复成功\n", click("\"businesstype\":\"3\",\"starttime\":\"2026-03-01\",\"endtime\":\"2026-03-02\","
                + "\"invoicetype\":\"10xdp\",\"buyertype\":\"1\""));
        JSONObject blue = invoice(101);
        // The totals are the sums over the items: 280 = 100 + 180 + 0 and 36.4 = 13 + 23.4.
        assertDecimals(blue, "remainredamount,canredtaxamount", "280", "36.4");
        JSONArray items = blue.getJSONArray("items");
        assertDecimals(items.getJSONObject(0), "itemremainredamount,itemremainredtax,itemremainrednum", "100", "13", "10");
        // the discount row counts against the discounted row before it
        assertDecimals(items.getJSONObject(1), "itemremainredamount,itemremainredtax,itemremainrednum", "180", "23.4", "5");
        // The discount row itself ends at zero, its amount having been charged to the row before
        // it.
        assertDecimals(items.getJSONObject(2), "itemremainredamount,itemremainredtax", "0", "0");
        // Invoice 102 falls outside the window, so type 3 never writes the field and it reads as
        // null.
        assertEquals(null, invoice(102).get("remainredamount"), "issued on the end day: outside the window");
    }

    @Test
    void type10CompletesMatchedConfirmsAndSaysWhyOthersCannotBe() throws Exception {
        // Eight numbers in one click, each reported on its own.
        String out = click("\"businesstype\":\"10\",\"redconfirmbillno\":\"RC-301,RC-302,RC-303,RC-304,RC-305,RC-306,RC-307,RC-201\"");
        // Messages are checked with contains, so their order is free. RC-305 alone produces three
        // messages.
        for (String msg : new String[]{"RC-201非匹配推送", "RC-301修复成功", "RC-302修复成功", "RC-303对应匹配单不存在",
                "RC-304对应原蓝票不存在", "RC-305未找到匹配单对应的原蓝票明细集合信息", "RC-305未找到匹配单对应的原蓝票信息。",
                "RC-305未找到原蓝票明细信息", "RC-306存在明细", "RC-307对应匹配单不存在"}) { // RC-307 has no relation rows
            assertTrue(out.contains(msg), msg + " in " + out);
        }
        // The repaired items take their id, tax-rate code, original item id and goods name from
        // the matched blue invoice item.
        JSONArray items = record(data, "sim_red_confirm_bill", "number", "RC-301").getJSONArray("items");
        JSONObject first = items.getJSONObject(0);
        assertEquals(3011L, first.getLongValue("id"));
        assertEquals(951L, first.getLongValue("taxratecodeid"));
        assertEquals(1011L, first.getLongValue("originalinvoiceitemid"));
        assertEquals("A", first.getString("goodsname"));
        // -3 x 11.3 misses -33.8 by more than 0.01: the tax-inclusive price is recomputed from the quantity
        assertDecimals(first, "amount,tax,taxamount,num,unitprice", "-30", "-3.8", "-33.8", "-3", "10");
        // 33.8 / 3 = 11.26666…, rounded to four places gives 11.2667.
        assertEquals(0, new BigDecimal("11.2667").compareTo(first.getBigDecimal("taxunitprice").setScale(4, BigDecimal.ROUND_HALF_UP)));
        // -3 x 40 misses -100: the quantity is recomputed from the amount and the price
        assertDecimals(items.getJSONObject(1), "amount,num,unitprice,taxunitprice", "-100", "-2.5", "40", "45.2");
        // The discount row keeps its amount and tax, while quantity and both prices are zero.
        JSONObject discount = record(data, "sim_red_confirm_bill", "number", "RC-302").getJSONArray("items").getJSONObject(0);
        assertDecimals(discount, "amount,tax,num,unitprice,taxunitprice", "-20", "-2.6", "0", "0", "0");
        // RC-305's items are removed, because no original blue item matched.
        assertEquals(0, record(data, "sim_red_confirm_bill", "number", "RC-305").getJSONArray("items").size());
        // A missing or unknown number is reported as a tip, not an error.
        assertEquals("tip: 红字确认单编号必填。\n", click("\"businesstype\":\"10\""));
        assertEquals("tip: 红字确认单不存在。\n", click("\"businesstype\":\"10\",\"redconfirmbillno\":\"RC-999\""));
    }

    @Test
    void type12WritesPendingConfirmsIntoTheirBlueInvoicesOnce() throws Exception {
        // Type 3 over two days first, so that invoice 101 has remaining amounts for type 12 to
        // reduce.
        click("\"businesstype\":\"3\",\"starttime\":\"2026-03-01\",\"endtime\":\"2026-03-03\",\"invoicetype\":\"10xdp\",\"buyertype\":\"1\"");
        assertEquals("success: 修复成功2张红字确认单的原蓝票已开信息\n", click("\"businesstype\":\"12\""));
        JSONObject blue = invoice(101);
        // blue seqs start at 0: originseq 1 is seq 0; its two red rows (-30, -20) are merged
        assertDecimals(blue.getJSONArray("items").getJSONObject(0), "itemremainredamount,itemremainredtax,itemremainrednum", "50", "6.5", "5");
        // Row 1 loses RC-301's −100 and −2.5: 180 − 100 = 80, tax 23.4 − 13 = 10.4, quantity 5 −
        // 2.5 = 2.5.
        assertDecimals(blue.getJSONArray("items").getJSONObject(1), "itemremainredamount,itemremainredtax,itemremainrednum", "80", "10.4", "2.5");
        // The invoice totals follow the items: 50 + 80 = 130 and 6.5 + 10.4 = 16.9.
        assertDecimals(blue, "remainredamount,canredtaxamount", "130", "16.9");
        // The status stays 0 while an amount remains; invoice 102, used up, becomes 3.
        assertEquals("0", blue.getString("invoicestatus"));
        // RC-203 was logged before, so only RC-202 reaches blue 102 (seqs from 1) and uses it up
        assertDecimals(invoice(102), "remainredamount,canredtaxamount", "0", "0");
        assertEquals("3", invoice(102).getString("invoicestatus"));
        // The confirm item is now linked to blue item 1012, while RC-203's first item stays
        // unlinked.
        assertEquals(1012L, record(data, "sim_red_confirm_bill", "number", "RC-201").getJSONArray("items").getJSONObject(2).getLongValue("originalinvoiceitemid"));
        assertEquals(0L, record(data, "sim_red_confirm_bill", "number", "RC-203").getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
        // A callback log row for invoice 202 is what keeps RC-202 from being applied again.
        assertTrue(record(data, "invsm_botp_callback_log", "invoiceno", "202") != null);
        // A second run finds no pending confirm and leaves 101 at 130.
        assertEquals("success: 修复成功0张红字确认单的原蓝票已开信息\n", click("\"businesstype\":\"12\""));
        assertDecimals(invoice(101), "remainredamount", "130");
    }

    @Test
    void type12RefusesARepeatedClick() throws Exception {
        // the shared cache outlives a call: it is kept in the data file
        String text = new String(Files.readAllBytes(data), StandardCharsets.UTF_8).trim();
        // The last closing brace is replaced so a $cache entry can be added at the top level. It
        // sits under "imc", keyed by the name of the repair step, so the plugin finds its running
        // marker already set.
        Files.write(data, (text.substring(0, text.length() - 1) + ",\"$cache\":{\"imc\":{\"setRemainRedAmountFromRedConfirm\":"
                + "{\"value\":\"setRemainRedAmountFromRedConfirm\",\"expires\":0}}}}").getBytes(StandardCharsets.UTF_8));
        assertEquals("error: 请勿重复点击\n", click("\"businesstype\":\"12\""));
        // The refused click wrote nothing, so the confirm item is still unlinked.
        assertEquals(0L, record(data, "sim_red_confirm_bill", "number", "RC-201").getJSONArray("items").getJSONObject(0).getLongValue("originalinvoiceitemid"));
    }

    @Test
    void type12RollsBackAllThreeWritesWhenTheLogCannotBeSaved() throws Exception {
        // Type 3 first, so invoice 101 has 280 remaining before type 12 runs.
        click("\"businesstype\":\"3\",\"starttime\":\"2026-03-01\",\"endtime\":\"2026-03-03\",\"invoicetype\":\"10xdp\",\"buyertype\":\"1\"");
        // the store stays loaded after a run; the log table now refuses writes, like a failing database
        Store.data().put("invsm_botp_callback_log", new TreeMap<Long, DynamicObject>(Store.data().get("invsm_botp_callback_log")) {
            @Override
            public DynamicObject put(Long key, DynamicObject value) {
                throw new IllegalStateException("log table unavailable");
            }
        });
        // The plugin is built directly rather than through Runner, so this in-process Store with
        // its failing table is the one used.
        View view = new View();
        view.values.put("businesstype", "12");
        DataRepairPlugin plugIn = new DataRepairPlugin();
        plugIn.setView(view);
        plugIn.registerListener(new EventObject(view));
        // The failure reaches the caller as a KDBizException with a fixed message.
        KDBizException e = assertThrows(KDBizException.class, () -> plugIn.click(new EventObject(view.getControl("btnok"))));
        assertEquals("红字确认单的已开信息写入原蓝票失败", e.getMessage());
        // Amount, confirm link and log are all as before the click, so no partial write of the
        // three survives.
        assertEquals(0, new BigDecimal("280").compareTo(Store.get("sim_vatinvoice", 101).getBigDecimal("remainredamount")));
        assertEquals(0L, Store.get("sim_red_confirm_bill", 201).getDynamicObjectCollection("items").get(0).getLong("originalinvoiceitemid"));
        assertEquals(1, Store.data().get("invsm_botp_callback_log").size());
    }

    @Test
    void permissonTransfersOldPermissionsToTheNewForm() throws Exception {
        // The action reports its own name as a tip, then the upgrade result map as JSON: two old
        // rows moved, two rows added.
        assertEquals("tip: manualPermissionTransfer\nsuccess: {\"success\":true,\"log\":\"已转移2条旧权限记录，新增2条权限\"}\n",
                click("\"businesstype\":\"permisson\""));
        assertTrue(record(data, "sim_userperm_old", "id", 801).getBooleanValue("transferred"));
        JSONArray perms = JSON.parseObject(new String(Files.readAllBytes(data), StandardCharsets.UTF_8)).getJSONArray("sim_userperm");
        // New rows appear in order: user 1 issue, user 1 red, user 2 issue.
        assertEquals("[[1,\"issue\"],[1,\"red\"],[2,\"issue\"]]", JSON.toJSONString(perms.stream()
                .map(p -> new Object[]{((JSONObject) p).get("userid"), ((JSONObject) p).get("permitem")}).toArray()));
    }
}
