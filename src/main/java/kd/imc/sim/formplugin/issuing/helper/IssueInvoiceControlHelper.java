/*
 * Groups the bills, either one per bill or by a merge key, and builds one sim_vatinvoice per group
 * from its first bill's header and all of its bills' lines. Each invoice is saved and then linked
 * to each of its bills by a sim_bill_inv_relation record, and those bills move to the status
 * mapped from code "3". All bills are saved together after the loop, and only then are the
 * invoices queued, unless onlySave is set.
 */
package kd.imc.sim.formplugin.issuing.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;

// Turns invoice-application bills into waiting invoices (sim_vatinvoice) and queues them for issuing, the way the
// other issuing jobs do (IssueInvoiceMqHelper); the bills are then "issuing" (E).
public class IssueInvoiceControlHelper {
    /**
     * Header fields come from the group's first bill only, so among merged bills a differing
     * remark or drawer keeps the first bill's value; a field the invoice entity lacks is skipped.
     */
    private static final String[] HEAD = {"invoicetype", "salertaxno", "salername", "saleraddr", "salerbank", "buyername", "buyertaxno",
            "buyeraddr", "buyerbank", "buyerphone", "buyeremail", "buyerproperty", "drawer", "payee", "reviewer", "remark", "specialtype",
            "redreason", "infocode", "blueinvoicecode", "blueinvoiceno", "systemsource", "taxedtype", "iselepaper", "showbuyerbank", "showsalerbank",
            "jqbh", "hsbz"};
    /**
     * Line fields are copied without a field check, so each one must exist on both line entities.
     */
    private static final String[] ITEM = {"goodsname", "goodscode", "specification", "unit", "num", "unitprice", "taxunitprice", "amount",
            "tax", "taxamount", "taxrate", "rowtype", "taxpremark", "zzstsgl"};

    /**
     * mode: the issue source recorded on the invoices; onlySave: build and save the invoices without queueing them;
     * merge: bills of the same seller, buyer, invoice type, sign and special business become one invoice.
     */
    public static List<DynamicObject> issueInvoice(DynamicObject[] bills, int mode, boolean onlySave, boolean merge) {
        // LinkedHashMap keeps groups in the order in which their first bill appears, so the
        // invoices are returned in that order.
        Map<String, List<DynamicObject>> groups = new LinkedHashMap<>();
        for (DynamicObject bill : bills) {
            // Without merge, the pk makes every bill its own group; with merge, billproperties is
            // part of the key, so a group never mixes red and blue bills.
            String key = merge ? String.join("|", bill.getString("salertaxno"), bill.getString("buyertaxno"), bill.getString("buyername"),
                    bill.getString("invoicetype"), bill.getString("billproperties"), bill.getString("specialtype")) : String.valueOf(bill.getPkValue());
            groups.computeIfAbsent(key, k -> new ArrayList<>()).add(bill);
        }
        List<DynamicObject> invoices = new ArrayList<>();
        for (List<DynamicObject> group : groups.values()) {
            DynamicObject invoice = buildInvoice(group, mode);
            // The invoice is saved before its relations, which record its pk and bill number.
            ImcSaveServiceHelper.save(invoice);
            invoices.add(invoice);
            for (DynamicObject bill : group) {
                DynamicObject relation = BusinessDataServiceHelper.newDynamicObject("sim_bill_inv_relation");
                relation.set("sbillid", bill.getPkValue());
                relation.set("sbillno", bill.getString("billno"));
                relation.set("stable", "sim_original_bill");
                relation.set("tbillid", invoice.getPkValue());
                relation.set("ttable", "sim_vatinvoice");
                relation.set("tbillno", invoice.getString("billno"));
                ImcSaveServiceHelper.save(relation);
                // The comprehensive status is derived from the new bill status, so this line must
                // come first.
                bill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "3"));
                bill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(bill.getString("billstatus")));
            }
        }
        // Bill status changes are persisted only here, once every invoice and relation has been
        // saved.
        ImcSaveServiceHelper.update(bills);
        if (!onlySave) {
            // With onlySave, the invoices stay saved but are not queued.
            IssueInvoiceMqHelper.submitInvoice2MQ(invoices.toArray(new DynamicObject[0]));
        }
        return invoices;
    }

    private static DynamicObject buildInvoice(List<DynamicObject> group, int mode) {
        DynamicObject first = group.get(0);
        DynamicObject invoice = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        for (String field : HEAD) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(invoice, field)) {
                invoice.set(field, first.get(field));
            }
        }
        invoice.set("orderno", UUID.randomUUID());
        // Merged bills B1 and B2 give the bill number "B1,B2".
        invoice.set("billno", group.stream().map(b -> b.getString("billno")).collect(Collectors.joining(",")));
        invoice.set("orgid", DynamicObjectUtil.getDynamicObjectLongValue(first.get("orgid")));
        invoice.set("issuesource", String.valueOf(mode));
        // Only billproperties "-1" gives a red invoice; any other value, null included, gives
        // blue.
        invoice.set("issuetype", ("-1".equals(first.getString("billproperties")) ? IssueType.RED_INVOICE : IssueType.BLUE_INVOICE).getTypeCode());
        invoice.set("issuestatus", IssueStatusEnum.none.getCode());
        invoice.set("createtime", new Date());
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        DynamicObjectCollection items = invoice.getDynamicObjectCollection("items");
        for (DynamicObject bill : group) {
            // A null amount or tax on any bill throws here. Example: bills of 100 with 13 tax and
            // 200 with 26 tax give invoiceamount 300, totaltax 39 and totalamount 339.
            amount = amount.add(bill.getBigDecimal("invoiceamount"));
            tax = tax.add(bill.getBigDecimal("totaltax"));
            for (DynamicObject billItem : bill.getDynamicObjectCollection("sim_original_bill_item")) {
                DynamicObject item = items.addNew();
                // seq follows the collection size, so numbering runs 1, 2, 3 across all bills of
                // the group, continuing after the previous bill's last line.
                item.set("seq", items.size());
                for (String field : ITEM) {
                    item.set(field, billItem.get(field));
                }
            }
        }
        invoice.set("invoiceamount", amount);
        invoice.set("totaltax", tax);
        invoice.set("totalamount", amount.add(tax));
        return invoice;
    }
}
