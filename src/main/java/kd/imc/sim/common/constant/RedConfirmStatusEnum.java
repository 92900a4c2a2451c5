package kd.imc.sim.common.constant;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/** Red confirmation statuses as the tax authority platform reports them. */
public enum RedConfirmStatusEnum {
    NO_CONFIRM("01", "无需确认"),
    SALER_ENTER_BUYER_WAIT("02", "销方录入待购方确认"),
    BUYER_ENTER_SALER_WAIT("03", "购方录入待销方确认"),
    ALL_CONFIRM("04", "购销双方已确认"),
    SALER_ENTER_BUYER_DENY("05", "作废（销方录入购方否认）"),
    BUYER_ENTER_SALER_DENY("06", "作废（购方录入销方否认）"),
    TIMEOUT_VOID("07", "作废（超72小时未确认）"),
    APPLICANT_REVOKE("08", "作废（发起方已撤销）"),
    REVOKE_AFTER_CONFIRM("09", "作废（确认后撤销）"),
    ABNORMAL_VOID("10", "作废（异常凭证）");

    /** Void statuses: such a confirmation cannot be used and is submitted again. */
    public static final Collection<String> validConfirmStatus = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "05", "06", "07", "08", "09", "10")));

    private final String billCode;
    private final String description;

    RedConfirmStatusEnum(String billCode, String description) {
        this.billCode = billCode;
        this.description = description;
    }

    public String getBillCode() {
        return billCode;
    }

    public String getDescription() {
        return description;
    }

    /** A red invoice may be issued from a confirmation that needs no confirmation or is confirmed by both. */
    public static boolean isQuickRedByNumber(String confirmStatus) {
        return NO_CONFIRM.billCode.equals(confirmStatus) || ALL_CONFIRM.billCode.equals(confirmStatus);
    }

    public static String getDescriptionByCode(String code) {
        for (RedConfirmStatusEnum e : values()) {
            if (e.billCode.equals(code)) {
                return e.description;
            }
        }
        return code;
    }
}
