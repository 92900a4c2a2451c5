/*
 * Null-tolerant BigDecimal helpers that treat a missing amount as zero, except lessZero, which
 * answers false for null.
 */
package kd.imc.bdm.common.util;

import java.math.BigDecimal;

/**
 * 金额工具
 */
public class BigDecimalUtil {

    /** 为空或为0 */
    public static boolean compareZero(BigDecimal value) {
        // signum ignores scale, so 0.00 also counts as zero.
        return value == null || value.signum() == 0;
    }

    public static boolean lessZero(BigDecimal value) {
        return value != null && value.signum() < 0;
    }

    public static BigDecimal multiply(BigDecimal a, BigDecimal b) {
        return (a == null ? BigDecimal.ZERO : a).multiply(b == null ? BigDecimal.ZERO : b);
    }

    /** 差额绝对值超过误差时为true */
    public static boolean compare(BigDecimal a, BigDecimal b, BigDecimal diff) {
        BigDecimal x = a == null ? BigDecimal.ZERO : a;
        BigDecimal y = b == null ? BigDecimal.ZERO : b;
        // Strictly greater: a=1.00, b=1.06, diff=0.06 gives false; diff itself must not be null.
        return x.subtract(y).abs().compareTo(diff) > 0;
    }
}
