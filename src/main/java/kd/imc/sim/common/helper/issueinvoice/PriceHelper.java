package kd.imc.sim.common.helper.issueinvoice;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.message.exception.MsgException;

import org.apache.commons.lang3.StringUtils;

// Unit prices: the most digits an invoice takes (digital invoices take more) and amount / quantity.
public class PriceHelper {
    static final int PAPER_MAX_LENGTH = 16;
    static final int ELE_MAX_LENGTH = 25;

    private static int maxLength(boolean isEle) {
        return isEle ? ELE_MAX_LENGTH : PAPER_MAX_LENGTH;
    }

    // the price rounded to as many decimals as fit in the allowed length
    public static BigDecimal getValue(BigDecimal price, boolean isEle) {
        BigDecimal plain = price.stripTrailingZeros();
        if (plain.toPlainString().length() <= maxLength(isEle)) {
            return plain;
        }
        int intDigits = plain.abs().setScale(0, RoundingMode.DOWN).toPlainString().length() + (plain.signum() < 0 ? 1 : 0);
        return plain.setScale(Math.max(0, maxLength(isEle) - intDigits - 1), RoundingMode.HALF_UP).stripTrailingZeros();
    }

    public static void checkPriceLegal(BigDecimal price, String fieldName, boolean isEle) {
        if (price.stripTrailingZeros().toPlainString().length() > maxLength(isEle)) {
            throw new MsgException(String.format(ResManager.loadKDString("%1$s长度超过%2$s位", "PriceHelper_0", "imc-sim-common"),
                    fieldName, maxLength(isEle)));
        }
    }

    // the text normalised (no trailing zeros, cut to the allowed length); blank stays as it is
    public static String getStrValue(String price, String fieldName, boolean isAllEle) {
        if (StringUtils.isBlank(price)) {
            return price;
        }
        return getValue(toDecimal(price, fieldName), isAllEle).toPlainString();
    }

    static BigDecimal toDecimal(String value, String fieldName) {
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            throw new MsgException(String.format(ResManager.loadKDString("%1$s[%2$s]不是数字", "PriceHelper_1", "imc-sim-common"), fieldName, value));
        }
    }

    // amount / quantity at price precision; 0 when there is nothing to divide by
    public static BigDecimal calcPriceOrNum(BigDecimal amount, BigDecimal num, Boolean isAllEle) {
        if (amount == null || num == null || num.signum() == 0) {
            return BigDecimal.ZERO;
        }
        return getValue(amount.divide(num, 15, RoundingMode.HALF_UP), Boolean.TRUE.equals(isAllEle));
    }
}
