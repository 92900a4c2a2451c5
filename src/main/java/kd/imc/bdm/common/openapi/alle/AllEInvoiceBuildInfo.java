/*
 * Holds building-service details as five String properties with getters and setters and no
 * validation.
 */
package kd.imc.bdm.common.openapi.alle;

// Building-service data (special type 03).
public class AllEInvoiceBuildInfo {
    /**
     * The simple and detailed addresses are held separately; this class neither joins nor compares
     * them.
     */
    private String simpleAddress;
    private String buildingName;
    private String detailAddress;
    /**
     * The cross-city sign is kept as text, and its allowed values are not checked here.
     */
    private String crossCitySign;
    private String landTaxNo;

    public String getSimpleAddress() { return simpleAddress; }
    public void setSimpleAddress(String simpleAddress) { this.simpleAddress = simpleAddress; }
    public String getBuildingName() { return buildingName; }
    public void setBuildingName(String buildingName) { this.buildingName = buildingName; }
    public String getDetailAddress() { return detailAddress; }
    public void setDetailAddress(String detailAddress) { this.detailAddress = detailAddress; }
    public String getCrossCitySign() { return crossCitySign; }
    public void setCrossCitySign(String crossCitySign) { this.crossCitySign = crossCitySign; }
    public String getLandTaxNo() { return landTaxNo; }
    public void setLandTaxNo(String landTaxNo) { this.landTaxNo = landTaxNo; }
}
