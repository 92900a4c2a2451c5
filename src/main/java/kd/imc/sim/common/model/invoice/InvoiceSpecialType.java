/*
 * Maps digital-invoice special business types between the E-prefixed codes this system stores and
 * the platform's two-digit codes, and tells which stored codes need the special-type checks.
 */
package kd.imc.sim.common.model.invoice;

/**
 * 数电特定业务类型：本系统存的编码（specialtype）与平台特定要素代码
 */
public class InvoiceSpecialType {

    /** 需做数电特定业务校验的类型 */
    public static boolean allEleSpecialType(String specialType) {
        // A null or unknown code matches no constant and returns false; ordinary invoices coded 00
        // also return false.
        for (InvoiceSpecialTypeEnum type : InvoiceSpecialTypeEnum.values()) {
            if (type.getCode().equals(specialType)) {
                return true;
            }
        }
        return false;
    }

    public enum InvoiceSpecialTypeEnum {
        BUILD_SERVICE("E03", "03"),
        ESTATE_SALE("E05", "05"),
        ESTATE_LEASE("E06", "06"),
        VESSEL_VEHICHE("E07", "07"),
        TRAVELER("E09", "09"),
        FARM_PRODUCE_SALE("E12", "12"),
        SPECIAL_14("E14", "14");

        private final String code;
        private final String lqCode;

        InvoiceSpecialTypeEnum(String code, String lqCode) {
            this.code = code;
            this.lqCode = lqCode;
        }

        public String getCode() {
            return code;
        }

        public String getLqCode() {
            return lqCode;
        }

        /** 平台代码转本系统编码；空为普通发票 "00"，无 E 编码的类型（如货物运输 "02"）原样保存 */
        public static String getCodeByLqCode(String lqCode) {
            // Only blank input gives 00; other input is matched untrimmed.
            if (lqCode == null || lqCode.trim().isEmpty()) {
                return "00";
            }
            // For example, 05 gives E05, while 02 matches nothing and is returned unchanged.
            for (InvoiceSpecialTypeEnum type : values()) {
                if (type.lqCode.equals(lqCode)) {
                    return type.code;
                }
            }
            return lqCode;
        }
    }
}
