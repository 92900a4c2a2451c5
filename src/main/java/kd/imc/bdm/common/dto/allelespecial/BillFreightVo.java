/*
 * Holds one freight-transport row as five mutable String properties with plain getters and
 * setters; nothing is parsed or validated, so each value stays null until set and is carried
 * exactly as given.
 */
package kd.imc.bdm.common.dto.allelespecial;

// Freight transport (E04) row; maps onto the freights entry.
public class BillFreightVo {
    private String transportType;
    private String transportNo;
    /**
     * Departure and destination are free text; this class neither checks their format nor requires
     * both to be set.
     */
    private String departure;
    private String destination;
    private String transportGoods;

    public String getTransportType() { return transportType; }
    public void setTransportType(String transportType) { this.transportType = transportType; }
    public String getTransportNo() { return transportNo; }
    public void setTransportNo(String transportNo) { this.transportNo = transportNo; }
    public String getDeparture() { return departure; }
    public void setDeparture(String departure) { this.departure = departure; }
    public String getDestination() { return destination; }
    public void setDestination(String destination) { this.destination = destination; }
    public String getTransportGoods() { return transportGoods; }
    public void setTransportGoods(String transportGoods) { this.transportGoods = transportGoods; }
}
