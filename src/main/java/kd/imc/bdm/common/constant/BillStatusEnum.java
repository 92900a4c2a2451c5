/*
 * Holds the one status constant NO_APPROVAL_REQUIRED, stored as the one-letter code D.
 */
package kd.imc.bdm.common.constant;

/** Document status values. */
public enum BillStatusEnum {
    NO_APPROVAL_REQUIRED("D");

    private final String code;

    BillStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
