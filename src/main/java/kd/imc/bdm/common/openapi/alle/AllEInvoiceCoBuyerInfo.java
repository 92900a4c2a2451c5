/*
 * One co-buyer as a name, a card type and a card number, all mutable String properties.
 */
package kd.imc.bdm.common.openapi.alle;

// Co-buyer of an estate sale (special type 05).
public class AllEInvoiceCoBuyerInfo {
    private String coBuyer;
    /**
     * The card type and number are stored as given; nothing checks that they agree.
     */
    private String cardType;
    private String cardNo;

    public String getCoBuyer() { return coBuyer; }
    public void setCoBuyer(String coBuyer) { this.coBuyer = coBuyer; }
    public String getCardType() { return cardType; }
    public void setCardType(String cardType) { this.cardType = cardType; }
    public String getCardNo() { return cardNo; }
    public void setCardNo(String cardNo) { this.cardNo = cardNo; }
}
