/*
 * Carries nine strings describing an original invoice and its red confirmation. Each one is set
 * and read back exactly as given, with no parsing, defaults or checks.
 */
package kd.imc.bdm.common.dto;

// The blue invoice a new-format red bill reverses, and its red confirmation.
public class OriginInvoiceInfoVo {
    private String originalInvoiceCode;
    private String originalInvoiceNo;
    private String originalInvoiceType;
    /**
     * Both dates in this class are text in whatever format the caller supplies. Nothing here
     * parses them or compares originalInvoiceDate with redConfirmDate.
     */
    private String originalInvoiceDate;
    /**
     * Kept beside originalInvoiceCode and originalInvoiceNo as a separate field. Nothing here
     * requires any one of them to be filled, or all of them.
     */
    private String originalEtaxInvoiceNo;
    private String redConfirmNo;
    private String redConfirmDate;
    /**
     * redReason and applicant share names with BillVo fields, but nothing in this class copies
     * values between the two. Any such transfer has to be done by the caller.
     */
    private String redReason;
    private String applicant;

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

    public String getOriginalInvoiceType() {
        return originalInvoiceType;
    }

    public void setOriginalInvoiceType(String originalInvoiceType) {
        this.originalInvoiceType = originalInvoiceType;
    }

    public String getOriginalInvoiceDate() {
        return originalInvoiceDate;
    }

    public void setOriginalInvoiceDate(String originalInvoiceDate) {
        this.originalInvoiceDate = originalInvoiceDate;
    }

    public String getOriginalEtaxInvoiceNo() {
        return originalEtaxInvoiceNo;
    }

    public void setOriginalEtaxInvoiceNo(String originalEtaxInvoiceNo) {
        this.originalEtaxInvoiceNo = originalEtaxInvoiceNo;
    }

    public String getRedConfirmNo() {
        return redConfirmNo;
    }

    public void setRedConfirmNo(String redConfirmNo) {
        this.redConfirmNo = redConfirmNo;
    }

    public String getRedConfirmDate() {
        return redConfirmDate;
    }

    public void setRedConfirmDate(String redConfirmDate) {
        this.redConfirmDate = redConfirmDate;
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
}
