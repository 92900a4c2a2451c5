package kd.imc.sim.common.constant;

import java.math.BigDecimal;

/**
 * 发票常量
 */
public class InvoiceConstant {
    /** 金额允许误差 */
    public static final BigDecimal DIFF_01 = new BigDecimal("0.01");
}
