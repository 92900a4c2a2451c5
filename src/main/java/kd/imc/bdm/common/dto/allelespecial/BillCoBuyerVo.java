package kd.imc.bdm.common.dto.allelespecial;

// Co-buyer row of an estate sale (E05) bill; maps onto the cobuyers entry.
public class BillCoBuyerVo {
    private String cobuyer;
    private String cobuyerCardType;
    private String cobuyerCardNo;

    public String getCobuyer() { return cobuyer; }
    public void setCobuyer(String cobuyer) { this.cobuyer = cobuyer; }
    public String getCobuyerCardType() { return cobuyerCardType; }
    public void setCobuyerCardType(String cobuyerCardType) { this.cobuyerCardType = cobuyerCardType; }
    public String getCobuyerCardNo() { return cobuyerCardNo; }
    public void setCobuyerCardNo(String cobuyerCardNo) { this.cobuyerCardNo = cobuyerCardNo; }
}
