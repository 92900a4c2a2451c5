package kd.imc.sim.common.dto.minusbill;

import java.util.List;
import kd.imc.bdm.common.dto.BillMatch.MatchBillDetailVo;

// Snapshot of a checked negative bill, with its organization and match configuration, kept for the matching task.
public class MinusBillDTO {
    private String billNo;
    private String redReason;
    private String orgCode;
    private String salerTaxNo;
    private String sellerName;
    private String buyerTaxNo;
    private String buyerName;
    private String invoiceType;
    private List<MatchBillDetailVo> items;
    private long orgId;
    private MinusBillMatchConfig config;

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

    public List<MatchBillDetailVo> getItems() {
        return items;
    }

    public void setItems(List<MatchBillDetailVo> items) {
        this.items = items;
    }

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }
}
