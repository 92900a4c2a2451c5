/*
 * Carries whether a bill's check run treats the bill as auto-invoice. The no-argument constructor
 * leaves autoInvoice false.
 */
package kd.imc.bdm.common.dto;

// Flags of one bill's check run.
public class BillCheckProcessDto {
    private boolean autoInvoice;

    public BillCheckProcessDto() {
    }

    public BillCheckProcessDto(boolean autoInvoice) {
        this.autoInvoice = autoInvoice;
    }

    public boolean isAutoInvoice() {
        return autoInvoice;
    }

    public void setAutoInvoice(boolean autoInvoice) {
        this.autoInvoice = autoInvoice;
    }
}
