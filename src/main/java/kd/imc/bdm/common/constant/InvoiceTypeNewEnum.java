package kd.imc.bdm.common.constant;

import kd.imc.bdm.common.util.InvoiceUtils;

// Invoice type codes of the new push interface and the codes used inside the application.
public enum InvoiceTypeNewEnum {
    PAPER_SPECIAL("01", "004"),
    PAPER_NORMAL("04", "007"),
    ELECTRONIC_SPECIAL("08", "028"),
    ELECTRONIC_NORMAL("10", "026"),
    ALL_E_SPECIAL("81", InvoiceUtils.ALL_E_SPECIAL),
    ALL_E_NORMAL("82", InvoiceUtils.ALL_E_NORMAL);

    private final String newCode;
    private final String oldCode;

    InvoiceTypeNewEnum(String newCode, String oldCode) {
        this.newCode = newCode;
        this.oldCode = oldCode;
    }

    // null when the code is not a new-interface invoice type
    public static String getInvoiceTypeOldCode(String newCode) {
        for (InvoiceTypeNewEnum type : values()) {
            if (type.newCode.equals(newCode)) {
                return type.oldCode;
            }
        }
        return null;
    }
}
