package kd.imc.bdm.common.constant;

/** Callback interface codes: which callback the caller gets once an invoice is done. */
public enum OpenApiCallbackInterfaceCodeEnum {
    INVOICE_RED("INVOICE_RED");

    private final String code;

    OpenApiCallbackInterfaceCodeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
