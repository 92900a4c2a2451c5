package kd.imc.bdm.common.dto.BillMatch;

// Match result of one negative bill, as stored with it.
public class BillMatchResultResponseVo {
    private String billNo;
    private String matchStatus;

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getMatchStatus() {
        return matchStatus;
    }

    public void setMatchStatus(String matchStatus) {
        this.matchStatus = matchStatus;
    }
}
