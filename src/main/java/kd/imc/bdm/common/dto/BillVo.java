/*
 * Holds one invoice-application bill as a mutable bean. It carries header fields for seller,
 * buyer, dates, red-invoice references and totals, plus lists of detail lines and special-business
 * rows. Most members are plain accessors that store and return the given references without
 * copying, so a list or map read back is the same object a caller set or later changed. Fields
 * that carry the annotation name the sim_original_bill key their value is written to when the bean
 * is turned into a DynamicObject. Two setters derive state instead of storing their argument: one
 * wraps a single estate-sale row into the list, and the other builds the invoice-type map from a
 * comma-separated code string and a device lookup.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.alibaba.fastjson.JSONObject;
import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.dto.allelespecial.BillBuildInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillCoBuyerVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateLeaseInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillFreightVo;
import kd.imc.bdm.common.dto.allelespecial.BillTravelerVo;
import kd.imc.bdm.common.dto.allelespecial.BillVehicleVesselShipVo;
import kd.imc.bdm.common.util.EquipmentUtil;
import org.apache.commons.lang3.StringUtils;

// Invoice-application bill as pushed through the open API; fields map onto sim_original_bill (see EntityField).
public class BillVo {
    private String billNo;
    /**
     * The annotation value, not the Java name, names the target key here. A rename of this field
     * keeps it landing in salertaxno as long as the annotation stays.
     */
    @EntityField("salertaxno")
    private String sellerTaxpayerId;
    @EntityField("salername")
    private String sellerName;
    @EntityField("saleraddr")
    private String sellerAddressAndTel;
    @EntityField("salerbank")
    private String sellerBankAndAccount;
    /**
     * The code and the numeric orgId below are held separately, and nothing in this class keeps
     * the two in step. Setting one leaves the other as it was.
     */
    private String orgCode;
    @EntityField("buyertaxno")
    private String buyerTaxpayerId;
    @EntityField("buyername")
    private String buyerName;
    @EntityField("buyeraddr")
    private String buyerAddressAndTel;
    @EntityField("buyerbank")
    private String buyerBankAndAccount;
    @EntityField("buyerphone")
    private String buyerRecipientPhone;
    @EntityField("buyeremail")
    private String buyerRecipientMail;
    /**
     * A boxed Integer, so unlike the int flags further down it stays null when the caller never
     * supplies a buyer property.
     */
    private Integer buyerProperty;
    private String invoiceType;
    private String isElePaper;
    private String billSource;
    /**
     * The device number that setInvoiceTypes(String, String, String) looks up arrives as a
     * parameter that shadows this field. That method never reads or writes this.deviceNo, so a
     * caller must pass the number explicitly.
     */
    @EntityField("jqbh")
    private String deviceNo;
    private String terminalNo;
    private String account;
    private String drawer;
    private String payee;
    private String reviewer;
    private String creator;
    private String remark;
    /**
     * Dates and times are kept as plain strings. Nothing in this class parses them or checks their
     * format or order.
     */
    private String billDate;
    private String contractDate;
    private String exchangeDate;
    private String originalIssueTime;
    private String blueinvoiceCode;
    private String blueinvoiceNo;
    private String blueInvoiceType;
    private String infoCode;
    private String redReason;
    private String specialType;
    /**
     * The rate is held as text while the amounts below are BigDecimal, and no conversion between
     * them happens in this class.
     */
    private String taxRate;
    private String salerOrBuyer;
    private String applicant;
    private String systemSource;
    private String oriBuyerName;
    private String oriBuyerAddr;
    private String oriBuyerBank;
    private String showBuyerBank;
    private String showSalerBank;
    private String pushMatchRules;
    private String fillValueRule;
    private String issueBizType;
    private String textField1;
    private String textField2;
    private String textField3;
    private String textField4;
    private String textField5;
    @EntityField("taxedtype")
    private String taxationStyle;
    private String cardType;
    private String wxId;
    private String cobuyerFlag;
    /**
     * Primitive ints default to 0 and can never be null. A bill that never sets autoInvoice,
     * autoMerge, billProperty, includeTaxFlag, validState or priority reads 0 for each, which
     * cannot be told apart from an explicit 0.
     */
    private int autoInvoice;
    private int autoMerge;
    /**
     * Because this is an int, the value read for the billproperties key is 0 whenever the caller
     * never set it.
     */
    @EntityField("billproperties")
    private int billProperty;
    @EntityField("hsbz")
    private int includeTaxFlag;
    private int validState;
    private int priority;
    /**
     * A primitive boolean defaults to false. Its getter is getCondition rather than isCondition.
     */
    private boolean condition;
    /**
     * A boxed Long, so it is null until set. It is not derived from orgCode.
     */
    @EntityField("orgid")
    private Long orgId;
    /**
     * The totals are independent fields. Nothing here checks that totalAmount plus totalTaxAmount
     * equals includeTaxAmount; for example, 100 and 13 may be stored beside an includeTaxAmount
     * other than 113.
     */
    @EntityField("invoiceamount")
    private BigDecimal totalAmount;
    @EntityField("totaltax")
    private BigDecimal totalTaxAmount;
    /**
     * This is the only BigDecimal field with a starting value. It reads 0 instead of null on a
     * bill that never sets it, though setDeduction(null) can still put null back.
     */
    private BigDecimal deduction = BigDecimal.ZERO;
    private BigDecimal billDiscountAmount;
    @EntityField("totalamount")
    private BigDecimal includeTaxAmount;
    /**
     * It has no annotation and is not computed from includeTaxAmount. It holds whatever the caller
     * sets.
     */
    private BigDecimal originalIncludeTaxAmount;
    /**
     * The list is null until set. Its annotation names an item entry rather than a header field,
     * so each element stands for one child row.
     */
    @EntityField("sim_original_bill_item")
    private List<BillDetailVo> billDetail;
    /**
     * A fastjson JSONObject kept as the caller's reference. This class neither reads nor fills it.
     */
    private JSONObject extJson;
    /**
     * These two are single objects, unlike the list-valued special rows below, and each stays null
     * when that kind of data is absent.
     */
    private BillEstateLeaseInfoVo estateLeaseInfo;
    private BillBuildInfoVo buildInfo;
    /**
     * The list is filled either directly by setEstateSales or as a one-element list by
     * setEstateSaleInfo. Whichever call comes last wins.
     */
    @EntityField("estatesales")
    private List<BillEstateSaleInfoVo> estateSales;
    private List<BillCoBuyerVo> cobuyers;
    private List<BillTravelerVo> travelers;
    private List<BillFreightVo> freights;
    @EntityField("vehichevesselships")
    private List<BillVehicleVesselShipVo> vehicleVesselShips;
    /**
     * The map goes from invoice type code to amount. It is filled by either setInvoiceTypes
     * overload, and its values may be null when no device record was found.
     */
    private Map<String, BigDecimal> invoiceTypes;

    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public String getSellerTaxpayerId() { return sellerTaxpayerId; }
    public void setSellerTaxpayerId(String sellerTaxpayerId) { this.sellerTaxpayerId = sellerTaxpayerId; }
    public String getSellerName() { return sellerName; }
    public void setSellerName(String sellerName) { this.sellerName = sellerName; }
    public String getSellerAddressAndTel() { return sellerAddressAndTel; }
    public void setSellerAddressAndTel(String sellerAddressAndTel) { this.sellerAddressAndTel = sellerAddressAndTel; }
    public String getSellerBankAndAccount() { return sellerBankAndAccount; }
    public void setSellerBankAndAccount(String sellerBankAndAccount) { this.sellerBankAndAccount = sellerBankAndAccount; }
    public String getOrgCode() { return orgCode; }
    public void setOrgCode(String orgCode) { this.orgCode = orgCode; }
    public String getBuyerTaxpayerId() { return buyerTaxpayerId; }
    public void setBuyerTaxpayerId(String buyerTaxpayerId) { this.buyerTaxpayerId = buyerTaxpayerId; }
    public String getBuyerName() { return buyerName; }
    public void setBuyerName(String buyerName) { this.buyerName = buyerName; }
    public String getBuyerAddressAndTel() { return buyerAddressAndTel; }
    public void setBuyerAddressAndTel(String buyerAddressAndTel) { this.buyerAddressAndTel = buyerAddressAndTel; }
    public String getBuyerBankAndAccount() { return buyerBankAndAccount; }
    public void setBuyerBankAndAccount(String buyerBankAndAccount) { this.buyerBankAndAccount = buyerBankAndAccount; }
    public String getBuyerRecipientPhone() { return buyerRecipientPhone; }
    public void setBuyerRecipientPhone(String buyerRecipientPhone) { this.buyerRecipientPhone = buyerRecipientPhone; }
    public String getBuyerRecipientMail() { return buyerRecipientMail; }
    public void setBuyerRecipientMail(String buyerRecipientMail) { this.buyerRecipientMail = buyerRecipientMail; }
    public Integer getBuyerProperty() { return buyerProperty; }
    public void setBuyerProperty(Integer buyerProperty) { this.buyerProperty = buyerProperty; }
    public String getInvoiceType() { return invoiceType; }
    public void setInvoiceType(String invoiceType) { this.invoiceType = invoiceType; }
    public String getIsElePaper() { return isElePaper; }
    public void setIsElePaper(String isElePaper) { this.isElePaper = isElePaper; }
    public String getBillSource() { return billSource; }
    public void setBillSource(String billSource) { this.billSource = billSource; }
    public String getDeviceNo() { return deviceNo; }
    public void setDeviceNo(String deviceNo) { this.deviceNo = deviceNo; }
    public String getTerminalNo() { return terminalNo; }
    public void setTerminalNo(String terminalNo) { this.terminalNo = terminalNo; }
    public String getAccount() { return account; }
    public void setAccount(String account) { this.account = account; }
    public String getDrawer() { return drawer; }
    public void setDrawer(String drawer) { this.drawer = drawer; }
    public String getPayee() { return payee; }
    public void setPayee(String payee) { this.payee = payee; }
    public String getReviewer() { return reviewer; }
    public void setReviewer(String reviewer) { this.reviewer = reviewer; }
    public String getCreator() { return creator; }
    public void setCreator(String creator) { this.creator = creator; }
    public String getRemark() { return remark; }
    public void setRemark(String remark) { this.remark = remark; }
    public String getBillDate() { return billDate; }
    public void setBillDate(String billDate) { this.billDate = billDate; }
    public String getContractDate() { return contractDate; }
    public void setContractDate(String contractDate) { this.contractDate = contractDate; }
    public String getExchangeDate() { return exchangeDate; }
    public void setExchangeDate(String exchangeDate) { this.exchangeDate = exchangeDate; }
    public String getOriginalIssueTime() { return originalIssueTime; }
    public void setOriginalIssueTime(String originalIssueTime) { this.originalIssueTime = originalIssueTime; }
    public String getBlueinvoiceCode() { return blueinvoiceCode; }
    public void setBlueinvoiceCode(String blueinvoiceCode) { this.blueinvoiceCode = blueinvoiceCode; }
    public String getBlueinvoiceNo() { return blueinvoiceNo; }
    public void setBlueinvoiceNo(String blueinvoiceNo) { this.blueinvoiceNo = blueinvoiceNo; }
    public String getBlueInvoiceType() { return blueInvoiceType; }
    public void setBlueInvoiceType(String blueInvoiceType) { this.blueInvoiceType = blueInvoiceType; }
    public String getInfoCode() { return infoCode; }
    public void setInfoCode(String infoCode) { this.infoCode = infoCode; }
    public String getRedReason() { return redReason; }
    public void setRedReason(String redReason) { this.redReason = redReason; }
    public String getSpecialType() { return specialType; }
    public void setSpecialType(String specialType) { this.specialType = specialType; }
    public String getTaxRate() { return taxRate; }
    public void setTaxRate(String taxRate) { this.taxRate = taxRate; }
    public String getSalerOrBuyer() { return salerOrBuyer; }
    public void setSalerOrBuyer(String salerOrBuyer) { this.salerOrBuyer = salerOrBuyer; }
    public String getApplicant() { return applicant; }
    public void setApplicant(String applicant) { this.applicant = applicant; }
    public String getSystemSource() { return systemSource; }
    public void setSystemSource(String systemSource) { this.systemSource = systemSource; }
    public String getOriBuyerName() { return oriBuyerName; }
    public void setOriBuyerName(String oriBuyerName) { this.oriBuyerName = oriBuyerName; }
    public String getOriBuyerAddr() { return oriBuyerAddr; }
    public void setOriBuyerAddr(String oriBuyerAddr) { this.oriBuyerAddr = oriBuyerAddr; }
    public String getOriBuyerBank() { return oriBuyerBank; }
    public void setOriBuyerBank(String oriBuyerBank) { this.oriBuyerBank = oriBuyerBank; }
    public String getShowBuyerBank() { return showBuyerBank; }
    public void setShowBuyerBank(String showBuyerBank) { this.showBuyerBank = showBuyerBank; }
    public String getShowSalerBank() { return showSalerBank; }
    public void setShowSalerBank(String showSalerBank) { this.showSalerBank = showSalerBank; }
    public String getPushMatchRules() { return pushMatchRules; }
    public void setPushMatchRules(String pushMatchRules) { this.pushMatchRules = pushMatchRules; }
    public String getFillValueRule() { return fillValueRule; }
    public void setFillValueRule(String fillValueRule) { this.fillValueRule = fillValueRule; }
    public String getIssueBizType() { return issueBizType; }
    public void setIssueBizType(String issueBizType) { this.issueBizType = issueBizType; }
    public String getTextField1() { return textField1; }
    public void setTextField1(String textField1) { this.textField1 = textField1; }
    public String getTextField2() { return textField2; }
    public void setTextField2(String textField2) { this.textField2 = textField2; }
    public String getTextField3() { return textField3; }
    public void setTextField3(String textField3) { this.textField3 = textField3; }
    public String getTextField4() { return textField4; }
    public void setTextField4(String textField4) { this.textField4 = textField4; }
    public String getTextField5() { return textField5; }
    public void setTextField5(String textField5) { this.textField5 = textField5; }
    public String getTaxationStyle() { return taxationStyle; }
    public void setTaxationStyle(String taxationStyle) { this.taxationStyle = taxationStyle; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getWxId() { return wxId; }
    public void setWxId(String wxId) { this.wxId = wxId; }
    public String getCobuyerFlag() { return cobuyerFlag; }
    public void setCobuyerFlag(String cobuyerFlag) { this.cobuyerFlag = cobuyerFlag; }
    public int getAutoInvoice() { return autoInvoice; }
    public void setAutoInvoice(int autoInvoice) { this.autoInvoice = autoInvoice; }
    public int getAutoMerge() { return autoMerge; }
    public void setAutoMerge(int autoMerge) { this.autoMerge = autoMerge; }
    public int getBillProperty() { return billProperty; }
    public void setBillProperty(int billProperty) { this.billProperty = billProperty; }
    public int getIncludeTaxFlag() { return includeTaxFlag; }
    public void setIncludeTaxFlag(int includeTaxFlag) { this.includeTaxFlag = includeTaxFlag; }
    public int getValidState() { return validState; }
    public void setValidState(int validState) { this.validState = validState; }
    public int getPriority() { return priority; }
    public void setPriority(int priority) { this.priority = priority; }
    /**
     * Returns false unless setCondition(true) was called.
     */
    public boolean getCondition() { return condition; }
    public void setCondition(boolean condition) { this.condition = condition; }
    public Long getOrgId() { return orgId; }
    public void setOrgId(Long orgId) { this.orgId = orgId; }
    public BigDecimal getTotalAmount() { return totalAmount; }
    public void setTotalAmount(BigDecimal totalAmount) { this.totalAmount = totalAmount; }
    public BigDecimal getTotalTaxAmount() { return totalTaxAmount; }
    public void setTotalTaxAmount(BigDecimal totalTaxAmount) { this.totalTaxAmount = totalTaxAmount; }
    /**
     * Returns zero on a fresh bill because of the field initializer, not null.
     */
    public BigDecimal getDeduction() { return deduction; }
    public void setDeduction(BigDecimal deduction) { this.deduction = deduction; }
    public BigDecimal getBillDiscountAmount() { return billDiscountAmount; }
    public void setBillDiscountAmount(BigDecimal billDiscountAmount) { this.billDiscountAmount = billDiscountAmount; }
    public BigDecimal getIncludeTaxAmount() { return includeTaxAmount; }
    public void setIncludeTaxAmount(BigDecimal includeTaxAmount) { this.includeTaxAmount = includeTaxAmount; }
    public BigDecimal getOriginalIncludeTaxAmount() { return originalIncludeTaxAmount; }
    public void setOriginalIncludeTaxAmount(BigDecimal originalIncludeTaxAmount) { this.originalIncludeTaxAmount = originalIncludeTaxAmount; }
    /**
     * Returns the held list itself, so adding or removing rows through it changes this bill. It is
     * null when never set.
     */
    public List<BillDetailVo> getBillDetail() { return billDetail; }
    public void setBillDetail(List<BillDetailVo> billDetail) { this.billDetail = billDetail; }
    public JSONObject getExtJson() { return extJson; }
    public void setExtJson(JSONObject extJson) { this.extJson = extJson; }
    public BillEstateLeaseInfoVo getEstateLeaseInfo() { return estateLeaseInfo; }
    public void setEstateLeaseInfo(BillEstateLeaseInfoVo estateLeaseInfo) { this.estateLeaseInfo = estateLeaseInfo; }
    public BillBuildInfoVo getBuildInfo() { return buildInfo; }
    public void setBuildInfo(BillBuildInfoVo buildInfo) { this.buildInfo = buildInfo; }
    public List<BillEstateSaleInfoVo> getEstateSales() { return estateSales; }
    public void setEstateSales(List<BillEstateSaleInfoVo> estateSales) { this.estateSales = estateSales; }
    public List<BillCoBuyerVo> getCobuyers() { return cobuyers; }
    public void setCobuyers(List<BillCoBuyerVo> cobuyers) { this.cobuyers = cobuyers; }
    public List<BillTravelerVo> getTravelers() { return travelers; }
    public void setTravelers(List<BillTravelerVo> travelers) { this.travelers = travelers; }
    public List<BillFreightVo> getFreights() { return freights; }
    public void setFreights(List<BillFreightVo> freights) { this.freights = freights; }
    public List<BillVehicleVesselShipVo> getVehicleVesselShips() { return vehicleVesselShips; }
    public void setVehicleVesselShips(List<BillVehicleVesselShipVo> vehicleVesselShips) { this.vehicleVesselShips = vehicleVesselShips; }
    /**
     * Returns whichever map the last call of either setInvoiceTypes overload left in place.
     */
    public Map<String, BigDecimal> getInvoiceTypes() { return invoiceTypes; }
    /**
     * Stores the caller's map as given. A later call to the String overload replaces it with a new
     * map instead of merging into it.
     */
    public void setInvoiceTypes(Map<String, BigDecimal> invoiceTypes) { this.invoiceTypes = invoiceTypes; }

    // one estate-sale row (new-format push takes the first of its list)
    public void setEstateSaleInfo(BillEstateSaleInfoVo info) {
        // Null clears the list to null rather than to an empty list. Otherwise the singleton list
        // is copied into an ArrayList, so the stored list is mutable and later adds through
        // getEstateSales work. Any earlier rows are dropped.
        this.estateSales = info == null ? null : new ArrayList<>(Collections.singletonList(info));
    }

    // invoice type code -> the most one invoice of that type may carry, from the seller's device
    public void setInvoiceTypes(String invoiceTypeCodes, String taxNo, String deviceNo) {
        // A LinkedHashMap keeps the codes in the order they appear in the input string. For
        // example, "x,y" yields the keys x then y.
        Map<String, BigDecimal> types = new LinkedHashMap<>();
        // The lookup runs once, before the loop, and only when deviceNo has text. A blank or null
        // device number leaves equipment null, and the lookup also returns the record or null for
        // the loop to test.
        DynamicObject equipment = StringUtils.isBlank(deviceNo) ? null : EquipmentUtil.getEquipmentDynamicObjectByDevNo(deviceNo, taxNo);
        // A null code string becomes "", which splits to no tokens and gives an empty map, not
        // null. StringUtils.split drops empty tokens between adjacent commas, so "x,,y" gives just
        // x and y.
        for (String code : StringUtils.split(StringUtils.defaultString(invoiceTypeCodes), ',')) {
            // Each code gets the same maxamount value from the one device record, or null when
            // there is none. A token of only spaces trims to an empty key. A repeated code
            // overwrites its own entry with the same value and keeps its first position.
            types.put(code.trim(), equipment == null ? null : equipment.getBigDecimal("maxamount"));
        }
        // The new map replaces any map set before, including one passed to the Map overload.
        this.invoiceTypes = types;
    }

}
