/*
 * Represents a whole bill pushed in the new format: seller and buyer party data, invoice and
 * issuing options, display switches, and the bill's lines, with nested original-invoice,
 * agricultural-goods and estate-sale blocks. Every property is a plain field with a getter and
 * setter, and nothing is validated or converted here. Defaults follow Java field rules except for
 * totalDeduction, which starts at BigDecimal.ZERO. int flags read 0, while Integer, String, list
 * and nested-object properties read null. A setter can still replace totalDeduction with null.
 */
package kd.imc.bdm.common.dto;

import java.math.BigDecimal;
import java.util.List;

// An invoice-application bill in the new push format; same-named properties carry over to BillVo.
public class BillNewVo {
    private String billNo;
    private String invoiceOrgCode;
    private String sellerTaxNo;
    private String sellerName;
    private String sellerAddress;
    private String sellerTelephone;
    /**
     * sellerBankAccount and sellerAccountNumber are two separate strings, as are the buyer's pair
     * below. Nothing here ties them together or checks their lengths.
     */
    private String sellerBankAccount;
    private String sellerAccountNumber;
    private String buyerTaxNo;
    private String buyerName;
    private String buyerAddress;
    private String buyerTelephone;
    private String buyerBankAccount;
    private String buyerAccountNumber;
    /**
     * Recipient phone and mail are free strings with no format check here.
     */
    private String buyerRecipientPhone;
    private String buyerRecipientMail;
    /**
     * Boxed, so an unset person flag stays null rather than 0, unlike the int flags autoIssue,
     * autoMerge and includeTaxFlag below.
     */
    private Integer personFlag;
    /**
     * The invoice type is a code string kept as sent, and this class neither maps nor checks it.
     */
    private String invoiceType;
    private String issuer;
    private String cashier;
    /**
     * Property names are spelled as they stand, for example specialBussinessFlag and
     * goodsDiscriptMatchRules, and renaming one changes the bean property name.
     */
    private String specialBussinessFlag;
    private String taxMethod;
    private String etaxationIssueInvAccount;
    /**
     * Primitive ints read 0 if never set, so an unset flag and an explicit 0 look the same.
     */
    private int autoIssue;
    private int autoMerge;
    /**
     * The BillDetailVo discount-line constructor also takes an int includeTaxFlag, treating 1 as
     * tax-inclusive and any other value as tax-exclusive.
     */
    private int includeTaxFlag;
    /**
     * Both match rules are strings kept as sent, and this class gives them no default.
     */
    private String taxcodeMatchRules;
    private String goodsDiscriptMatchRules;
    private String billSource;
    /**
     * A string, so its format is not checked or parsed here.
     */
    private String billDate;
    private String remark;
    /**
     * Starts at zero, so reading it before any setter gives 0 instead of null. Calling
     * setTotalDeduction(null) undoes that.
     */
    private BigDecimal totalDeduction = BigDecimal.ZERO;
    private String businessSystemCode;
    private String batchNo;
    private String applyOrgCode;
    /**
     * Set independently of billLineDetail, and nothing here checks that it equals the list's size.
     */
    private Integer totalRows;
    private String billCurrency;
    private String auditType;
    /**
     * The four show switches are strings, not booleans, so any text, including null, can be
     * stored.
     */
    private String showSellerAddressTel;
    private String showSalerBank;
    private String showBuyerAddressTel;
    private String showBuyerCard;
    /**
     * The nested original-invoice, agricultural-goods and estate-sale objects stay null unless
     * set.
     */
    private OriginInvoiceInfoVo originInvoiceInfo;
    /**
     * Null until set, and an empty list is stored as given.
     */
    private List<BillDetailNewVo> billLineDetail;
    /**
     * AgriculGoodsInfoVo holds cardType and agriculGoodsConfirm as strings.
     */
    private AgriculGoodsInfoVo agriculGoodsInfo;
    private EstateSaleInfo estateSaleInfoV2;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getInvoiceOrgCode() {
        return invoiceOrgCode;
    }

    public void setInvoiceOrgCode(String invoiceOrgCode) {
        this.invoiceOrgCode = invoiceOrgCode;
    }

    public String getSellerTaxNo() {
        return sellerTaxNo;
    }

    public void setSellerTaxNo(String sellerTaxNo) {
        this.sellerTaxNo = sellerTaxNo;
    }

    public String getSellerName() {
        return sellerName;
    }

    public void setSellerName(String sellerName) {
        this.sellerName = sellerName;
    }

    public String getSellerAddress() {
        return sellerAddress;
    }

    public void setSellerAddress(String sellerAddress) {
        this.sellerAddress = sellerAddress;
    }

    public String getSellerTelephone() {
        return sellerTelephone;
    }

    public void setSellerTelephone(String sellerTelephone) {
        this.sellerTelephone = sellerTelephone;
    }

    public String getSellerBankAccount() {
        return sellerBankAccount;
    }

    public void setSellerBankAccount(String sellerBankAccount) {
        this.sellerBankAccount = sellerBankAccount;
    }

    public String getSellerAccountNumber() {
        return sellerAccountNumber;
    }

    public void setSellerAccountNumber(String sellerAccountNumber) {
        this.sellerAccountNumber = sellerAccountNumber;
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

    public String getBuyerAddress() {
        return buyerAddress;
    }

    public void setBuyerAddress(String buyerAddress) {
        this.buyerAddress = buyerAddress;
    }

    public String getBuyerTelephone() {
        return buyerTelephone;
    }

    public void setBuyerTelephone(String buyerTelephone) {
        this.buyerTelephone = buyerTelephone;
    }

    public String getBuyerBankAccount() {
        return buyerBankAccount;
    }

    public void setBuyerBankAccount(String buyerBankAccount) {
        this.buyerBankAccount = buyerBankAccount;
    }

    public String getBuyerAccountNumber() {
        return buyerAccountNumber;
    }

    public void setBuyerAccountNumber(String buyerAccountNumber) {
        this.buyerAccountNumber = buyerAccountNumber;
    }

    public String getBuyerRecipientPhone() {
        return buyerRecipientPhone;
    }

    public void setBuyerRecipientPhone(String buyerRecipientPhone) {
        this.buyerRecipientPhone = buyerRecipientPhone;
    }

    public String getBuyerRecipientMail() {
        return buyerRecipientMail;
    }

    public void setBuyerRecipientMail(String buyerRecipientMail) {
        this.buyerRecipientMail = buyerRecipientMail;
    }

    public Integer getPersonFlag() {
        return personFlag;
    }

    public void setPersonFlag(Integer personFlag) {
        this.personFlag = personFlag;
    }

    public String getInvoiceType() {
        return invoiceType;
    }

    public void setInvoiceType(String invoiceType) {
        this.invoiceType = invoiceType;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getCashier() {
        return cashier;
    }

    public void setCashier(String cashier) {
        this.cashier = cashier;
    }

    public String getSpecialBussinessFlag() {
        return specialBussinessFlag;
    }

    public void setSpecialBussinessFlag(String specialBussinessFlag) {
        this.specialBussinessFlag = specialBussinessFlag;
    }

    public String getTaxMethod() {
        return taxMethod;
    }

    public void setTaxMethod(String taxMethod) {
        this.taxMethod = taxMethod;
    }

    public String getEtaxationIssueInvAccount() {
        return etaxationIssueInvAccount;
    }

    public void setEtaxationIssueInvAccount(String etaxationIssueInvAccount) {
        this.etaxationIssueInvAccount = etaxationIssueInvAccount;
    }

    public int getAutoIssue() {
        return autoIssue;
    }

    public void setAutoIssue(int autoIssue) {
        this.autoIssue = autoIssue;
    }

    public int getAutoMerge() {
        return autoMerge;
    }

    public void setAutoMerge(int autoMerge) {
        this.autoMerge = autoMerge;
    }

    public int getIncludeTaxFlag() {
        return includeTaxFlag;
    }

    public void setIncludeTaxFlag(int includeTaxFlag) {
        this.includeTaxFlag = includeTaxFlag;
    }

    public String getTaxcodeMatchRules() {
        return taxcodeMatchRules;
    }

    public void setTaxcodeMatchRules(String taxcodeMatchRules) {
        this.taxcodeMatchRules = taxcodeMatchRules;
    }

    public String getGoodsDiscriptMatchRules() {
        return goodsDiscriptMatchRules;
    }

    public void setGoodsDiscriptMatchRules(String goodsDiscriptMatchRules) {
        this.goodsDiscriptMatchRules = goodsDiscriptMatchRules;
    }

    public String getBillSource() {
        return billSource;
    }

    public void setBillSource(String billSource) {
        this.billSource = billSource;
    }

    public String getBillDate() {
        return billDate;
    }

    public void setBillDate(String billDate) {
        this.billDate = billDate;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    /**
     * Returns null only after setTotalDeduction(null).
     */
    public BigDecimal getTotalDeduction() {
        return totalDeduction;
    }

    public void setTotalDeduction(BigDecimal totalDeduction) {
        this.totalDeduction = totalDeduction;
    }

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getBatchNo() {
        return batchNo;
    }

    public void setBatchNo(String batchNo) {
        this.batchNo = batchNo;
    }

    public String getApplyOrgCode() {
        return applyOrgCode;
    }

    public void setApplyOrgCode(String applyOrgCode) {
        this.applyOrgCode = applyOrgCode;
    }

    public Integer getTotalRows() {
        return totalRows;
    }

    public void setTotalRows(Integer totalRows) {
        this.totalRows = totalRows;
    }

    public String getBillCurrency() {
        return billCurrency;
    }

    public void setBillCurrency(String billCurrency) {
        this.billCurrency = billCurrency;
    }

    public String getAuditType() {
        return auditType;
    }

    public void setAuditType(String auditType) {
        this.auditType = auditType;
    }

    public String getShowSellerAddressTel() {
        return showSellerAddressTel;
    }

    public void setShowSellerAddressTel(String showSellerAddressTel) {
        this.showSellerAddressTel = showSellerAddressTel;
    }

    public String getShowSalerBank() {
        return showSalerBank;
    }

    public void setShowSalerBank(String showSalerBank) {
        this.showSalerBank = showSalerBank;
    }

    public String getShowBuyerAddressTel() {
        return showBuyerAddressTel;
    }

    public void setShowBuyerAddressTel(String showBuyerAddressTel) {
        this.showBuyerAddressTel = showBuyerAddressTel;
    }

    public String getShowBuyerCard() {
        return showBuyerCard;
    }

    public void setShowBuyerCard(String showBuyerCard) {
        this.showBuyerCard = showBuyerCard;
    }

    public OriginInvoiceInfoVo getOriginInvoiceInfo() {
        return originInvoiceInfo;
    }

    public void setOriginInvoiceInfo(OriginInvoiceInfoVo originInvoiceInfo) {
        this.originInvoiceInfo = originInvoiceInfo;
    }

    /**
     * Returns the stored list itself, so adding or removing lines through it changes this bill.
     */
    public List<BillDetailNewVo> getBillLineDetail() {
        return billLineDetail;
    }

    /**
     * Keeps the caller's list reference, so later changes the caller makes to that list show here.
     */
    public void setBillLineDetail(List<BillDetailNewVo> billLineDetail) {
        this.billLineDetail = billLineDetail;
    }

    public AgriculGoodsInfoVo getAgriculGoodsInfo() {
        return agriculGoodsInfo;
    }

    public void setAgriculGoodsInfo(AgriculGoodsInfoVo agriculGoodsInfo) {
        this.agriculGoodsInfo = agriculGoodsInfo;
    }

    public EstateSaleInfo getEstateSaleInfoV2() {
        return estateSaleInfoV2;
    }

    /**
     * Stores the EstateSaleInfo object by reference, without copying.
     */
    public void setEstateSaleInfoV2(EstateSaleInfo estateSaleInfoV2) {
        this.estateSaleInfoV2 = estateSaleInfoV2;
    }
}
