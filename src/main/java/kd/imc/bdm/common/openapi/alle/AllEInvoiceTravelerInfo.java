/*
 * Describes one traveler row as a bean that DynamicObjectUtil turns into a row of the request's
 * travelers entry and back. Annotated fields use the traveler-prefixed entry names; the rest fall
 * back to their lower-case Java names.
 */
package kd.imc.bdm.common.openapi.alle;

import java.util.Date;

import kd.imc.bdm.common.dto.EntityField;

// Traveler row (special type 09); maps onto the sim_vatinvoice travelers entry.
public class AllEInvoiceTravelerInfo {
    /**
     * traveler has no annotation and maps to an entry field named traveler; if the entry lacks it,
     * the value is skipped without error.
     */
    private String traveler;
    @EntityField("travelercardtype")
    private String cardType;
    @EntityField("travelercardno")
    private String cardNo;
    /**
     * travelDate maps to traveldate; as a Date it is read back only when the entry holds a Date
     * value, otherwise it stays null.
     */
    private Date travelDate;
    @EntityField("travelertransporttype")
    private String transportType;
    @EntityField("travelerstartplace")
    private String startPlace;
    @EntityField("travelerendplace")
    private String endPlace;
    @EntityField("travelerseatclass")
    private String seatClass;

    public String getTraveler() { return traveler; }
    public void setTraveler(String traveler) { this.traveler = traveler; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardNo() { return cardNo; }
    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
    public Date getTravelDate() { return travelDate; }
    public void setTravelDate(Date travelDate) { this.travelDate = travelDate; }
    public String getTransportType() { return transportType; }
    public void setTransportType(String transportType) { this.transportType = transportType; }
    public String getStartPlace() { return startPlace; }
    public void setStartPlace(String startPlace) { this.startPlace = startPlace; }
    public String getEndPlace() { return endPlace; }
    public void setEndPlace(String endPlace) { this.endPlace = endPlace; }
    public String getSeatClass() { return seatClass; }
    public void setSeatClass(String seatClass) { this.seatClass = seatClass; }
}
