/*
 * Holds a lease period and place as four strings, each stored and returned unchanged.
 */
package kd.imc.bdm.common.dto.allelespecial;

// Estate lease (E06) data of a bill; maps onto sim_original_bill header fields.
public class BillEstateLeaseInfoVo {
    /**
     * Start and end dates are text. Nothing here parses them or checks that the start comes before
     * the end, so a start later than the end is accepted as set.
     */
    private String startLeaseDate;
    private String endLeaseDate;
    private String leaseAddress;
    private String leaseCrossCitySign;

    public String getStartLeaseDate() { return startLeaseDate; }
    public void setStartLeaseDate(String startLeaseDate) { this.startLeaseDate = startLeaseDate; }
    public String getEndLeaseDate() { return endLeaseDate; }
    public void setEndLeaseDate(String endLeaseDate) { this.endLeaseDate = endLeaseDate; }
    public String getLeaseAddress() { return leaseAddress; }
    public void setLeaseAddress(String leaseAddress) { this.leaseAddress = leaseAddress; }
    public String getLeaseCrossCitySign() { return leaseCrossCitySign; }
    public void setLeaseCrossCitySign(String leaseCrossCitySign) { this.leaseCrossCitySign = leaseCrossCitySign; }
}
