/*
 * Describes one blue-invoice request as a bean whose fields DynamicObjectUtil copies onto a
 * sim_vatinvoice entity and back, reading and writing the fields directly rather than through the
 * getters and setters. Each field goes to the entity field named by its EntityField value; a field
 * without one goes to its own name in lower case, and a field marked with an empty name is skipped
 * both ways. List fields become entry rows: invoiceDetail, travelers and vehicleVesselShips each
 * fill the entry of their mapped name, one row per element, with the element classes mapping their
 * own fields the same way.
 */
package kd.imc.bdm.common.openapi.alle;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import kd.imc.bdm.common.dto.EntityField;

// Request body of the digital blue-invoice API; fields map onto sim_vatinvoice (see EntityField).
public class AllEInvoiceRequestDTO {
    /**
     * serialNo is stored as the entity's billno, so the bill number and the request serial are the
     * same value after a copy.
     */
    @EntityField("billno")
    private String serialNo;
    /**
     * With no EntityField, invoiceType goes to an entity field named invoicetype when the entity
     * has one; otherwise it is dropped without error.
     */
    private String invoiceType;
    /**
     * invoiceProperty maps to issuetype, not to a field of its own name, so code reading the
     * entity must look there.
     */
    @EntityField("issuetype")
    private String invoiceProperty;
    @EntityField("salertaxno")
    private String sellerTaxpayerId;
    @EntityField("salername")
    private String sellerName;
    @EntityField("saleraddr")
    private String sellerAddress;
    @EntityField("salertelno")
    private String sellerTel;
    @EntityField("salerbank")
    private String sellerBank;
    @EntityField("salerbankacc")
    private String sellerBankAccount;
    @EntityField("buyertaxno")
    private String buyerTaxpayerId;
    @EntityField("buyername")
    private String buyerName;
    @EntityField("buyeraddr")
    private String buyerAddress;
    @EntityField("buyertelno")
    private String buyerTel;
    @EntityField("buyerbank")
    private String buyerBank;
    @EntityField("buyerbankacc")
    private String buyerBankAccount;
    /**
     * The recipient phone and mail map to buyerphone and buyeremail, not to the buyer's telephone
     * field buyertelno above.
     */
    @EntityField("buyerphone")
    private String buyerRecipientPhone;
    @EntityField("buyeremail")
    private String buyerRecipientMail;
    /**
     * An empty EntityField name makes DynamicObjectUtil skip this field in both directions, so
     * naturalPersonFlag, like every field marked this way below, never reaches the entity and
     * comes back null when a bean is rebuilt from one.
     */
    @EntityField("")
    private String naturalPersonFlag;
    @EntityField("")
    private String account;
    /**
     * drawer, remark, batch, orderNo and the other unannotated plain fields go to their lower-case
     * names, for example orderNo to orderno and billDate to billdate.
     */
    private String drawer;
    private String remark;
    @EntityField("")
    private String orgCode;
    private String batch;
    /**
     * billDate is a Date; on the way back from the entity DynamicObjectUtil keeps a Date value as
     * is and leaves the field null for any value that is not a Date.
     */
    private Date billDate;
    private String orderNo;
    private String systemSource;
    /**
     * specialType is a plain string, and nothing in this class checks that it agrees with which of
     * the special-data fields below are filled.
     */
    private String specialType;
    private String reductionTaxType;
    @EntityField("")
    private String issueBizType;
    /**
     * showBuyerBank and showSalerBank are strings, not booleans, and map to showbuyerbank and
     * showsalerbank.
     */
    private String showBuyerBank;
    private String showSalerBank;
    @EntityField("")
    private String agentUser;
    @EntityField("")
    private String agentCardNo;
    @EntityField("")
    private String agentTaxNo;
    @EntityField("")
    private String agentCardType;
    @EntityField("")
    private String agentCountry;
    /**
     * Mind the crossed names: totalAmount goes to invoiceamount, while includeTaxAmount goes to
     * totalamount and totalTaxAmount to totaltax. Nothing here checks that includeTaxAmount equals
     * totalAmount plus totalTaxAmount.
     */
    @EntityField("invoiceamount")
    private BigDecimal totalAmount;
    @EntityField("totaltax")
    private BigDecimal totalTaxAmount;
    @EntityField("totalamount")
    private BigDecimal includeTaxAmount;
    /**
     * The red-invoice fields originalInvoiceNumber, redInfoBillNo, govRedConfirmBillUuid and
     * redReason all have empty mappings, so they travel only in the request object.
     */
    @EntityField("")
    private String originalInvoiceNumber;
    @EntityField("")
    private String redInfoBillNo;
    @EntityField("")
    private String govRedConfirmBillUuid;
    @EntityField("")
    private String redReason;
    /**
     * Each detail becomes a new row appended to the entity's items entry, so copying the same
     * request twice doubles the rows; reading back builds AllEInvoiceDetailDTO objects from the
     * List's declared element type.
     */
    @EntityField("items")
    private List<AllEInvoiceDetailDTO> invoiceDetail;
    /**
     * estateSaleInfo and estateSaleItems are both skipped by the empty mapping, so neither the
     * single estate nor the list is written to or read from the entity by DynamicObjectUtil.
     */
    @EntityField("")
    private AllEInvoiceEstateSaleInfo estateSaleInfo;
    @EntityField("")
    private List<AllEInvoiceEstateSaleInfo> estateSaleItems;
    /**
     * coBuyerFlag has no annotation and maps to cobuyerflag, while the co-buyer rows themselves
     * are skipped by the empty name below.
     */
    private String coBuyerFlag;
    @EntityField("")
    private List<AllEInvoiceCoBuyerInfo> coBuyerItems;
    /**
     * estateLeaseInfo and buildInfo are single objects, not lists, and both are skipped through
     * their empty names.
     */
    @EntityField("")
    private AllEInvoiceEstateLeaseInfo estateLeaseInfo;
    @EntityField("")
    private AllEInvoiceBuildInfo buildInfo;
    /**
     * travelers has no annotation, so its rows go to an entry named travelers; each element maps
     * its own fields as AllEInvoiceTravelerInfo declares.
     */
    private List<AllEInvoiceTravelerInfo> travelers;
    /**
     * The mapping name must match the entity field exactly, spelling included; if it matches no
     * field, DynamicObjectUtil skips the rows without error.
     */
    @EntityField("vehichevesselships")
    private List<AllEInvoiceVehicleVesselInfo> vehicleVesselShips;

    /**
     * DynamicObjectUtil reads and writes the fields directly, so logic added to these getters and
     * setters would not run during entity copies.
     */
    public String getSerialNo() { return serialNo; }
    public void setSerialNo(String serialNo) { this.serialNo = serialNo; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getInvoiceProperty() { return invoiceProperty; }
    public void setInvoiceProperty(String invoiceProperty) { this.invoiceProperty = invoiceProperty; }
    public String getSellerTaxpayerId() { return sellerTaxpayerId; }
    public void setSellerTaxpayerId(String sellerTaxpayerId) { this.sellerTaxpayerId = sellerTaxpayerId; }
    public String getSellerName() { return sellerName; }
    public void setSellerName(String sellerName) { this.sellerName = sellerName; }
    public String getSellerAddress() { return sellerAddress; }
    public void setSellerAddress(String sellerAddress) { this.sellerAddress = sellerAddress; }
    public String getSellerTel() { return sellerTel; }
    public void setSellerTel(String sellerTel) { this.sellerTel = sellerTel; }
    public String getSellerBank() { return sellerBank; }
    public void setSellerBank(String sellerBank) { this.sellerBank = sellerBank; }
    public String getSellerBankAccount() { return sellerBankAccount; }
    public void setSellerBankAccount(String sellerBankAccount) { this.sellerBankAccount = sellerBankAccount; }
    public String getBuyerTaxpayerId() { return buyerTaxpayerId; }
    public void setBuyerTaxpayerId(String buyerTaxpayerId) { this.buyerTaxpayerId = buyerTaxpayerId; }
    public String getBuyerName() { return buyerName; }
    public void setBuyerName(String buyerName) { this.buyerName = buyerName; }
    public String getBuyerAddress() { return buyerAddress; }
    public void setBuyerAddress(String buyerAddress) { this.buyerAddress = buyerAddress; }
    public String getBuyerTel() { return buyerTel; }
    public void setBuyerTel(String buyerTel) { this.buyerTel = buyerTel; }
    public String getBuyerBank() { return buyerBank; }
    public void setBuyerBank(String buyerBank) { this.buyerBank = buyerBank; }
    public String getBuyerBankAccount() { return buyerBankAccount; }
    public void setBuyerBankAccount(String buyerBankAccount) { this.buyerBankAccount = buyerBankAccount; }
    public String getBuyerRecipientPhone() { return buyerRecipientPhone; }
    public void setBuyerRecipientPhone(String buyerRecipientPhone) { this.buyerRecipientPhone = buyerRecipientPhone; }
    public String getBuyerRecipientMail() { return buyerRecipientMail; }
    public void setBuyerRecipientMail(String buyerRecipientMail) { this.buyerRecipientMail = buyerRecipientMail; }
    public String getNaturalPersonFlag() { return naturalPersonFlag; }
    public void setNaturalPersonFlag(String naturalPersonFlag) { this.naturalPersonFlag = naturalPersonFlag; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getDrawer() { return drawer; }
    public void setDrawer(String drawer) { this.drawer = drawer; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getOrgCode() { return orgCode; }
    public void setOrgCode(String orgCode) { this.orgCode = orgCode; }
    public String getBatch() { return batch; }
    public void setBatch(String batch) { this.batch = batch; }
    public Date getBillDate() { return billDate; }
    public void setBillDate(Date billDate) { this.billDate = billDate; }
    public String getOrderNo() { return orderNo; }
    public void setOrderNo(String orderNo) { this.orderNo = orderNo; }
    public String getSystemSource() { return systemSource; }
    public void setSystemSource(String systemSource) { this.systemSource = systemSource; }
    public String getSpecialType() { return specialType; }
    public void setSpecialType(String specialType) { this.specialType = specialType; }
    public String getReductionTaxType() { return reductionTaxType; }
    public void setReductionTaxType(String reductionTaxType) { this.reductionTaxType = reductionTaxType; }
    public String getIssueBizType() { return issueBizType; }
    public void setIssueBizType(String issueBizType) { this.issueBizType = issueBizType; }
    public String getShowBuyerBank() { return showBuyerBank; }
    public void setShowBuyerBank(String showBuyerBank) { this.showBuyerBank = showBuyerBank; }
    public String getShowSalerBank() { return showSalerBank; }
    public void setShowSalerBank(String showSalerBank) { this.showSalerBank = showSalerBank; }
    public String getAgentUser() { return agentUser; }
    public void setAgentUser(String agentUser) { this.agentUser = agentUser; }
    public String getAgentCardNo() { return agentCardNo; }
    public void setAgentCardNo(String agentCardNo) { this.agentCardNo = agentCardNo; }
    public String getAgentTaxNo() { return agentTaxNo; }
    public void setAgentTaxNo(String agentTaxNo) { this.agentTaxNo = agentTaxNo; }
    public String getAgentCardType() { return agentCardType; }
    public void setAgentCardType(String agentCardType) { this.agentCardType = agentCardType; }
    public String getAgentCountry() { return agentCountry; }
    public void setAgentCountry(String agentCountry) { this.agentCountry = agentCountry; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public BigDecimal getTotalTaxAmount() { return totalTaxAmount; }
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) { this.totalTaxAmount = totalTaxAmount; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public String getOriginalInvoiceNumber() { return originalInvoiceNumber; }
    public void setOriginalInvoiceNumber(String originalInvoiceNumber) { this.originalInvoiceNumber = originalInvoiceNumber; }
    public String getRedInfoBillNo() { return redInfoBillNo; }
    public void setRedInfoBillNo(String redInfoBillNo) { this.redInfoBillNo = redInfoBillNo; }
    public String getGovRedConfirmBillUuid() { return govRedConfirmBillUuid; }
    public void setGovRedConfirmBillUuid(String govRedConfirmBillUuid) { this.govRedConfirmBillUuid = govRedConfirmBillUuid; }
    public String getRedReason() { return redReason; }
    public void setRedReason(String redReason) { this.redReason = redReason; }
    public List<AllEInvoiceDetailDTO> getInvoiceDetail() { return invoiceDetail; }
    public void setInvoiceDetail(List<AllEInvoiceDetailDTO> invoiceDetail) { this.invoiceDetail = invoiceDetail; }
    public AllEInvoiceEstateSaleInfo getEstateSaleInfo() { return estateSaleInfo; }
    public void setEstateSaleInfo(AllEInvoiceEstateSaleInfo estateSaleInfo) { this.estateSaleInfo = estateSaleInfo; }
    public List<AllEInvoiceEstateSaleInfo> getEstateSaleItems() { return estateSaleItems; }
    public void setEstateSaleItems(List<AllEInvoiceEstateSaleInfo> estateSaleItems) { this.estateSaleItems = estateSaleItems; }
    public String getCoBuyerFlag() { return coBuyerFlag; }
    public void setCoBuyerFlag(String coBuyerFlag) { this.coBuyerFlag = coBuyerFlag; }
    public List<AllEInvoiceCoBuyerInfo> getCoBuyerItems() { return coBuyerItems; }
    public void setCoBuyerItems(List<AllEInvoiceCoBuyerInfo> coBuyerItems) { this.coBuyerItems = coBuyerItems; }
    public AllEInvoiceEstateLeaseInfo getEstateLeaseInfo() { return estateLeaseInfo; }
    public void setEstateLeaseInfo(AllEInvoiceEstateLeaseInfo estateLeaseInfo) { this.estateLeaseInfo = estateLeaseInfo; }
    public AllEInvoiceBuildInfo getBuildInfo() { return buildInfo; }
    public void setBuildInfo(AllEInvoiceBuildInfo buildInfo) { this.buildInfo = buildInfo; }
    public List<AllEInvoiceTravelerInfo> getTravelers() { return travelers; }
    public void setTravelers(List<AllEInvoiceTravelerInfo> travelers) { this.travelers = travelers; }
    public List<AllEInvoiceVehicleVesselInfo> getVehicleVesselShips() { return vehicleVesselShips; }
    public void setVehicleVesselShips(List<AllEInvoiceVehicleVesselInfo> vehicleVesselShips) { this.vehicleVesselShips = vehicleVesselShips; }
}
