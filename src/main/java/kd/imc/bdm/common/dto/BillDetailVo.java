/*
 * Represents one pushed bill line, with EntityField giving the sim_original_bill_item field name
 * for each annotated property. Amount, tax and tax-inclusive amount are BigDecimal, while
 * quantity, price and tax rate stay strings. The discount-line constructor derives the
 * tax-exclusive and tax-inclusive amounts from one input amount and its tax. The no-argument
 * constructor leaves every number null or 0.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import com.alibaba.fastjson.JSONObject;

// One line of a pushed bill; fields map onto the sim_original_bill_item entry (see EntityField).
public class BillDetailVo {
    @EntityField("goodsname")
    private String goodsName;
    /**
     * The entity names cross over here: goodsCode is stored as spbm while revenueCode below is
     * stored as goodscode. Go by the annotation value, not the property name.
     */
    @EntityField("spbm")
    private String goodsCode;
    @EntityField("goodscode")
    private String revenueCode;
    private String revenueName;
    private String specification;
    @EntityField("unit")
    private String units;
    @EntityField("num")
    private String quantity;
    @EntityField("unitprice")
    private String price;
    @EntityField("taxunitprice")
    private String includeTaxPrice;
    private String taxRate;
    private BigDecimal amount;
    /**
     * taxAmount goes to entity field tax and includeTaxAmount to taxamount, so the entity's
     * taxamount holds the amount plus tax, not the tax itself.
     */
    @EntityField("tax")
    private BigDecimal taxAmount;
    @EntityField("taxamount")
    private BigDecimal includeTaxAmount;
    private BigDecimal deduction;
    /**
     * Within this class, only the discount constructor and the setter assign remainAmount, and the
     * constructor uses the amount exactly as passed in.
     */
    private BigDecimal remainAmount;
    /**
     * Defaults to 0, and the discount constructor sets it to 1.
     */
    @EntityField("rowtype")
    private int lineProperty;
    private int detailRowNo;
    /**
     * Boxed, so an absent flag stays null. It maps to taxpremark, and privilegeContent maps to
     * zzstsgl.
     */
    @EntityField("taxpremark")
    private Integer privilegeFlag;
    @EntityField("zzstsgl")
    private String privilegeContent;
    private String materialType;
    private String detailId;
    private String billSourceId;
    /**
     * The ori-prefixed fields hold a goods name, quantity, unit and unit price as strings separate
     * from goodsName, quantity, units and price, and carry no annotation.
     */
    private String oriGoodsName;
    private String oriNum;
    private String oriUnit;
    private String oriUnitPrice;
    /**
     * The five extra fields and extJson have no EntityField annotation.
     */
    private String extraField;
    private String extraField2;
    private String extraField3;
    private String extraField4;
    private String extraField5;
    /**
     * Boxed, so a line with no original sequence stays null. It is stored in originseq.
     */
    @EntityField("originseq")
    private Integer originalSeq;
    private JSONObject extJson;

    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getGoodsCode() { return goodsCode; }
    public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
    public String getRevenueCode() { return revenueCode; }
    public void setRevenueCode(String revenueCode) { this.revenueCode = revenueCode; }
    public String getRevenueName() { return revenueName; }
    public void setRevenueName(String revenueName) { this.revenueName = revenueName; }
    public String getSpecification() { return specification; }
    public void setSpecification(String specification) { this.specification = specification; }
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public String getIncludeTaxPrice() { return includeTaxPrice; }
    public void setIncludeTaxPrice(String includeTaxPrice) { this.includeTaxPrice = includeTaxPrice; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public BigDecimal getDeduction() { return deduction; }
    public void setDeduction(BigDecimal deduction) { this.deduction = deduction; }
    public BigDecimal getRemainAmount() { return remainAmount; }
    public void setRemainAmount(BigDecimal remainAmount) { this.remainAmount = remainAmount; }
    public int getLineProperty() { return lineProperty; }
    public void setLineProperty(int lineProperty) { this.lineProperty = lineProperty; }
    public int getDetailRowNo() { return detailRowNo; }
    public void setDetailRowNo(int detailRowNo) { this.detailRowNo = detailRowNo; }
    public Integer getPrivilegeFlag() { return privilegeFlag; }
    public void setPrivilegeFlag(Integer privilegeFlag) { this.privilegeFlag = privilegeFlag; }
    public String getPrivilegeContent() { return privilegeContent; }
    public void setPrivilegeContent(String privilegeContent) { this.privilegeContent = privilegeContent; }
    public String getMaterialType() { return materialType; }
    public void setMaterialType(String materialType) { this.materialType = materialType; }
    public String getDetailId() { return detailId; }
    public void setDetailId(String detailId) { this.detailId = detailId; }
    public String getBillSourceId() { return billSourceId; }
    public void setBillSourceId(String billSourceId) { this.billSourceId = billSourceId; }
    public String getOriGoodsName() { return oriGoodsName; }
    public void setOriGoodsName(String oriGoodsName) { this.oriGoodsName = oriGoodsName; }
    public String getOriNum() { return oriNum; }
    public void setOriNum(String oriNum) { this.oriNum = oriNum; }
    public String getOriUnit() { return oriUnit; }
    public void setOriUnit(String oriUnit) { this.oriUnit = oriUnit; }
    public String getOriUnitPrice() { return oriUnitPrice; }
    public void setOriUnitPrice(String oriUnitPrice) { this.oriUnitPrice = oriUnitPrice; }
    public String getExtraField() { return extraField; }
    public void setExtraField(String extraField) { this.extraField = extraField; }
    public String getExtraField2() { return extraField2; }
    public void setExtraField2(String extraField2) { this.extraField2 = extraField2; }
    public String getExtraField3() { return extraField3; }
    public void setExtraField3(String extraField3) { this.extraField3 = extraField3; }
    public String getExtraField4() { return extraField4; }
    public void setExtraField4(String extraField4) { this.extraField4 = extraField4; }
    public String getExtraField5() { return extraField5; }
    public void setExtraField5(String extraField5) { this.extraField5 = extraField5; }
    public Integer getOriginalSeq() { return originalSeq; }
    public void setOriginalSeq(Integer originalSeq) { this.originalSeq = originalSeq; }
    public JSONObject getExtJson() { return extJson; }
    public void setExtJson(JSONObject extJson) { this.extJson = extJson; }

    public BillDetailVo() {
    }

    // a discount line (lineProperty 1); amount is tax-inclusive when includeTaxFlag is 1, else tax-exclusive
    public BillDetailVo(String goodsName, BigDecimal amount, String taxRate, BigDecimal taxAmount, String revenueCode,
                        String revenueName, Integer privilegeFlag, String privilegeContent, int includeTaxFlag) {
        // Only the fields a discount line needs are set. goodsCode, quantity, price, units and the
        // rest stay null or 0.
        this.goodsName = goodsName;
        this.taxRate = taxRate;
        this.taxAmount = taxAmount;
        this.revenueCode = revenueCode;
        this.revenueName = revenueName;
        this.privilegeFlag = privilegeFlag;
        this.privilegeContent = privilegeContent;
        this.lineProperty = 1;
        // With includeTaxFlag 1 the input amount includes tax, so the tax is taken off: amount 113
        // and tax 13 give amount 100 and includeTaxAmount 113. Any other flag, such as 0, treats
        // the input as tax-exclusive, so 100 and 13 give amount 100 and includeTaxAmount 113. A
        // null amount or taxAmount throws NullPointerException here.
        this.amount = includeTaxFlag == 1 ? amount.subtract(taxAmount) : amount;
        this.includeTaxAmount = includeTaxFlag == 1 ? amount : amount.add(taxAmount);
        // remainAmount takes the amount as passed, so it is 113 in the tax-inclusive example above
        // and 100 in the tax-exclusive one.
        this.remainAmount = amount;
    }

}
