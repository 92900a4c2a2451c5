/*
 * Plain bean holding a co-buyer's name and identity card type and number as three independent
 * strings, each null until set and returned as stored.
 */
package kd.imc.bdm.common.dto;

// A co-buyer of an estate sale.
public class EstateSaleCoBuyer {
    private String coBuyerName;
    private String idCardType;
    /**
     * Stored verbatim; no format check is made here.
     */
    private String idCardNumber;

    public String getCoBuyerName() {
        return coBuyerName;
    }

    public void setCoBuyerName(String coBuyerName) {
        this.coBuyerName = coBuyerName;
    }

    public String getIdCardType() {
        return idCardType;
    }

    public void setIdCardType(String idCardType) {
        this.idCardType = idCardType;
    }

    public String getIdCardNumber() {
        return idCardNumber;
    }

    public void setIdCardNumber(String idCardNumber) {
        this.idCardNumber = idCardNumber;
    }
}
