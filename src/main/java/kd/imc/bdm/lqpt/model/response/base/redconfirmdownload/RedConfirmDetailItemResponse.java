/*
 * One line of a red confirm detail answer, held in the list of RedConfirmDetailResponse that maps
 * to items. Each field's @EntityField value names the line field it feeds; xh, hwhyslwfwmc and
 * spfwjc carry an empty value instead of a name.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;

import kd.imc.bdm.common.dto.EntityField;

/** One line of a red confirm on the tax authority platform. */
public class RedConfirmDetailItemResponse {
    /**
     * Empty mapping value: no line field is named for this one.
     */
    @EntityField("")
    private String xh;
    /**
     * Maps to originseq and, like xh, is kept as text.
     */
    @EntityField("originseq")
    private String lzmxxh;
    @EntityField("goodscode")
    private String sphfwssflhbbm;
    @EntityField("")
    private String hwhyslwfwmc;
    @EntityField("")
    private String spfwjc;
    /**
     * goodsname comes from xmmc, not from hwhyslwfwmc or spfwjc, which name no field.
     */
    @EntityField("goodsname")
    private String xmmc;
    @EntityField("specification")
    private String ggxh;
    @EntityField("unit")
    private String dw;
    /**
     * Price, quantity, amount and tax are BigDecimal, so they keep the scale the answer gives.
     */
    @EntityField("unitprice")
    private BigDecimal fpspdj;
    @EntityField("num")
    private BigDecimal fpspsl;
    @EntityField("amount")
    private BigDecimal je;
    /**
     * Tax rate stays text, unlike the BigDecimal amounts, so code that computes with it must parse
     * it first.
     */
    @EntityField("taxrate")
    private String sl1;
    /**
     * No check here ties se to je or sl1; whatever the answer holds is kept.
     */
    @EntityField("tax")
    private BigDecimal se;

    public String getXh() {
        return xh;
    }

    public void setXh(String xh) {
        this.xh = xh;
    }

    public String getLzmxxh() {
        return lzmxxh;
    }

    public void setLzmxxh(String lzmxxh) {
        this.lzmxxh = lzmxxh;
    }

    public String getSphfwssflhbbm() {
        return sphfwssflhbbm;
    }

    public void setSphfwssflhbbm(String sphfwssflhbbm) {
        this.sphfwssflhbbm = sphfwssflhbbm;
    }

    public String getHwhyslwfwmc() {
        return hwhyslwfwmc;
    }

    public void setHwhyslwfwmc(String hwhyslwfwmc) {
        this.hwhyslwfwmc = hwhyslwfwmc;
    }

    public String getSpfwjc() {
        return spfwjc;
    }

    public void setSpfwjc(String spfwjc) {
        this.spfwjc = spfwjc;
    }

    public String getXmmc() {
        return xmmc;
    }

    public void setXmmc(String xmmc) {
        this.xmmc = xmmc;
    }

    public String getGgxh() {
        return ggxh;
    }

    public void setGgxh(String ggxh) {
        this.ggxh = ggxh;
    }

    public String getDw() {
        return dw;
    }

    public void setDw(String dw) {
        this.dw = dw;
    }

    public BigDecimal getFpspdj() {
        return fpspdj;
    }

    public void setFpspdj(BigDecimal fpspdj) {
        this.fpspdj = fpspdj;
    }

    public BigDecimal getFpspsl() {
        return fpspsl;
    }

    public void setFpspsl(BigDecimal fpspsl) {
        this.fpspsl = fpspsl;
    }

    public BigDecimal getJe() {
        return je;
    }

    public void setJe(BigDecimal je) {
        this.je = je;
    }

    public String getSl1() {
        return sl1;
    }

    public void setSl1(String sl1) {
        this.sl1 = sl1;
    }

    public BigDecimal getSe() {
        return se;
    }

    public void setSe(BigDecimal se) {
        this.se = se;
    }
}
