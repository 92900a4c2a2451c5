/*
 * Plain holder of two string values, set and read through bean accessors with no checks. Both stay
 * null until set.
 */
package kd.imc.bdm.common.dto;

// Agricultural-goods purchase data of a new-format bill.
public class AgriculGoodsInfoVo {
    private String cardType;
    private String agriculGoodsConfirm;

    public String getCardType() {
        return cardType;
    }

    public void setCardType(String cardType) {
        this.cardType = cardType;
    }

    public String getAgriculGoodsConfirm() {
        return agriculGoodsConfirm;
    }

    public void setAgriculGoodsConfirm(String agriculGoodsConfirm) {
        this.agriculGoodsConfirm = agriculGoodsConfirm;
    }
}
