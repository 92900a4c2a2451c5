/*
 * Four independent string properties describing a building site, all null until set and returned
 * as stored.
 */
package kd.imc.bdm.common.dto.allelespecial;

// Building service (E03) data of a bill; maps onto sim_original_bill header fields.
public class BillBuildInfoVo {
    private String buildAddress;
    private String buildingName;
    /**
     * A string flag whose values are not checked here. BillEstateSaleInfoVo has same-named
     * crossCitySign and landTaxNo fields that are kept separately, with no link between the
     * classes.
     */
    private String crossCitySign;
    private String landTaxNo;

    public String getBuildAddress() { return buildAddress; }
    public void setBuildAddress(String buildAddress) { this.buildAddress = buildAddress; }
    public String getBuildingName() { return buildingName; }
    public void setBuildingName(String buildingName) { this.buildingName = buildingName; }
    public String getCrossCitySign() { return crossCitySign; }
    public void setCrossCitySign(String crossCitySign) { this.crossCitySign = crossCitySign; }
    public String getLandTaxNo() { return landTaxNo; }
    public void setLandTaxNo(String landTaxNo) { this.landTaxNo = landTaxNo; }
}
