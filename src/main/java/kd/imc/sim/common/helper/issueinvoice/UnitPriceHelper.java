/*
 * Quantity counterparts of PriceHelper that always use the paper length limit of 16 characters,
 * whatever the invoice kind.
 */
package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.commons.lang3.StringUtils;

// Quantities: normalised text and amount / unit price.
public class UnitPriceHelper {
    public static String getNumStrValue(String quantity, String fieldName) {
        if (StringUtils.isBlank(quantity)) {
            return quantity;
        }
        return PriceHelper.getValue(PriceHelper.toDecimal(quantity, fieldName), false).toPlainString();
    }

    // 0 when the price is missing or 0
    public static BigDecimal calcNum(BigDecimal amount, BigDecimal unitPrice) {
        if (amount == null || unitPrice == null || unitPrice.signum() == 0) {
            return BigDecimal.ZERO;
        }
        // For amount 100 and price 3, the 15-decimal quotient 33.333333333333333 is cut to 13
        // decimals, 33.3333333333333, to fit 16 characters.
        return PriceHelper.getValue(amount.divide(unitPrice, 15, RoundingMode.HALF_UP), false);
    }
}
