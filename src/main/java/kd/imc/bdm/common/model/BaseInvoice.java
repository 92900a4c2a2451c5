/*
 * Carries the invoice values that the digital-invoice special-business checks read: type, special
 * type, building and lease fields, a co-buyer flag and four entry lists. Each entry row is a map
 * from field name to value. The lists start empty and have getters but no setters, so callers add
 * rows to the returned lists instead of replacing them.
 */
package kd.imc.bdm.common.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * 发票（数电特定业务校验所需的部分）；分录行为 字段名 -> 值
 */
public class BaseInvoice {
    private String invoiceType;
    private String specialType;
    /**
     * The field is spelled simpleaddress, and its accessors follow that spelling.
     */
    private String simpleaddress;
    private String detailAddress;
    private String crossCitySign;
    private String areaUnit;
    private String buildingName;
    /**
     * The lease dates are Date objects, unlike the text fields; nothing here checks that the start
     * comes before the end.
     */
    private Date startLeaseDate;
    private Date endLeaseDate;
    /**
     * The co-buyer flag is text and is not tied to the coBuyers list by this class.
     */
    private String coBuyerFlag;
    /**
     * These lists are never null, because each is created here and no setter replaces it.
     */
    private List<Map<String, Object>> estateSales = new ArrayList<>();
    private List<Map<String, Object>> coBuyers = new ArrayList<>();
    private List<Map<String, Object>> travelers = new ArrayList<>();
    private List<Map<String, Object>> vehicleVesselShips = new ArrayList<>();

    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getSpecialType() { return specialType; }
    public void setSpecialType(String specialType) { this.specialType = specialType; }
    public String getSimpleaddress() { return simpleaddress; }
    public void setSimpleaddress(String simpleaddress) { this.simpleaddress = simpleaddress; }
    public String getDetailAddress() { return detailAddress; }
    public void setDetailAddress(String detailAddress) { this.detailAddress = detailAddress; }
    public String getCrossCitySign() { return crossCitySign; }
    public void setCrossCitySign(String crossCitySign) { this.crossCitySign = crossCitySign; }
    public String getAreaUnit() { return areaUnit; }
    public void setAreaUnit(String areaUnit) { this.areaUnit = areaUnit; }
    public String getBuildingName() { return buildingName; }
    public void setBuildingName(String buildingName) { this.buildingName = buildingName; }
    public Date getStartLeaseDate() { return startLeaseDate; }
    public void setStartLeaseDate(Date startLeaseDate) { this.startLeaseDate = startLeaseDate; }
    public Date getEndLeaseDate() { return endLeaseDate; }
    public void setEndLeaseDate(Date endLeaseDate) { this.endLeaseDate = endLeaseDate; }
    public String getCoBuyerFlag() { return coBuyerFlag; }
    public void setCoBuyerFlag(String coBuyerFlag) { this.coBuyerFlag = coBuyerFlag; }
    public List<Map<String, Object>> getEstateSales() { return estateSales; }
    public List<Map<String, Object>> getCoBuyers() { return coBuyers; }
    public List<Map<String, Object>> getTravelers() { return travelers; }
    public List<Map<String, Object>> getVehicleVesselShips() { return vehicleVesselShips; }
}
