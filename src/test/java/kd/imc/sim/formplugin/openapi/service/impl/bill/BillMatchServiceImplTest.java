/*
 * Runs BillMatchServiceImpl end to end through Runner on the example match data, then checks both
 * the JSON reply and the sim_billmatch_data rows that the run writes back. Each test must load
 * `data` before its first call, and it may edit `data` between calls. call writes `data` to a
 * fresh temp file, sends the bills as the request's "data" string, runs the service and refreshes
 * `saved` from the same file. fail asserts that the batch was refused and that no row was written,
 * then returns the message, so the tests read as pairs of input and expected error text.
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
import kd.imc.bdm.common.constant.ApiErrCodeEnum;

class BillMatchServiceImplTest {
    /**
     * Class name passed to Runner to pick the service under test.
     */
    private static final String SERVICE = BillMatchServiceImpl.class.getName();
    private static final String DIR = "examples/bill-match/";

    /**
     * Mutable fixture that must be set before the first call, or call fails on it. Edits made
     * between calls carry into every later call in the same test, because call writes out the
     * whole object each time.
     */
    private JSONObject data;
    /**
     * Replaced by every call, and empty when the run left no sim_billmatch_data array in the file.
     */
    private JSONArray saved;

    private static JSONObject read(String file) throws Exception {
        return JSON.parseObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
    }

    // runs processer on the example data (after any change to `data`) with the given bills; keeps what was saved
    private JSONObject call(JSONArray bills) throws Exception {
        // New temp files for each call, so runs share nothing except what is in `data`.
        File dataFile = File.createTempFile("bm-data", ".json");
        File requestFile = File.createTempFile("bm-req", ".json");
        Files.write(dataFile.toPath(), data.toJSONString().getBytes(StandardCharsets.UTF_8));
        JSONObject request = new JSONObject();
        // The bills go into the request as a JSON string, not as a nested array.
        request.put("data", bills.toJSONString());
        Files.write(requestFile.toPath(), request.toJSONString().getBytes(StandardCharsets.UTF_8));
        String out = Runner.run(dataFile.getPath(), "api", SERVICE, requestFile.getPath());
        // Read back from the data file after the run, so `saved` shows what the run stored rather
        // than what was sent.
        JSONArray rows = read(dataFile.getPath()).getJSONArray("sim_billmatch_data");
        saved = rows == null ? new JSONArray() : rows;
        return JSON.parseObject(out.trim());
    }

    private JSONObject bill(String key, String value) {
        // Baseline red-reason-2 bill with one negative line: detailId 1, goods G001, quantity -1,
        // amount -10. fastjson accepts the unquoted keys and single quotes. The key and value
        // passed in then add or replace one field, for example bill("orgCode", "ORG01").
        JSONObject bill = JSON.parseObject("{billNo:'B1',redReason:'2',buyerName:'上海丙实业有限公司',"
                + "items:[{detailId:'1',goodsCode:'G001',num:'-1',amount:'-10'}]}");
        bill.put(key, value);
        return bill;
    }

    private JSONObject call(JSONObject... bills) throws Exception {
        // Round-trips the varargs through JSON to get a JSONArray, so calling with no bills sends
        // "[]".
        return call(JSON.parseArray(JSON.toJSONString(bills)));
    }

    private String fail(JSONObject... bills) throws Exception {
        JSONObject result = call(bills);
        assertFalse(result.getBooleanValue("success"), result.toJSONString());
        assertTrue(saved.isEmpty());
        return result.getString("message");
    }

    @Test
    void registersBillsAndReturnsBatchNo() throws Exception {
        data = read(DIR + "data.json");
        JSONObject result = call(read(DIR + "request.json").getJSONArray("data"));
        assertTrue(result.getBooleanValue("success"), result.toJSONString());
        String batchNo = result.getString("data");
        // Expected batch-number shape: BM_, seventeen digits, an underscore, then four digits.
        assertTrue(batchNo.matches("BM_\\d{17}_\\d{4}"), batchNo);
        assertEquals(2, saved.size());
        JSONObject first = saved.getJSONObject(0);
        assertEquals(batchNo, first.getString("batchno"));
        assertEquals("RB-2026-001", first.getString("billno"));
        assertEquals("0", first.getString("matchstatus"));
        // The response snapshot stored with the row carries the same status as the matchstatus
        // column.
        assertEquals("0", JSON.parseObject(first.getString("responsedata_tag")).getString("matchStatus"));
        // requestdata_tag holds the resolved request: org, seller and buyer tax numbers, the
        // chosen setting and the enriched items.
        JSONObject dto = JSON.parseObject(first.getString("requestdata_tag"));
        assertEquals(201L, dto.getLongValue("orgId"));
        assertEquals("91330100MA27XAAA1K", dto.getString("salerTaxNo"));
        assertEquals("91310000MA1FCCC33M", dto.getString("buyerTaxNo"));
        assertEquals(501L, dto.getJSONObject("config").getLongValue("settingId"));
        JSONObject item = dto.getJSONArray("items").getJSONObject(0);
        // The stored item holds a 19-digit tax code in goodsCode and keeps the goods number G001
        // in spbm.
        assertEquals("1090512990000000000", item.getString("goodsCode"));
        assertEquals("G001", item.getString("spbm"));
        assertEquals("*计算机外部设备*激光打印机", item.getString("goodsName"));
        assertEquals("合同A", item.getJSONObject("itemExtJson").getString("extrafield"));
        dto = JSON.parseObject(saved.getJSONObject(1).getString("requestdata_tag"));
        assertEquals(202L, dto.getLongValue("orgId"));
        assertEquals(502L, dto.getJSONObject("config").getLongValue("settingId"));
    }

    @Test
    void oneInvalidBillSavesNothing() throws Exception {
        data = read(DIR + "data.json");
        JSONObject bad = bill("orgCode", "ORG01");
        bad.put("billNo", "B 2");
        // The first bill is valid and the second has a space in its bill number. The whole batch
        // is refused, the valid bill included, and nothing is stored.
        JSONObject result = call(bill("orgCode", "ORG01"), bad);
        assertEquals("单据编号只能使用：数字、英文、下划线、-", result.getString("message"));
        assertTrue(saved.isEmpty());
        // With no bills the request carries an empty array, which gives the empty-batch message.
        assertEquals(ApiErrCodeEnum.BILL_MATCH_EMPTY.getMsg(), fail());
    }

    @Test
    void sellerByOrgCodeTaxNoOrName() throws Exception {
        data = read(DIR + "data.json");
        // A seller found by name alone resolves to org 202 and that org's tax number.
        assertTrue(call(bill("sellerName", "杭州乙贸易有限公司")).getBooleanValue("success"));
        JSONObject dto = JSON.parseObject(saved.getJSONObject(0).getString("requestdata_tag"));
        assertEquals(202L, dto.getLongValue("orgId"));
        assertEquals("91330100MA27XBBB2L", dto.getString("salerTaxNo"));
        data = read(DIR + "data.json");
        // Each following fail runs on the reloaded data, and the records added further down stay
        // in `data` for the rest of this test.
        assertEquals("组织编号填写错误或未录入", fail(bill("orgCode", "ORG09")));
        JSONObject mismatch = bill("orgCode", "ORG01");
        mismatch.put("salerTaxNo", "91330100MA27XBBB2L");
        // Org ORG01 paired with org 202's tax number: both values exist, but they don't belong
        // together.
        assertEquals("组织编号与销方税号不匹配", fail(mismatch));
        assertEquals("销方税号填写错误", fail(bill("salerTaxNo", "91330100MA27XZZZ9Z")));
        assertEquals("销方名称填写错误", fail(bill("sellerName", "无此公司")));
        // A second org under enterprise 102 makes that enterprise's tax number ambiguous, so a
        // bill that gives only the tax number must also give an org code.
        data.getJSONArray("bdm_org").add(JSON.parseObject("{id:203,number:'ORG03',epinfo:102}"));
        assertEquals("此税号分配给多个组织使用，必须填写组织编码", fail(bill("salerTaxNo", "91330100MA27XBBB2L")));
        // Adds an enterprise record that no org points to.
        data.getJSONArray("bdm_enterprise_baseinfo").add(JSON.parseObject("{id:103,number:'91330100MA27XCCC3M'}"));
        assertEquals("此税号未分配给组织使用", fail(bill("salerTaxNo", "91330100MA27XCCC3M")));
    }

    @Test
    void configSearchOrderAndMissingConfig() throws Exception {
        data = read(DIR + "data.json");
        // reason 3: only the shared strategy-5 setting fits, until the org gets a strategy-2 one
        call(bill("orgCode", "ORG01").fluentPut("redReason", "3"));
        assertEquals(502L, JSON.parseObject(saved.getJSONObject(0).getString("requestdata_tag")).getJSONObject("config").getLongValue("settingId"));
        // Adds an org-specific setting for org 201 and reason 3. Once it exists, the same bill
        // picks 503 instead of the shared 502.
        data.getJSONArray("bdm_match_ori_inv_setting").add(JSON.parseObject(
                "{id:503,orgid:201,ctrlstrategy:'2',redreason:'3',matchstandard:'2',modifytime:'2026-01-01 00:00:00'}"));
        call(bill("orgCode", "ORG01").fluentPut("redReason", "3"));
        assertEquals(503L, JSON.parseObject(saved.getJSONObject(0).getString("requestdata_tag")).getJSONObject("config").getLongValue("settingId"));
        // Reload to drop setting 503 before the missing-config checks.
        data = read(DIR + "data.json");
        assertEquals("请先创建或完善-负数匹配原蓝票配置", fail(bill("orgCode", "ORG01").fluentPut("redReason", "9")));
        // A setting for reason 9 now exists but has no matchstandard, which gives a different
        // message from having no setting at all.
        data.getJSONArray("bdm_match_ori_inv_setting").add(JSON.parseObject("{id:504,orgid:201,ctrlstrategy:'7',redreason:'9'}"));
        assertEquals("匹配基准为空，请先完善-负数匹配原蓝票配置", fail(bill("orgCode", "ORG01").fluentPut("redReason", "9")));
    }

    @Test
    void goodsByNameAndRepeatedItemIds() throws Exception {
        data = read(DIR + "data.json");
        JSONObject byName = bill("orgCode", "ORG01");
        // Without a goods code the line is matched by goods name, and an unknown name is refused.
        byName.getJSONArray("items").getJSONObject(0).fluentRemove("goodsCode").put("goodsName", "无此商品");
        assertEquals("明细商品名称与商品编码未在系统中配置，请补充完整", fail(byName));
        byName.getJSONArray("items").getJSONObject(0).put("goodsName", "激光打印机");
        // Adds a second goods record under that name, so the name alone now matches more than one
        // record.
        data.getJSONArray("bdm_goods_info").add(JSON.parseObject("{id:403,number:'G003',name:'激光打印机',taxcode:301}"));
        assertEquals("明细中商品名称对应多个商品，请填写商品编码", fail(byName));
        JSONObject repeated = bill("orgCode", "ORG01");
        // The clone keeps detailId 1, so both lines share the same id.
        repeated.getJSONArray("items").add(repeated.getJSONArray("items").getJSONObject(0).clone());
        assertEquals("明细ID必传且唯一", fail(repeated));
    }
}
