package kd.imc.sim.formplugin.match;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.sim.common.constant.table.MatchBillConstant;

import org.apache.commons.lang3.StringUtils;

// Matching on pushed bills: drawer strategy, invoice type rules, blue invoices for red bills.
public class BillMatchHelper {
    private static final String[] PEOPLE = {"drawer", "payee", "reviewer"};

    // the first strategy for the bill's source system (blank: any) or else the default; a "1" in its drawerstrategy
    // ("drawer,payee,reviewer") takes that person from the strategy when it names one
    public void matchDrawer(DynamicObject bill, DynamicObject[] strategies, DynamicObject defaultStrategy) {
        DynamicObject strategy = defaultStrategy;
        for (DynamicObject s : strategies) {
            String source = s.getString("systemsource");
            if (StringUtils.isBlank(source) || source.equals(bill.getString("systemsource"))) {
                strategy = s;
                break;
            }
        }
        String[] flags = StringUtils.split(strategy.getString("drawerstrategy"), ',');
        for (int i = 0; i < PEOPLE.length && i < flags.length; i++) {
            String person = strategy.getString(PEOPLE[i]);
            if ("1".equals(flags[i].trim()) && StringUtils.isNotBlank(person)) {
                bill.set(PEOPLE[i], person);
            }
        }
    }

    // a bill without invoice type takes that of the first rule (by priority) whose filter_tag conditions it meets:
    // a JSON object of bill properties and values, blank = every bill
    public void matchInvoiceType(BillVo bill, DynamicObject[] invoiceTypeManage) {
        if (StringUtils.isNotBlank(bill.getInvoiceType())) {
            return;
        }
        JSONObject billJson = (JSONObject) JSON.toJSON(bill);
        for (DynamicObject rule : invoiceTypeManage) {
            String tag = rule.getString("filter_tag");
            JSONObject conditions = StringUtils.isBlank(tag) ? new JSONObject() : JSON.parseObject(tag);
            boolean met = conditions.entrySet().stream()
                    .allMatch(c -> String.valueOf(c.getValue()).equals(String.valueOf(billJson.get(c.getKey()))));
            if (met) {
                bill.setInvoiceType(rule.getString("invoicetype"));
                return;
            }
        }
    }

    // type "0" (on push): a red bill waiting to be matched takes the newest blue invoice of the same seller and buyer
    // whose remaining red amount covers it
    public void matchAll(List<DynamicObject> bills, String type) {
        String waiting = MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode();
        for (DynamicObject bill : bills) {
            if (!"0".equals(type) || !waiting.equals(bill.getString("matchstatus"))) {
                continue;
            }
            BigDecimal amount = bill.getBigDecimal("invoiceamount").abs();
            DynamicObject[] blues = BusinessDataServiceHelper.load("sim_vatinvoice", "invoicecode,invoiceno,invoicetype,issuetime,remainredamount",
                    new QFilter("salertaxno", "=", bill.getString("salertaxno")).and("buyertaxno", "=", bill.getString("buyertaxno"))
                            .and("remainredamount", ">=", amount).toArray(), "issuetime desc");
            if (blues.length > 0) {
                bill.set("blueinvoicecode", blues[0].getString("invoicecode"));
                bill.set("blueinvoiceno", blues[0].getString("invoiceno"));
                bill.set("blueinvoicetype", blues[0].getString("invoicetype"));
                bill.set("originalissuetime", blues[0].get("issuetime"));
                bill.set("matchstatus", MatchBillConstant.MatchStatusEnum.MATCHED.getCode());
            }
        }
    }
}
