/*
 * Describes one line of the blue-invoice request. Nine of its fields carry @EntityField, which
 * names the items-entry field the value belongs to; for example, lineProperty goes to rowtype and
 * units to unit. Amounts are BigDecimal, while quantity, unit price and tax rate stay text, so
 * their format passes through as written.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.EntityField;

// One item of the digital blue-invoice request; fields map onto the sim_vatinvoice items entry.
public class AllEInvoiceDetailDTO {
    private int seq;
    /**
     * The line property is an int, so an unset value reads as 0 rather than null.
     */
    @EntityField("rowtype")
    private int lineProperty;
    @EntityField("")
    private String goodsCode;
    /**
     * The entry's goodscode field receives revenueCode, not goodsCode; keep this pairing in mind
     * when renaming either field.
     */
    @EntityField("goodscode")
    private String revenueCode;
    private String goodsName;
    private String specification;
    @EntityField("unit")
    private String units;
    /**
     * Quantity and unit price are Strings, so this class does not reject blank or non-numeric
     * text.
     */
    @EntityField("num")
    private String quantity;
    @EntityField("unitprice")
    private String price;
    private BigDecimal taxUnitPrice;
    private String taxRate;
    private BigDecimal amount;
    /**
     * The names cross here: taxAmount maps to tax, and includeTaxAmount maps to taxamount.
     */
    @EntityField("tax")
    private BigDecimal taxAmount;
    @EntityField("taxamount")
    private BigDecimal includeTaxAmount;
    /**
     * privilegeType maps to the entry field zzstsgl.
     */
    @EntityField("zzstsgl")
    private String privilegeType;

    public int getSeq() { return seq; }
    public void setSeq(int seq) { this.seq = seq; }
    public int getLineProperty() { return lineProperty; }
    public void setLineProperty(int lineProperty) { this.lineProperty = lineProperty; }
    public String getGoodsCode() { return goodsCode; }
    public void setGoodsCode(String goodsCode) { this.goodsCode = goodsCode; }
    public String getRevenueCode() { return revenueCode; }
    public void setRevenueCode(String revenueCode) { this.revenueCode = revenueCode; }
    public String getGoodsName() { return goodsName; }
    public void setGoodsName(String goodsName) { this.goodsName = goodsName; }
    public String getSpecification() { return specification; }
    public void setSpecification(String specification) { this.specification = specification; }
    public String getUnits() { return units; }
    public void setUnits(String units) { this.units = units; }
    public String getQuantity() { return quantity; }
    public void setQuantity(String quantity) { this.quantity = quantity; }
    public String getPrice() { return price; }
    public void setPrice(String price) { this.price = price; }
    public BigDecimal getTaxUnitPrice() { return taxUnitPrice; }
    public void setTaxUnitPrice(BigDecimal taxUnitPrice) { this.taxUnitPrice = taxUnitPrice; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public BigDecimal getTaxAmount() { return taxAmount; }
    public void setTaxAmount(BigDecimal taxAmount) { this.taxAmount = taxAmount; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public String getPrivilegeType() { return privilegeType; }
    public void setPrivilegeType(String privilegeType) { this.privilegeType = privilegeType; }
}
