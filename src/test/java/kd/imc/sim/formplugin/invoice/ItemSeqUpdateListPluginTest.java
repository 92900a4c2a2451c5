/*
 * Tests ItemSeqUpdateListPlugin's list actions on small JSON data files. Upload saves renumbering
 * tasks, start renumbers invoice items in id order and moves each task's cursor, stop sets a cache
 * flag, and showmsg reports the last invoice handled. Two cases use a larger file of 1001
 * invoices. There, a second request is made while the first batch runs, by polling the shared
 * cache under the Store.class monitor.
 */
package kd.imc.sim.formplugin.invoice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.fileservice.FileService;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.host.Runner;
import kd.bos.host.Store;
import kd.bos.host.View;
import kd.imc.bdm.common.util.CacheHelper;

/** The item-renumbering list jobs, driven the way the host joins the list plug-in. */
class ItemSeqUpdateListPluginTest {
    private static final String PLUGIN = ItemSeqUpdateListPlugin.class.getName();
    /**
     * The seller tax number that the tasks target.
     */
    private static final String TAX = "91330100TEST00001A";

    @TempDir
    Path dir;

    /** Invoices 101, 102 (buyertype 15), 103 (buyertype 1) of TAX and 104 of another seller; items out of id order. */
    private Path data(String tasks) throws Exception {
        // Invoices 101–103 belong to TAX, 104 to another seller. Item ids are not in seq order, so
        // renumbering by id is visible.
        String text = "{\"sim_vatinvoice\": ["
                + "{\"id\":101,\"salertaxno\":\"" + TAX + "\",\"buyertype\":\"15\",\"items\":[{\"id\":30,\"seq\":1},{\"id\":10,\"seq\":2},{\"id\":20,\"seq\":3}]},"
                + "{\"id\":102,\"salertaxno\":\"" + TAX + "\",\"buyertype\":\"15\",\"items\":[{\"id\":60,\"seq\":5},{\"id\":40,\"seq\":5},{\"id\":50,\"seq\":5}]},"
                + "{\"id\":103,\"salertaxno\":\"" + TAX + "\",\"buyertype\":\"1\",\"items\":[{\"id\":90,\"seq\":7},{\"id\":80,\"seq\":7}]},"
                + "{\"id\":104,\"salertaxno\":\"91440300TEST00002B\",\"buyertype\":\"15\",\"items\":[{\"id\":120,\"seq\":9},{\"id\":110,\"seq\":9}]}"
                + "], \"sim_itemseq_update\": " + tasks + "}";
        return write("data.json", text);
    }

    private Path write(String name, String text) throws Exception {
        return Files.write(dir.resolve(name), text.getBytes(StandardCharsets.UTF_8));
    }

    private static JSONObject read(Path file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(file), StandardCharsets.UTF_8));
    }

    /**
     * Throws instead of returning null, so a missing record fails with its entity and id.
     */
    private static JSONObject record(JSONObject data, String entity, long id) {
        for (Object r : data.getJSONArray(entity)) {
            if (((JSONObject) r).getLongValue("id") == id) {
                return (JSONObject) r;
            }
        }
        throw new AssertionError("no " + entity + " " + id);
    }

    /** item id -> seq of one invoice. */
    private static Map<Long, Integer> seqs(JSONObject data, long invoice) {
        Map<Long, Integer> m = new LinkedHashMap<>();
        for (Object r : record(data, "sim_vatinvoice", invoice).getJSONArray("items")) {
            m.put(((JSONObject) r).getLong("id"), ((JSONObject) r).getInteger("seq"));
        }
        return m;
    }

    /**
     * Takes id, seq pairs: map(30, 2, 10, 0) gives {30=2, 10=0}. Map equality ignores order, so
     * only the pairs matter.
     */
    private static Map<Long, Integer> map(long... idSeq) {
        Map<Long, Integer> m = new LinkedHashMap<>();
        for (int i = 0; i < idSeq.length; i += 2) {
            m.put(idSeq[i], (int) idSeq[i + 1]);
        }
        return m;
    }

    @Test
    void uploadSavesOnePendingTaskPerRowWithTaxNo() throws Exception {
        Path file = data("[]");
        // The second row has an empty tax number, so only the first becomes a task.
        Path upload = write("tasks.json", "[{\"taxno\":\"" + TAX + "\",\"startid\":7,\"condition\":\"\"},{\"taxno\":\"\",\"startid\":0}]");

        String out = Runner.run(file.toString(), "list", PLUGIN, "upload", upload.toString());

        assertEquals("tip: 成功\n", out);
        JSONArray tasks = read(file).getJSONArray("sim_itemseq_update");
        assertEquals(1, tasks.size());
        assertEquals(TAX, tasks.getJSONObject(0).getString("taxno"));
        assertEquals(7L, tasks.getJSONObject(0).getLongValue("startid"));
        assertEquals("0", tasks.getJSONObject(0).getString("status"));
        // The uploaded file is removed from the file service once it has been read.
        assertFalse(FileService.file("tasks.json").exists());
    }

    @Test
    void startRenumbersItemsInIdOrderAndFinishesTheTask() throws Exception {
        Path file = data("[{\"id\":1,\"taxno\":\"" + TAX + "\",\"startid\":0,\"condition\":\"\",\"status\":\"0\"}]");

        // The trailing "1" selects task id 1.
        Runner.run(file.toString(), "list", PLUGIN, "item", "start", "1");

        JSONObject d = read(file);
        // Seqs count from 0 in item-id order: ids 10, 20, 30 get 0, 1, 2.
        assertEquals(map(30, 2, 10, 0, 20, 1), seqs(d, 101));
        assertEquals(map(60, 2, 40, 0, 50, 1), seqs(d, 102));
        assertEquals(map(90, 7, 80, 7), seqs(d, 103)); // buyertype 1 is not taken without a condition
        assertEquals(map(120, 9, 110, 9), seqs(d, 104)); // another seller
        assertEquals("1", record(d, "sim_itemseq_update", 1).getString("status"));
        // The finished task's cursor is the last invoice it handled, 102.
        assertEquals(102L, record(d, "sim_itemseq_update", 1).getLongValue("startid"));
    }

    @Test
    void stopSetsTheStopFlag() throws Exception {
        Path file = data("[]");

        Runner.run(file.toString(), "list", PLUGIN, "item", "stop");

        // The flag lives in the shared cache, under "imc" and the plugin's key.
        assertEquals("stop", read(file).getJSONObject("$cache").getJSONObject("imc")
                .getJSONObject("ItemSeqUpdateListPlugin").getString("value"));
    }

    @Test
    void showmsgShowsTheLastSubmittedTaxNoAndInvoice() throws Exception {
        Path file = data("[{\"id\":1,\"taxno\":\"" + TAX + "\",\"startid\":0,\"condition\":\"\",\"status\":\"0\"}]");
        Runner.run(file.toString(), "list", PLUGIN, "item", "start");

        // The last submitted value is the tax number and the invoice id joined by "-".
        assertEquals("tip: " + TAX + "-102\n", Runner.run(file.toString(), "list", PLUGIN, "item", "showmsg"));
    }

    @Test
    void conditionReplacesTheBuyerTypeRuleAndTheCursorSkipsDoneInvoices() throws Exception {
        Path file = data("[{\"id\":1,\"taxno\":\"" + TAX + "\",\"startid\":0,\"status\":\"0\","
                + "\"condition\":\"[{\\\"property\\\":\\\"buyertype\\\",\\\"cp\\\":\\\"=\\\",\\\"value\\\":\\\"1\\\"},{\\\"property\\\":\\\"\\\"}]\"},"
                + "{\"id\":2,\"taxno\":\"" + TAX + "\",\"startid\":101,\"condition\":\"\",\"status\":\"0\"},"
                + "{\"id\":3,\"taxno\":\"" + TAX + "\",\"startid\":0,\"condition\":\"\",\"status\":\"0\"}]");

        // Tasks 1 and 2 are selected; task 3 is left out.
        Runner.run(file.toString(), "list", PLUGIN, "item", "start", "1", "2");

        JSONObject d = read(file);
        // Task 1's condition takes buyertype 1, so invoice 103 is renumbered.
        assertEquals(map(90, 1, 80, 0), seqs(d, 103));
        // Task 2's cursor of 101 skips 101, but it still renumbers 102.
        assertEquals(map(30, 1, 10, 2, 20, 3), seqs(d, 101)); // below task 2's cursor
        assertEquals(map(60, 2, 40, 0, 50, 1), seqs(d, 102));
        assertEquals(103L, record(d, "sim_itemseq_update", 1).getLongValue("startid"));
        assertEquals("0", record(d, "sim_itemseq_update", 3).getString("status")); // not selected
    }

    /** 1001 invoices of one seller, two items each, and its pending task 5000; started, and once the first batch has begun,
     * a second request does its part (atomically, before the batch can end), given the last submitted invoice id. */
    private Path duringTheFirstBatch(String tax, java.util.function.LongConsumer secondRequest) throws Exception {
        // Each invoice has items id*10+2 and id*10+1, both with seq 5. Invoice 7, for example, has
        // items 72 and 71.
        StringBuilder invoices = new StringBuilder();
        for (int id = 1; id <= 1001; id++) {
            invoices.append(id == 1 ? "" : ",").append("{\"id\":").append(id).append(",\"salertaxno\":\"").append(tax)
                    .append("\",\"buyertype\":\"15\",\"items\":[{\"id\":").append(id * 10 + 2).append(",\"seq\":5},{\"id\":")
                    .append(id * 10 + 1).append(",\"seq\":5}]}");
        }
        Path file = write("big.json", "{\"sim_vatinvoice\":[" + invoices + "],\"sim_itemseq_update\":[{\"id\":5000,\"taxno\":\""
                + tax + "\",\"startid\":0,\"condition\":\"\",\"status\":\"0\"}]}");
        // The run goes on a separate thread so this thread can act while it is mid-batch.
        Thread start = new Thread(() -> {
            try {
                Runner.run(file.toString(), "list", PLUGIN, "item", "start");
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        start.start();
        // Polls every millisecond. The cache read and the second request happen under the
        // Store.class monitor, which is what the doc comment calls atomic.
        for (boolean done = false; !done; Thread.sleep(1)) {
            synchronized (Store.class) {
                String last = CacheHelper.get("ItemSeqUpdateListPluginId");
                if (last != null && last.startsWith(tax)) {
                    // The invoice id is parsed from the text after the tax number and its dash.
                    secondRequest.accept(Long.parseLong(last.substring(tax.length() + 1)));
                    done = true;
                }
            }
        }
        start.join();
        return file;
    }

    @Test
    void stopFlagEndsTheRunAfterTheCurrentBatch() throws Exception {
        Path file = duringTheFirstBatch("91330100TEST00003C", last -> {
            View view = new View();
            ItemSeqUpdateListPlugin plugIn = new ItemSeqUpdateListPlugin();
            plugIn.setView(view);
            plugIn.registerListener(new EventObject(view));
            plugIn.itemClick(new ItemClickEvent(view.<Toolbar>getControl("toolbarap"), "stop"));
        });

        JSONObject d = read(file);
        // Invoice 1000 was in the begun batch and got renumbered, while 1001 kept seq 5. The first
        // batch therefore covers invoices 1 to 1000.
        assertEquals(map(10002, 1, 10001, 0), seqs(d, 1000)); // the begun batch finished
        assertEquals(map(10012, 5, 10011, 5), seqs(d, 1001)); // the next batch never ran
        assertEquals("0", record(d, "sim_itemseq_update", 5000).getString("status"));
        // The task stays pending, with its cursor at the end of the finished batch.
        assertEquals(1000L, record(d, "sim_itemseq_update", 5000).getLongValue("startid"));
    }

    @Test
    void anInvoiceThatFailsKeepsTheTaskPendingBeforeIt() throws Exception {
        long[] failing = new long[1];
        // an invoice deleted after the batch was queried cannot be loaded: its renumbering fails
        Path file = duringTheFirstBatch("91330100TEST00004D", last -> Store.delete("sim_vatinvoice", failing[0] = last + 2));

        JSONObject task = record(read(file), "sim_itemseq_update", 5000);
        assertEquals("0", task.getString("status"));
        // The cursor stays below the failed invoice, so a later run reaches it again.
        assertTrue(task.getLongValue("startid") < failing[0], task.toJSONString());
    }
}
