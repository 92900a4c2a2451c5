/*
 * Each constant holds the code stored in the taxation-method field; stored values compare against
 * getValue, not against the constant name.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 征税方式（sim_vatinvoice.taxedtype）
 */
public enum TaxedTypeEnum {
    normal("0"),
    deduction("2"),
    all_e_reduced_tax("3");

    private final String value;

    TaxedTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
