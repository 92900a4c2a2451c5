/*
 * Rewrites a bill line's quantity, price and unit so they are expressed in the goods' own unit,
 * using the rate stored for that unit pair. Lines whose unit is blank or already matching, or that
 * have no usable rate, are left untouched.
 */
package kd.imc.sim.common.helper.goodsinfo;

import java.math.BigDecimal;
import java.math.RoundingMode;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;

import org.apache.commons.lang3.StringUtils;

// Converts a pushed line from its unit into the goods' unit (bdm_unit_conversion: 1 fromunit = rate tounit).
public class UnitConversionHelp {
    public void setUnitConversion(DynamicObject goods, BillDetailVo detail, boolean isAllEle) {
        String from = detail.getUnits();
        String to = goods.getString("unit");
        if (StringUtils.isBlank(from) || StringUtils.isBlank(to) || from.equals(to)) {
            return;
        }
        DynamicObject conversion = BusinessDataServiceHelper.loadSingle("bdm_unit_conversion", "fromunit,tounit,rate",
                new QFilter("fromunit", "=", from).and("tounit", "=", to).toArray());
        // A zero rate is skipped because the price is divided by it below.
        if (conversion == null || conversion.getBigDecimal("rate").signum() == 0) {
            return;
        }
        BigDecimal rate = conversion.getBigDecimal("rate");
        if (StringUtils.isNotBlank(detail.getQuantity())) {
            // Quantity grows by the rate and price shrinks by it, so the amount stays the same:
            // with rate 12, quantity 3 becomes 36 and price 120 becomes 10.
            detail.setQuantity(new BigDecimal(detail.getQuantity()).multiply(rate).stripTrailingZeros().toPlainString());
        }
        if (StringUtils.isNotBlank(detail.getPrice())) {
            BigDecimal price = new BigDecimal(detail.getPrice()).divide(rate, 15, RoundingMode.HALF_UP);
            detail.setPrice(PriceHelper.getValue(price, isAllEle).toPlainString());
        }
        detail.setUnits(to);
    }
}
