package kd.imc.sim.common.utils;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;

/** Filters on sim_vatinvoice. */
public class InvoiceQFilterUtil {
    /** By invoice number, and by code too when one is given (all-electronic invoices have none). */
    public static QFilter getInvoiceByCodeAndNo(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
