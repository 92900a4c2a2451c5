/*
 * Holds one status message for the customer's ERP, tied to a seller tax number and a bill number;
 * createMsg fills all four fields at once.
 */
package kd.imc.sim.common.vo.openapi;

/** A status message sent back to the customer's ERP. */
public class SendErpVo {
    private String msgType;
    private String message;
    private String taxNo;
    private String billNo;

    /**
     * Each call returns a new instance and stores the arguments as given, nulls included; the
     * public setters still let a caller change any field afterwards.
     */
    public static SendErpVo createMsg(String msgType, String message, String taxNo, String billNo) {
        SendErpVo vo = new SendErpVo();
        vo.setMsgType(msgType);
        vo.setMessage(message);
        vo.setTaxNo(taxNo);
        vo.setBillNo(billNo);
        return vo;
    }

    public String getMsgType() { return msgType; }
    public void setMsgType(String msgType) { this.msgType = msgType; }
    public String getMessage() { return message; }
    public void setMessage(String message) { this.message = message; }
    public String getTaxNo() { return taxNo; }
    public void setTaxNo(String taxNo) { this.taxNo = taxNo; }
    public String getBillNo() { return billNo; }
    public void setBillNo(String billNo) { this.billNo = billNo; }
}
