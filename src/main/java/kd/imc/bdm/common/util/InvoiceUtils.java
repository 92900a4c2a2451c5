/*
 * Classifies invoice type codes against fixed lists and builds an invoice filter by number and
 * optional code.
 */
package kd.imc.bdm.common.util;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.orm.query.QFilter;

/**
 * 发票种类判断
 */
public class InvoiceUtils {
    /** 数电专票 */
    public static final String ALL_E_SPECIAL = "08xd";
    /** 数电普票 */
    public static final String ALL_E_NORMAL = "10xdp";
    /**
     * Arrays.asList gives a fixed-size list, returned as is by getAllEInvoiceType, so add or
     * remove on it throws.
     */
    private static final List<String> ALL_E_TYPES = Arrays.asList(ALL_E_SPECIAL, ALL_E_NORMAL);
    /** 增值税专用发票：纸质、电子、数电 */
    private static final List<String> SPECIAL_TYPES = Arrays.asList("004", "028", ALL_E_SPECIAL);

    public static List<String> getAllEInvoiceType() {
        return ALL_E_TYPES;
    }

    public static boolean isAllEInvoice(String invoiceType) {
        return ALL_E_TYPES.contains(invoiceType);
    }

    /** 电子税务局渠道开具的发票 */
    public static boolean isEtcInvoice(String invoiceType) {
        // Same check as isAllEInvoice: only 08xd and 10xdp count.
        return isAllEInvoice(invoiceType);
    }

    public static boolean isSpecialInvoice(String invoiceType) {
        // Covers the digital special type too, so 08xd is both special and all-electronic; null
        // gives false.
        return SPECIAL_TYPES.contains(invoiceType);
    }

    public static boolean isAllESpecialInvoice(String invoiceType) {
        return ALL_E_SPECIAL.equals(invoiceType);
    }

    /** 按发票代码号码查发票，数电票没有发票代码 */
    public static QFilter getInvoiceFilter(String invoiceCode, String invoiceNo) {
        QFilter filter = new QFilter("invoiceno", "=", invoiceNo);
        // A blank code, e.g. null or spaces, leaves a number-only filter that matches that number
        // under any code.
        if (StringUtils.isNotBlank(invoiceCode)) {
            filter.and("invoicecode", "=", invoiceCode);
        }
        return filter;
    }
}
