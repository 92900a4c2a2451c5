package kd.imc.sim.formplugin.openapi.service.impl.qr;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.BillVo;

/** An order as the customer's ERP returns it for a scan: a bill plus its amount and cancel state. */
public class BillScanErpVo extends BillVo {
    private int cancalState;
    private BigDecimal billAmount;

    public int getCancalState() { return cancalState; }
    public void setCancalState(int cancalState) { this.cancalState = cancalState; }
    public BigDecimal getBillAmount() { return billAmount; }
    public void setBillAmount(BigDecimal billAmount) { this.billAmount = billAmount; }
}
