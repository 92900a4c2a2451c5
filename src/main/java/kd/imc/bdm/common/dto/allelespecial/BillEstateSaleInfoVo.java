/*
 * One sale row of five strings, used both as elements of BillVo's estateSales list and as
 * EstateSaleInfo's detail rows. Each value is stored and returned unchanged.
 */
package kd.imc.bdm.common.dto.allelespecial;

// Estate sale (E05) row of a bill; maps onto the estatesales entry.
public class BillEstateSaleInfoVo {
    private String detailAddress;
    private String onlineContractNo;
    /**
     * Kept as text; no unit values are checked.
     */
    private String areaUnit;
    /**
     * crossCitySign and landTaxNo repeat names from BillBuildInfoVo but are separate fields, with
     * no link between the two classes.
     */
    private String crossCitySign;
    private String landTaxNo;

    public String getDetailAddress() { return detailAddress; }
    public void setDetailAddress(String detailAddress) { this.detailAddress = detailAddress; }
    public String getOnlineContractNo() { return onlineContractNo; }
    public void setOnlineContractNo(String onlineContractNo) { this.onlineContractNo = onlineContractNo; }
    public String getAreaUnit() { return areaUnit; }
    public void setAreaUnit(String areaUnit) { this.areaUnit = areaUnit; }
    public String getCrossCitySign() { return crossCitySign; }
    public void setCrossCitySign(String crossCitySign) { this.crossCitySign = crossCitySign; }
    public String getLandTaxNo() { return landTaxNo; }
    public void setLandTaxNo(String landTaxNo) { this.landTaxNo = landTaxNo; }
}
