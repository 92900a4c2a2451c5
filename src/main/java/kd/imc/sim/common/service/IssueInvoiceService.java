package kd.imc.sim.common.service;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Issuing invoices: the invoice-side bookkeeping around an issue.
 */
public class IssueInvoiceService {

    /** (bill-push) The bill's tax org: the org its org declares tax through, else the org itself. */
    public static void updateTaxOrg(DynamicObject bill) {
        DynamicObject org = bill.getDynamicObject("orgid");
        if (org != null) {
            DynamicObject taxOrg = org.getDynamicObject("taxorg");
            bill.set("taxorg", taxOrg != null ? taxOrg : org);
        }
    }

    /**
     * Resets a blue invoice's remaining red-creditable amounts (not saved): the header from invoiceamount and
     * totaltax, each line from its amount, tax and num; a discount row (rowtype "1") counts against the
     * discounted row (rowtype "2") before it. A fully red-credited invoice (invoicestatus "3") keeps nothing.
     */
    public static void setBlueInvoiceRemainRedAmount(DynamicObject blueInvoice) {
        boolean allRed = "3".equals(blueInvoice.getString("invoicestatus"));
        blueInvoice.set("remainredamount", allRed ? BigDecimal.ZERO : blueInvoice.getBigDecimal("invoiceamount"));
        blueInvoice.set("canredtaxamount", allRed ? BigDecimal.ZERO : blueInvoice.getBigDecimal("totaltax"));
        DynamicObject discountedItem = null;
        for (DynamicObject item : blueInvoice.getDynamicObjectCollection("items")) {
            boolean discount = "1".equals(item.getString("rowtype")) && discountedItem != null;
            if (discount && !allRed) {
                discountedItem.set("itemremainredamount", discountedItem.getBigDecimal("itemremainredamount").add(item.getBigDecimal("amount")));
                discountedItem.set("itemremainredtax", discountedItem.getBigDecimal("itemremainredtax").add(item.getBigDecimal("tax")));
            }
            boolean keep = !discount && !allRed;
            item.set("itemremainredamount", keep ? item.getBigDecimal("amount") : BigDecimal.ZERO);
            item.set("itemremainredtax", keep ? item.getBigDecimal("tax") : BigDecimal.ZERO);
            item.set("itemremainrednum", keep ? item.getBigDecimal("num") : BigDecimal.ZERO);
            discountedItem = "2".equals(item.getString("rowtype")) ? item : null;
        }
    }
}
