/*
 * Null-tolerant zero and sign tests on BigDecimal, plus a tax-inclusive conversion; every test
 * uses compareTo, so scale is ignored and 0.00 counts as zero.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * 数值判断
 */
public class MathUtils {

    public static boolean isZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    public static boolean isNotZero(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) != 0;
    }

    public static boolean isNullOrZero(BigDecimal value) {
        return value == null || value.compareTo(BigDecimal.ZERO) == 0;
    }

    /**
     * Null counts as not negative.
     */
    public static boolean bigDecimalIsNegativeValue(BigDecimal value) {
        return value != null && value.compareTo(BigDecimal.ZERO) < 0;
    }

    /** 不含税金额换算为含税金额 */
    public static BigDecimal notIncludeTaxConvertToHs(BigDecimal amount, BigDecimal taxRate) {
        // Example: 100 at rate 0.13 gives 113.00; 33.33 at 0.06 gives 35.3298, which rounds half
        // up to 35.33. A null amount or rate throws.
        return amount.multiply(BigDecimal.ONE.add(taxRate)).setScale(2, RoundingMode.HALF_UP);
    }
}
