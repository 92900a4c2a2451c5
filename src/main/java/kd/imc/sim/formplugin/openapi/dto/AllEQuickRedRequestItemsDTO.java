/*
 * Carries one request line of a quick red reversal: the blue line it points to by originalSeq, the
 * goods, tax rate, amounts, price, quantity and unit. Several fields carry @EntityField with an
 * entity field name such as originseq, goodscode or num, while goodsName, taxRate, amount and
 * specification carry none. ApiRedService.checkRedItems reads amount and taxAmount of each line,
 * and every field has a plain getter and setter with no checks.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.EntityField;

/** One line of a quick red reversal request. */
public class AllEQuickRedRequestItemsDTO {
    @EntityField("originseq")
    private String originalSeq;
    private String goodsName;
    @EntityField("goodscode")
    private String revenueCode;
    private String taxRate;
    /**
     * Red line amount; checkRedItem rejects null, zero or positive values, and checkRedItems adds
     * these up, so two lines of -100 and -50 give -150.
     */
    private BigDecimal amount;
    @EntityField("tax")
    private BigDecimal taxAmount;
    @EntityField("unitprice")
    private String price;
    @EntityField("num")
    private String quantity;
    @EntityField("unit")
    private String units;
    private String specification;
    @EntityField("")
    private int lineProperty;
    @EntityField("zzstsgl")
    private String privilegeType;

    public String getOriginalSeq() {
        return originalSeq;
    }

    public void setOriginalSeq(String originalSeq) {
        this.originalSeq = originalSeq;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getRevenueCode() {
        return revenueCode;
    }

    public void setRevenueCode(String revenueCode) {
        this.revenueCode = revenueCode;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public String getPrivilegeType() {
        return privilegeType;
    }

    public void setPrivilegeType(String privilegeType) {
        this.privilegeType = privilegeType;
    }
}
