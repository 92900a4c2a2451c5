/*
 * Maps each red-flush reason between its two-digit code on the red confirmation bill and its
 * one-digit code on the invoice-application bill. The two static lookups scan values() in
 * declaration order and return null when nothing matches, so callers must handle an unknown code.
 */
package kd.imc.sim.common.constant;

// Red-flush reasons: code on the red confirmation bill, billCode on the invoice-application bill.
public enum RedConfirmBillRedReasonEnum {
    INVOICE_ERR("01", "1"), SALES_RETURN("02", "2"), SERVICE_STOP("03", "3"), SALES_DISCOUNTS("04", "4");

    private final String code;
    private final String billCode;

    RedConfirmBillRedReasonEnum(String code, String billCode) {
        this.code = code;
        this.billCode = billCode;
    }

    public String getCode() {
        return code;
    }

    public String getBillCode() {
        return billCode;
    }

    /**
     * e.g. "03" gives "3"; a null code matches nothing, because equals is called on the constant's
     * own code, so the result is null.
     */
    public static String getBillCodeByCode(String code) {
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.code.equals(code)) {
                return reason.billCode;
            }
        }
        return null;
    }

    /**
     * The reverse of getBillCodeByCode: "4" gives "04", and an unknown or null billCode gives
     * null.
     */
    public static String getCodeByBillCode(String billCode) {
        for (RedConfirmBillRedReasonEnum reason : values()) {
            if (reason.billCode.equals(billCode)) {
                return reason.code;
            }
        }
        return null;
    }
}
