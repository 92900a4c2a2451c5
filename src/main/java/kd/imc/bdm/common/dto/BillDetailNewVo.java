/*
 * Holds one pushed bill line as plain bean properties, with no validation or conversion. Quantity,
 * price and tax rate arrive as strings and stay unparsed, while amount, tax and deduction are
 * BigDecimal. Properties whose names match BillDetailVo include quantity, price, taxRate,
 * taxAmount, deduction, lineProperty, privilegeFlag, privilegeContent and detailId. lineAmount,
 * goodsDiscript and taxCode have no namesake there.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;

// A line of a new-format bill; same-named properties carry over to BillDetailVo.
public class BillDetailNewVo {
    /**
     * Boxed, so a line without an id stays null rather than 0.
     */
    private Integer lineid;
    private String detailId;
    /**
     * goodsDiscriptCode and goodsDiscript are spelled as they stand, and renaming them changes the
     * property names that same-named copying relies on.
     */
    private String goodsDiscriptCode;
    private String goodsDiscript;
    private String taxCode;
    private String specification;
    private String units;
    /**
     * Kept as text exactly as sent. Nothing here parses or range-checks it, so a malformed number
     * passes through unchanged.
     */
    private String quantity;
    private String price;
    /**
     * Holds the line amount without rounding and is null until set.
     */
    private BigDecimal lineAmount;
    private String taxRate;
    private BigDecimal taxAmount;
    /**
     * A BigDecimal like BillDetailVo's deduction, so it matches there by both name and type.
     */
    private BigDecimal deduction;
    /**
     * Primitive int, so an absent line property reads as 0, whereas privilegeFlag below is an
     * Integer and reads as null.
     */
    private int lineProperty;
    private Integer privilegeFlag;
    private String privilegeContent;
    private String taxFreeType;
    /**
     * The original-invoice code, number, date and type are plain strings. The date is not parsed,
     * so its format is whatever the sender used.
     */
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String originalInvoiceDate;
    private String originalInvoiceType;
    /**
     * Red reason, applicant and the red confirmation number, UUID and date are likewise unchecked
     * strings.
     */
    private String redReason;
    private String applicant;
    private String redConfirmNo;
    private String redConfirmUUID;
    private String redConfirmDate;

    public Integer getLineid() {
        return lineid;
    }

    public void setLineid(Integer lineid) {
        this.lineid = lineid;
    }

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getGoodsDiscriptCode() {
        return goodsDiscriptCode;
    }

    public void setGoodsDiscriptCode(String goodsDiscriptCode) {
        this.goodsDiscriptCode = goodsDiscriptCode;
    }

    public String getGoodsDiscript() {
        return goodsDiscript;
    }

    public void setGoodsDiscript(String goodsDiscript) {
        this.goodsDiscript = goodsDiscript;
    }

    public String getTaxCode() {
        return taxCode;
    }

    public void setTaxCode(String taxCode) {
        this.taxCode = taxCode;
    }

    public String getSpecification() {
        return specification;
    }

    public void setSpecification(String specification) {
        this.specification = specification;
    }

    public String getUnits() {
        return units;
    }

    public void setUnits(String units) {
        this.units = units;
    }

    public String getQuantity() {
        return quantity;
    }

    public void setQuantity(String quantity) {
        this.quantity = quantity;
    }

    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public BigDecimal getLineAmount() {
        return lineAmount;
    }

    public void setLineAmount(BigDecimal lineAmount) {
        this.lineAmount = lineAmount;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public void setTaxRate(String taxRate) {
        this.taxRate = taxRate;
    }

    public BigDecimal getTaxAmount() {
        return taxAmount;
    }

    public void setTaxAmount(BigDecimal taxAmount) {
        this.taxAmount = taxAmount;
    }

    public BigDecimal getDeduction() {
        return deduction;
    }

    public void setDeduction(BigDecimal deduction) {
        this.deduction = deduction;
    }

    public int getLineProperty() {
        return lineProperty;
    }

    public void setLineProperty(int lineProperty) {
        this.lineProperty = lineProperty;
    }

    public Integer getPrivilegeFlag() {
        return privilegeFlag;
    }

    public void setPrivilegeFlag(Integer privilegeFlag) {
        this.privilegeFlag = privilegeFlag;
    }

    public String getPrivilegeContent() {
        return privilegeContent;
    }

    public void setPrivilegeContent(String privilegeContent) {
        this.privilegeContent = privilegeContent;
    }

    public String getTaxFreeType() {
        return taxFreeType;
    }

    public void setTaxFreeType(String taxFreeType) {
        this.taxFreeType = taxFreeType;
    }

    public String getOriginalInvoiceCode() {
        return originalInvoiceCode;
    }

    public void setOriginalInvoiceCode(String originalInvoiceCode) {
        this.originalInvoiceCode = originalInvoiceCode;
    }

    public String getOriginalInvoiceNo() {
        return originalInvoiceNo;
    }

    public void setOriginalInvoiceNo(String originalInvoiceNo) {
        this.originalInvoiceNo = originalInvoiceNo;
    }

    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getApplicant() {
        return applicant;
    }

    public void setApplicant(String applicant) {
        this.applicant = applicant;
    }

    public String getRedConfirmNo() {
        return redConfirmNo;
    }

    public void setRedConfirmNo(String redConfirmNo) {
        this.redConfirmNo = redConfirmNo;
    }

    public String getRedConfirmUUID() {
        return redConfirmUUID;
    }

    public void setRedConfirmUUID(String redConfirmUUID) {
        this.redConfirmUUID = redConfirmUUID;
    }

    public String getRedConfirmDate() {
        return redConfirmDate;
    }

    public void setRedConfirmDate(String redConfirmDate) {
        this.redConfirmDate = redConfirmDate;
    }
}
