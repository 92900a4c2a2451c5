/*
 * Describes one vehicle and vessel tax row as a bean that DynamicObjectUtil copies to and from a
 * row of the request's vehichevesselships entry. No field is annotated, so each maps to its
 * lower-case name, such as policyno or periodstartdate, and is skipped if the row has no such
 * field.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;
import java.util.Date;

// Vehicle/vessel tax row (special type 07); maps onto the sim_vatinvoice vehichevesselships entry.
public class AllEInvoiceVehicleVesselInfo {
    private String policyNo;
    private String vehicleCode;
    private Date periodStartDate;
    private Date periodEndDate;
    /**
     * The three amounts are set independently; nothing here derives the total from the tax and
     * late amounts or checks that they add up.
     */
    private BigDecimal vehicleVesselAmount;
    private BigDecimal vehicleLateAmount;
    private BigDecimal vehicleTotalAmount;

    public String getPolicyNo() { return policyNo; }
    public void setPolicyNo(String policyNo) { this.policyNo = policyNo; }
    public String getVehicleCode() { return vehicleCode; }
    public void setVehicleCode(String vehicleCode) { this.vehicleCode = vehicleCode; }
    public Date getPeriodStartDate() { return periodStartDate; }
    public void setPeriodStartDate(Date periodStartDate) { this.periodStartDate = periodStartDate; }
    public Date getPeriodEndDate() { return periodEndDate; }
    public void setPeriodEndDate(Date periodEndDate) { this.periodEndDate = periodEndDate; }
    public BigDecimal getVehicleVesselAmount() { return vehicleVesselAmount; }
    public void setVehicleVesselAmount(BigDecimal vehicleVesselAmount) { this.vehicleVesselAmount = vehicleVesselAmount; }
    public BigDecimal getVehicleLateAmount() { return vehicleLateAmount; }
    public void setVehicleLateAmount(BigDecimal vehicleLateAmount) { this.vehicleLateAmount = vehicleLateAmount; }
    public BigDecimal getVehicleTotalAmount() { return vehicleTotalAmount; }
    public void setVehicleTotalAmount(BigDecimal vehicleTotalAmount) { this.vehicleTotalAmount = vehicleTotalAmount; }
}
