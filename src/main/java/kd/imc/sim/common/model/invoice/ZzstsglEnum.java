package kd.imc.sim.common.model.invoice;

/** VAT special-management (privilege) codes of an invoice line. */
public enum ZzstsglEnum {
    SIMPLE_LEVY("01", "简易征收"),
    RARE_EARTH("02", "稀土产品"),
    TAX_FREE("03", "免税"),
    NOT_LEVIED("04", "不征税"),
    LEVY_THEN_REFUND("05", "先征后退"),
    LEVY_THEN_REFUND_100("06", "100%先征后退"),
    LEVY_THEN_REFUND_50("07", "50%先征后退"),
    SIMPLE_LEVY_3("08", "按3%简易征收"),
    SIMPLE_LEVY_5("09", "按5%简易征收"),
    SIMPLE_LEVY_5_TO_15("10", "按5%简易征收减按1.5%计征"),
    REFUND_30("11", "即征即退30%"),
    REFUND_50("12", "即征即退50%"),
    REFUND_70("13", "即征即退70%"),
    REFUND_100("14", "即征即退100%");

    private final String code;
    private final String description;

    ZzstsglEnum(String code, String description) {
        this.code = code;
        this.description = description;
    }

    public String getCode() {
        return code;
    }

    public String getDescription() {
        return description;
    }

    /** The description of a code; for an unknown code a text saying the code is wrong. */
    public static String getDescriptionByCode(String code) {
        for (ZzstsglEnum e : values()) {
            if (e.code.equals(code)) {
                return e.description;
            }
        }
        return String.format("增值税特殊管理代码%s有误", code);
    }
}
