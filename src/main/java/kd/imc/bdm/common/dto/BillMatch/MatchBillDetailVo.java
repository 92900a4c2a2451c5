/*
 * Holds one negative-bill item sent for matching, with every value as a string, including num and
 * amount. itemExtJson is a fastjson JSONObject for any further keys, and nothing is parsed or
 * checked here.
 */
package kd.imc.bdm.common.dto.BillMatch;

import com.alibaba.fastjson.JSONObject;

// One item of a negative bill sent for matching.
public class MatchBillDetailVo {
    private String detailId;
    /**
     * goodsCode and spbm are two separate properties here, unlike BillDetailVo, where goodsCode
     * itself is annotated as spbm. Code moving values between the two classes has to pick which
     * one it reads.
     */
    private String goodsCode;
    private String goodsName;
    private String spbm;
    /**
     * num and amount are strings, so a value keeps its exact text, for example 1.50 stays 1.50
     * rather than becoming 1.5.
     */
    private String num;
    private String amount;
    /**
     * The five extra fields have the same names as in BillDetailVo and give free-text slots per
     * item.
     */
    private String extraField;
    private String extraField2;
    private String extraField3;
    private String extraField4;
    private String extraField5;
    /**
     * Null until set. getItemExtJson returns the stored object, so edits made through it change
     * this item.
     */
    private JSONObject itemExtJson;

    public String getDetailId() {
        return detailId;
    }

    public void setDetailId(String detailId) {
        this.detailId = detailId;
    }

    public String getGoodsCode() {
        return goodsCode;
    }

    public void setGoodsCode(String goodsCode) {
        this.goodsCode = goodsCode;
    }

    public String getGoodsName() {
        return goodsName;
    }

    public void setGoodsName(String goodsName) {
        this.goodsName = goodsName;
    }

    public String getSpbm() {
        return spbm;
    }

    public void setSpbm(String spbm) {
        this.spbm = spbm;
    }

    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getExtraField() {
        return extraField;
    }

    public void setExtraField(String extraField) {
        this.extraField = extraField;
    }

    public String getExtraField2() {
        return extraField2;
    }

    public void setExtraField2(String extraField2) {
        this.extraField2 = extraField2;
    }

    public String getExtraField3() {
        return extraField3;
    }

    public void setExtraField3(String extraField3) {
        this.extraField3 = extraField3;
    }

    public String getExtraField4() {
        return extraField4;
    }

    public void setExtraField4(String extraField4) {
        this.extraField4 = extraField4;
    }

    public String getExtraField5() {
        return extraField5;
    }

    public void setExtraField5(String extraField5) {
        this.extraField5 = extraField5;
    }

    public JSONObject getItemExtJson() {
        return itemExtJson;
    }

    public void setItemExtJson(JSONObject itemExtJson) {
        this.itemExtJson = itemExtJson;
    }
}
