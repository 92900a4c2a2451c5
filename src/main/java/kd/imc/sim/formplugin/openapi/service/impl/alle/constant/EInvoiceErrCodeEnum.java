/*
 * Fixed pairs of error code and message for the all-electronic red reversal checks; each constant
 * is built once with its pair, and getCode and getMsg return it unchanged.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.constant;

/** Error codes of the all-electronic red reversal interface. */
public enum EInvoiceErrCodeEnum {
    AllE_RED_20019("20019", "超过可红冲限额"),
    AllE_RED_20023("20023", "未匹配到可红冲的原蓝票明细"),
    AllE_RED_20025("20025", "原蓝票剩余可红冲金额为0，不能红冲"),
    AllE_RED_20026("20026", "原蓝票不存在"),
    AllE_RED_20027("20027", "红冲金额超过原蓝票明细剩余可红冲金额"),
    AllE_RED_20028("20028", "销方税号与原蓝票销方税号不一致"),
    AllE_RED_20029("20029", "数电普票不能红冲专用发票"),
    AllE_RED_20030("20030", "数电专票不能红冲普通发票"),
    AllE_RED_20031("20031", "明细红冲金额合计与红冲总金额不一致"),
    AllE_RED_20037("20037", "原蓝票已全额红冲，不能再红冲"),
    AllE_RED_20038("20038", "红冲明细税率与原蓝票明细税率不一致"),
    AllE_RED_20040("20040", "原蓝票折扣行不支持红冲"),
    AllE_RED_20042("20042", "原蓝票明细剩余可红冲金额不足");

    /**
     * A five-digit string equal to the digits that end the constant's name, e.g. 20019 for
     * AllE_RED_20019.
     */
    private final String code;
    private final String msg;

    EInvoiceErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
