/*
 * Carries a negative bill's header values as strings and its items as a MatchBillDetailVo list.
 * Everything is stored as given, with no checks or defaults, and the item list stays null until
 * set.
 */
package kd.imc.bdm.common.dto.BillMatch;

import java.util.List;

// A negative bill sent for matching against its original blue invoices.
public class BillMatchVo {
    private String billNo;
    private String redReason;
    private String orgCode;
    /**
     * The seller tax number is spelled salerTaxNo while the name field is sellerName. Both
     * property names stand as written.
     */
    private String salerTaxNo;
    private String sellerName;
    private String buyerTaxNo;
    private String buyerName;
    private String invoiceType;
    private List<MatchBillDetailVo> items;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSalerTaxNo() {
        return salerTaxNo;
    }

    public void setSalerTaxNo(String salerTaxNo) {
        this.salerTaxNo = salerTaxNo;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getBuyerTaxNo() {
        return buyerTaxNo;
    }

    public void setBuyerTaxNo(String buyerTaxNo) {
        this.buyerTaxNo = buyerTaxNo;
    }

    public String getBuyerName() {
        return buyerName;
    }

    public void setBuyerName(String buyerName) {
        this.buyerName = buyerName;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    /**
     * Returns the stored list itself, so changes the caller makes show in this object. Returns
     * null when never set.
     */
    public List<MatchBillDetailVo> getItems() {
        return items;
    }

    /**
     * Keeps the caller's list reference without copying.
     */
    public void setItems(List<MatchBillDetailVo> items) {
        this.items = items;
    }
}
