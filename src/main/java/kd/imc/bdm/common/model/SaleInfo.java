/*
 * Bundles what identifies a seller: tax number, name, address-and-phone text, bank-and-account
 * text, the owning org id, and a default device and terminal. All are mutable properties with no
 * checks.
 */
package kd.imc.bdm.common.model;

// The seller (tax subject) behind an organization.
public class SaleInfo {
    private String saleTaxNo;
    private String saleName;
    private String saleAddrAndPhone;
    private String saleBankAndBankAcc;
    /**
     * The org id is a boxed Long, so an unset org reads as null rather than 0.
     */
    private Long orgId;
    /**
     * The default device and terminal are plain text and stay null until set.
     */
    private String defaultDev;
    private String defaultTerminal;

    public String getSaleTaxNo() { return saleTaxNo; }
    public void setSaleTaxNo(String saleTaxNo) { this.saleTaxNo = saleTaxNo; }
    public String getSaleName() { return saleName; }
    public void setSaleName(String saleName) { this.saleName = saleName; }
    public String getSaleAddrAndPhone() { return saleAddrAndPhone; }
    public void setSaleAddrAndPhone(String saleAddrAndPhone) { this.saleAddrAndPhone = saleAddrAndPhone; }
    public String getSaleBankAndBankAcc() { return saleBankAndBankAcc; }
    public void setSaleBankAndBankAcc(String saleBankAndBankAcc) { this.saleBankAndBankAcc = saleBankAndBankAcc; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public String getDefaultDev() { return defaultDev; }
    public void setDefaultDev(String defaultDev) { this.defaultDev = defaultDev; }
    public String getDefaultTerminal() { return defaultTerminal; }
    public void setDefaultTerminal(String defaultTerminal) { this.defaultTerminal = defaultTerminal; }
}
