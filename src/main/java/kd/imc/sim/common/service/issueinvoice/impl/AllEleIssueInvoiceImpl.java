package kd.imc.sim.common.service.issueinvoice.impl;

// Digital-invoice issuing: request flags.
public class AllEleIssueInvoiceImpl {
    // "show the bank on the invoice" flag as pushed: Y/1/true
    public static boolean checkShowBank(String showBank) {
        return "Y".equalsIgnoreCase(showBank) || "1".equals(showBank) || "true".equalsIgnoreCase(showBank);
    }
}
