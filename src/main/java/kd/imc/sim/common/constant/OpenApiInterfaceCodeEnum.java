package kd.imc.sim.common.constant;

/** Open-API interface codes stored on the documents an interface creates. */
public enum OpenApiInterfaceCodeEnum {
    ALLE_INVOICE_RED("ALLE_INVOICE_RED");

    private final String code;

    OpenApiInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
