/*
 * Holds the estate-sale details of one property as a plain bean; AllEInvoiceRequestDTO keeps one
 * in estateSaleInfo and a list in estateSaleItems. Both request fields carry an empty entity name,
 * so DynamicObjectUtil leaves them out when copying a request to or from an entity.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;

// Estate-sale data (special type 05) of the digital blue-invoice request.
public class AllEInvoiceEstateSaleInfo {
    private String simpleAddress;
    /**
     * No field here has an EntityField mapping, so any reflective copy through DynamicObjectUtil
     * looks up the lower-cased field name, such as provinceadress or cityadreess; renaming a
     * field, spelling included, changes which entity field it matches.
     */
    private String provinceAdress;
    private String cityAdreess;
    private String estateCode;
    private String onLineContracteNo;
    private String estateId;
    private String detailAddress;
    private String crossCitySign;
    private String areaUnit;
    private String landTaxNo;
    /**
     * Amounts stay null until set; DynamicObjectUtil.bean2DynamicObject writes no null value, so
     * an unset amount leaves the target field as it was.
     */
    private BigDecimal approvedPrice;
    private BigDecimal actualTurnover;

    public String getSimpleAddress() { return simpleAddress; }
    public void setSimpleAddress(String simpleAddress) { this.simpleAddress = simpleAddress; }
    public String getProvinceAdress() { return provinceAdress; }
    public void setProvinceAdress(String provinceAdress) { this.provinceAdress = provinceAdress; }
    public String getCityAdreess() { return cityAdreess; }
    public void setCityAdreess(String cityAdreess) { this.cityAdreess = cityAdreess; }
    public String getEstateCode() { return estateCode; }
    public void setEstateCode(String estateCode) { this.estateCode = estateCode; }
    public String getOnLineContracteNo() { return onLineContracteNo; }
    public void setOnLineContracteNo(String onLineContracteNo) { this.onLineContracteNo = onLineContracteNo; }
    public String getEstateId() { return estateId; }
    public void setEstateId(String estateId) { this.estateId = estateId; }
    public String getDetailAddress() { return detailAddress; }
    public void setDetailAddress(String detailAddress) { this.detailAddress = detailAddress; }
    public String getCrossCitySign() { return crossCitySign; }
    public void setCrossCitySign(String crossCitySign) { this.crossCitySign = crossCitySign; }
    public String getAreaUnit() { return areaUnit; }
    public void setAreaUnit(String areaUnit) { this.areaUnit = areaUnit; }
    public String getLandTaxNo() { return landTaxNo; }
    public void setLandTaxNo(String landTaxNo) { this.landTaxNo = landTaxNo; }
    public BigDecimal getApprovedPrice() { return approvedPrice; }
    public void setApprovedPrice(BigDecimal approvedPrice) { this.approvedPrice = approvedPrice; }
    public BigDecimal getActualTurnover() { return actualTurnover; }
    public void setActualTurnover(BigDecimal actualTurnover) { this.actualTurnover = actualTurnover; }
}
