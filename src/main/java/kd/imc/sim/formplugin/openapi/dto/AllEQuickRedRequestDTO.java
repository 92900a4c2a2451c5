/*
 * Holds a quick red-reversal request from the open API: the seller, the buyer, the original
 * invoice being reversed and its lines. Properties annotated with @EntityField carry the red
 * confirm field they fill, with items for the line list; unannotated properties carry no such
 * field name. Every accessor stores or returns its value as given, with no checks, defaults or
 * copies.
 */
package kd.imc.sim.formplugin.openapi.dto;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.EntityField;

/** Open-API request of a quick red reversal; @EntityField names the red confirm field a property fills. */
public class AllEQuickRedRequestDTO {
    /**
     * The request's serial number fills the red confirm billno.
     */
    @EntityField("billno")
    private String serialNo;
    private String orgCode;
    @EntityField("salertaxno")
    private String sellerTaxpayerId;
    @EntityField("salername")
    private String sellerName;
    @EntityField("buyertaxno")
    private String buyerTaxpayerId;
    private String invoiceType;
    /**
     * The code and number of the invoice being reversed go to originalinvoicecode and
     * originalinvoiceno, not to the red invoice's own code and number.
     */
    @EntityField("originalinvoicecode")
    private String invoiceCode;
    @EntityField("originalinvoiceno")
    private String invoiceNo;
    /**
     * Distinct from invoiceNo above; only invoiceNo is mapped.
     */
    private String invoiceNum;
    private String redReason;
    private String specialType;
    private String account;
    private String drawer;
    private String remark;
    /**
     * Annotated with an empty field name, as are govRedConfirmBillUuid, totalAmount and the seller
     * and buyer address, telephone and bank properties below.
     */
    @EntityField("")
    private String redInfoBillNo;
    @EntityField("")
    private String govRedConfirmBillUuid;
    /**
     * BigDecimal keeps the amount exact; compare it with compareTo, because equals also weighs
     * scale.
     */
    @EntityField("")
    private BigDecimal totalAmount;
    /**
     * The recipient mail and phone fill the buyer's email and phone fields.
     */
    @EntityField("buyeremail")
    private String buyerRecipientMail;
    @EntityField("buyerphone")
    private String buyerRecipientPhone;
    @EntityField("")
    private String sellerAddress;
    @EntityField("")
    private String sellerTel;
    @EntityField("")
    private String sellerBank;
    @EntityField("")
    private String sellerBankAccount;
    @EntityField("")
    private String buyerAddress;
    @EntityField("")
    private String buyerTel;
    @EntityField("")
    private String buyerBank;
    @EntityField("")
    private String buyerBankAccount;
    private String buyerProperty;
    /**
     * The issue time is kept as the string sent; nothing here parses or checks its format.
     */
    private String originalIssueTime;
    /**
     * Unannotated, unlike originalTotalTaxAmount next, which fills originaltotaltax.
     */
    private BigDecimal originalInvoiceAmount;
    @EntityField("originaltotaltax")
    private BigDecimal originalTotalTaxAmount;
    /**
     * Each element is an AllEQuickRedRequestItemsDTO, and the list as a whole fills the items
     * collection.
     */
    @EntityField("items")
    private List<AllEQuickRedRequestItemsDTO> invoiceDetail;

    /**
     * Each accessor pair reads or writes its field directly, so a null sent by the caller stays
     * null.
     */
    public String getSerialNo() {
        return serialNo;
    }

    public void setSerialNo(String serialNo) {
        this.serialNo = serialNo;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSellerTaxpayerId() {
        return sellerTaxpayerId;
    }

    public void setSellerTaxpayerId(String sellerTaxpayerId) {
        this.sellerTaxpayerId = sellerTaxpayerId;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getBuyerTaxpayerId() {
        return buyerTaxpayerId;
    }

    public void setBuyerTaxpayerId(String buyerTaxpayerId) {
        this.buyerTaxpayerId = buyerTaxpayerId;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getInvoiceCode() {
        return invoiceCode;
    }

    public void setInvoiceCode(String invoiceCode) {
        this.invoiceCode = invoiceCode;
    }

    public String getInvoiceNo() {
        return invoiceNo;
    }

    public void setInvoiceNo(String invoiceNo) {
        this.invoiceNo = invoiceNo;
    }

    public String getInvoiceNum() {
        return invoiceNum;
    }

    public void setInvoiceNum(String invoiceNum) {
        this.invoiceNum = invoiceNum;
    }

    public String getRedReason() {
        return redReason;
    }

    public void setRedReason(String redReason) {
        this.redReason = redReason;
    }

    public String getSpecialType() {
        return specialType;
    }

    public void setSpecialType(String specialType) {
        this.specialType = specialType;
    }

    public String getAccount() {
        return account;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public String getDrawer() {
        return drawer;
    }

    public void setDrawer(String drawer) {
        this.drawer = drawer;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getRedInfoBillNo() {
        return redInfoBillNo;
    }

    public void setRedInfoBillNo(String redInfoBillNo) {
        this.redInfoBillNo = redInfoBillNo;
    }

    public String getGovRedConfirmBillUuid() {
        return govRedConfirmBillUuid;
    }

    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) {
        this.govRedConfirmBillUuid = govRedConfirmBillUuid;
    }

    public BigDecimal getTotalAmount() {
        return totalAmount;
    }

    public void setTotalAmount(BigDecimal totalAmount) {
        this.totalAmount = totalAmount;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerTel() {
        return sellerTel;
    }

    public void setSellerTel(String sellerTel) {
        this.sellerTel = sellerTel;
    }

    public String getSellerBank() {
        return sellerBank;
    }

    public void setSellerBank(String sellerBank) {
        this.sellerBank = sellerBank;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
    }

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerTel() {
        return buyerTel;
    }

    public void setBuyerTel(String buyerTel) {
        this.buyerTel = buyerTel;
    }

    public String getBuyerBank() {
        return buyerBank;
    }

    public void setBuyerBank(String buyerBank) {
        this.buyerBank = buyerBank;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    public String getBuyerProperty() {
        return buyerProperty;
    }

    public void setBuyerProperty(String buyerProperty) {
        this.buyerProperty = buyerProperty;
    }

    public String getOriginalIssueTime() {
        return originalIssueTime;
    }

    public void setOriginalIssueTime(String originalIssueTime) {
        this.originalIssueTime = originalIssueTime;
    }

    public BigDecimal getOriginalInvoiceAmount() {
        return originalInvoiceAmount;
    }

    public void setOriginalInvoiceAmount(BigDecimal originalInvoiceAmount) {
        this.originalInvoiceAmount = originalInvoiceAmount;
    }

    public BigDecimal getOriginalTotalTaxAmount() {
        return originalTotalTaxAmount;
    }

    public void setOriginalTotalTaxAmount(BigDecimal originalTotalTaxAmount) {
        this.originalTotalTaxAmount = originalTotalTaxAmount;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this request.
     */
    public List<AllEQuickRedRequestItemsDTO> getInvoiceDetail() {
        return invoiceDetail;
    }

    /**
     * Keeps the caller's list reference, so later changes to that list show here.
     */
    public void setInvoiceDetail(List<AllEQuickRedRequestItemsDTO> invoiceDetail) {
        this.invoiceDetail = invoiceDetail;
    }
}
