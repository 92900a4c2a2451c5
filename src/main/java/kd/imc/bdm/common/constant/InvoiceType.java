/*
 * Maps each invoice kind to its code in this system. Only the two all-electronic kinds also carry
 * a platform code, and the other four return null from getLqptCode.
 */
package kd.imc.bdm.common.constant;

/**
 * 发票种类：本系统的种类编码，及数电（乐企）平台的票种代码
 */
public enum InvoiceType {
    ALL_E_SPECIAL("08xd", "01"),
    ALL_E_NORMAL("10xdp", "02"),
    ELECTRICAL_SPECIAL_INVOICE("028", null),
    ELECTRICAL_NORMAL_INVOICE("026", null),
    PAPER_SPECIAL_INVOICE("004", null),
    PAPER_NORMAL_INVOICE("007", null);

    private final String typeCode;
    private final String lqptCode;

    InvoiceType(String typeCode, String lqptCode) {
        this.typeCode = typeCode;
        this.lqptCode = lqptCode;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getLqptCode() {
        return lqptCode;
    }
}
