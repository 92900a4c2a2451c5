package kd.imc.bdm.common.util;

import kd.bos.orm.query.QFilter;

import org.apache.commons.lang3.StringUtils;

// Filters on sim_vatinvoice.
public class InvoiceQueryUtil {
    // by number, and by code too when one is given (digital invoices have no code)
    public static QFilter getInvoiceByCodeAndNo(String code, String no) {
        QFilter filter = new QFilter("invoiceno", "=", no);
        if (StringUtils.isNotBlank(code)) {
            filter.and("invoicecode", "=", code);
        }
        return filter;
    }
}
