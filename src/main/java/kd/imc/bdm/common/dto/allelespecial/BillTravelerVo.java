/*
 * Holds one passenger row as six mutable String properties; values are stored as given, with no
 * parsing or validation, and default to null.
 */
package kd.imc.bdm.common.dto.allelespecial;

// Passenger transport (E09) row; maps onto the travelers entry.
public class BillTravelerVo {
    private String traveler;
    /**
     * The identity number is kept as text, so any leading zeros or letters it arrives with are
     * preserved.
     */
    private String idCardNo;
    /**
     * The travel date is a String, not a Date, so its format is whatever the caller supplies.
     */
    private String travelDate;
    private String departure;
    private String destination;
    private String vehicleType;

    public String getTraveler() { return traveler; }
    public void setTraveler(String traveler) { this.traveler = traveler; }
    public String getIdCardNo() { return idCardNo; }
    public void setIdCardNo(String idCardNo) { this.idCardNo = idCardNo; }
    public String getTravelDate() { return travelDate; }
    public void setTravelDate(String travelDate) { this.travelDate = travelDate; }
    public String getDeparture() { return departure; }
    public void setDeparture(String departure) { this.departure = departure; }
    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }
    public String getVehicleType() { return vehicleType; }
    public void setVehicleType(String vehicleType) { this.vehicleType = vehicleType; }
}
