/*
 * Holds the fields of one scan look-up request as sent, with one getter and setter per field and
 * no checks or defaults, so any field may be null.
 */
package kd.imc.sim.common.vo.openapi;

import java.math.BigDecimal;

/** Request body of the scan (QR code / gift receipt) bill look-up. */
public class ScanInvoiceVo {
    private String qrKey;
    private String billNo;
    /**
     * BigDecimal equals also compares scale, so 10 and 10.00 are unequal there, while compareTo
     * treats them as equal.
     */
    private BigDecimal amount;
    private String billSource;
    private String systemCode;

    public String getQrKey() { return qrKey; }
    public void setQrKey(String qrKey) { this.qrKey = qrKey; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
    public BigDecimal getAmount() { return amount; }
    public void setAmount(BigDecimal amount) { this.amount = amount; }
    public String getBillSource() { return billSource; }
    public void setBillSource(String billSource) { this.billSource = billSource; }
    public String getSystemCode() { return systemCode; }
    public void setSystemCode(String systemCode) { this.systemCode = systemCode; }
}
