/*
 * Carries the lease details of an estate-lease invoice as a plain bean held by
 * AllEInvoiceRequestDTO.estateLeaseInfo. That request field is mapped to an empty entity name, so
 * DynamicObjectUtil skips it in both directions and these values reach no entity through that
 * copy.
 */
package kd.imc.bdm.common.openapi.alle;

// Estate-lease data (special type 06); lease dates as text.
public class AllEInvoiceEstateLeaseInfo {
    private String estateId;
    private String simpleAddress;
    private String detailAddress;
    private String crossCitySign;
    private String areaUnit;
    /**
     * Both lease dates are free text; nothing here checks their layout or that the start comes
     * before the end.
     */
    private String startLeaseDate;
    private String endLeaseDate;

    public String getEstateId() { return estateId; }
    public void setEstateId(String estateId) { this.estateId = estateId; }
    public String getSimpleAddress() { return simpleAddress; }
    public void setSimpleAddress(String simpleAddress) { this.simpleAddress = simpleAddress; }
    public String getDetailAddress() { return detailAddress; }
    public void setDetailAddress(String detailAddress) { this.detailAddress = detailAddress; }
    public String getCrossCitySign() { return crossCitySign; }
    public void setCrossCitySign(String crossCitySign) { this.crossCitySign = crossCitySign; }
    public String getAreaUnit() { return areaUnit; }
    public void setAreaUnit(String areaUnit) { this.areaUnit = areaUnit; }
    public String getStartLeaseDate() { return startLeaseDate; }
    public void setStartLeaseDate(String startLeaseDate) { this.startLeaseDate = startLeaseDate; }
    public String getEndLeaseDate() { return endLeaseDate; }
    public void setEndLeaseDate(String endLeaseDate) { this.endLeaseDate = endLeaseDate; }
}
