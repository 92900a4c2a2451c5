/*
 * Holds one vehicle-and-vessel-tax row as four mutable String properties with plain getters and
 * setters.
 */
package kd.imc.bdm.common.dto.allelespecial;

// Vehicle and vessel tax (E07) row; maps onto the vehichevesselships entry.
public class BillVehicleVesselShipVo {
    private String plateNo;
    private String vehicleType;
    /**
     * Period start and end are plain strings; nothing here parses them or checks that the start
     * precedes the end.
     */
    private String periodStartDate;
    private String periodEndDate;

    public String getPlateNo() { return plateNo; }
    public void setPlateNo(String plateNo) { this.plateNo = plateNo; }
    public String getVehicleType() { return vehicleType; }
    public void setVehicleType(String vehicleType) { this.vehicleType = vehicleType; }
    public String getPeriodStartDate() { return periodStartDate; }
    public void setPeriodStartDate(String periodStartDate) { this.periodStartDate = periodStartDate; }
    public String getPeriodEndDate() { return periodEndDate; }
    public void setPeriodEndDate(String periodEndDate) { this.periodEndDate = periodEndDate; }
}
