/*
 * Checks bills against the enabled risk rules of one action and reports which bills are held and
 * why. riskControl loads the rules once, runs every bill through hit against every rule, and joins
 * the names of the rules each bill matched. getApiResult turns the resulting billno-to-reasons map
 * into a failure response, or null when nothing matched. The single-bill entry points wrap one
 * bill in a list and chain the two steps.
 */
package kd.imc.sim.formplugin.risk.control;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.vo.openapi.ResponseVo;

// Risk rules (sim_risk_control_rule) that hold back issuing or red-flushing: ruletype "1" a buyer tax no on the list
// (ruletext), "2" a price-tax total above rulevalue.
public class BillRiskControlService {
    public static final String RISK_CODE = "2401";

    // {"DATA_BIZ_NO_MAP": {billno: reasons}, "DATA_BIZ_KEY_ARR": Set of the held bills' ids}
    public static JSONObject riskControl(List<DynamicObject> bills, String entity, RiskControlRecordConstant.ExecuteActionEnum action) {
        // Only enabled rules whose action code equals the given action are loaded. They are loaded
        // once per call and reused for every bill.
        DynamicObject[] rules = BusinessDataServiceHelper.load("sim_risk_control_rule", "name,ruletype,ruletext,rulevalue,action,enable",
                new QFilter("enable", "=", Boolean.TRUE).and("action", "=", action.getCode()).toArray());
        // The ordered JSONObject keeps insertion order, so the held bills, and later their
        // messages, follow the order of the input list.
        JSONObject hits = new JSONObject(true);
        Set<Object> keys = new HashSet<>();
        for (DynamicObject bill : bills) {
            StringBuilder reasons = new StringBuilder();
            for (DynamicObject rule : rules) {
                if (hit(rule, bill)) {
                    // The full-width semicolon goes only between names. For example, a bill that
                    // hits rules "A" and "B" gets "A；B".
                    reasons.append(reasons.length() == 0 ? "" : "；").append(rule.getString("name"));
                }
            }
            // A bill that hits no rule appears in neither part of the result.
            if (reasons.length() > 0) {
                // Reasons are keyed by billno, so of two bills with the same number only the later
                // one's reasons remain, while keys still holds both ids.
                hits.put(bill.getString("billno"), reasons.toString());
                keys.add(bill.getPkValue());
            }
        }
        JSONObject result = new JSONObject();
        result.put("DATA_BIZ_NO_MAP", hits);
        result.put("DATA_BIZ_KEY_ARR", keys);
        return result;
    }

    private static boolean hit(DynamicObject rule, DynamicObject bill) {
        BigDecimal total = bill.getBigDecimal("totalamount");
        switch (rule.getString("ruletype")) {
            case "1":
                String buyer = bill.getString("buyertaxno");
                // Commas are wrapped around both the list and the tax number, so only whole
                // entries match. ruletext "A1,B2" matches buyer "B2" but not "B". An empty buyer
                // tax number never matches.
                return !buyer.isEmpty() && ("," + rule.getString("ruletext") + ",").contains("," + buyer + ",");
            case "2":
                // The absolute value is compared, so negative totals count by size. With rulevalue
                // 1000, a total of -1200 hits; a total of exactly 1000 does not.
                return total.abs().compareTo(rule.getBigDecimal("rulevalue")) > 0;
            default:
                return false;
        }
    }

    // null when nothing was held, else a fail naming each held bill and why
    public static ApiResult getApiResult(JSONObject dataBizJson) {
        // A null or empty map yields null, meaning no bill was held.
        if (dataBizJson == null || dataBizJson.isEmpty()) {
            return null;
        }
        StringBuilder msg = new StringBuilder();
        // One localized sentence per held bill is appended in map order, with the bill number and
        // its joined rule names filled in.
        dataBizJson.forEach((billNo, reasons) -> msg.append(String.format(ResManager.loadKDString("单据%1$s触发风控规则：%2$s。",
                "BillRiskControlService_0", "imc-sim-formplugin"), billNo, reasons)));
        return ResponseVo.fail(RISK_CODE, msg.toString());
    }

    public static ApiResult riskControlSingleApi(DynamicObject bill, String entity, RiskControlRecordConstant.ExecuteActionEnum action) {
        // Only the billno-to-reasons map is passed on, so the result is null when this bill hit no
        // rule.
        return getApiResult(riskControl(Collections.singletonList(bill), entity, action).getJSONObject("DATA_BIZ_NO_MAP"));
    }

    public static ApiResult riskControlSingleOpenApi(DynamicObject bill, String entity, RiskControlRecordConstant.ExecuteActionEnum action) {
        // Gives the same result as riskControlSingleApi for the same arguments.
        return riskControlSingleApi(bill, entity, action);
    }
}
