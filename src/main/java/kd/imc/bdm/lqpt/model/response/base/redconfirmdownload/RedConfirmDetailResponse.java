/*
 * Detail answer for one red confirm: head values and a list of line objects. Nine fields carry an
 * empty @EntityField value and so name no bill field. Amounts are BigDecimal, while dates, flags
 * and status or reason codes stay strings, so any conversion falls to whoever copies them into the
 * bill.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.math.BigDecimal;
import java.util.List;

import kd.imc.bdm.common.dto.EntityField;

/** Tax authority platform answer: a red confirm's head and lines; @EntityField names the sim_red_confirm_bill field. */
public class RedConfirmDetailResponse {
    /**
     * The platform's uuid goes to govuuid; RedConfirmDownloadHeadItem has a uuid field of the same
     * name.
     */
    @EntityField("govuuid")
    private String uuid;
    /**
     * The confirm number lands in number; RedConfirmDownloadHeadRequest filters on a field of the
     * same name.
     */
    @EntityField("number")
    private String hzfpxxqrdbh;
    /**
     * Empty mapping value: no bill field is named for it.
     */
    @EntityField("")
    private String lrfsf;
    @EntityField("salertaxno")
    private String xsfnsrsbh;
    @EntityField("salername")
    private String xsfmc;
    @EntityField("buyertaxno")
    private String gmfnsrsbh;
    @EntityField("buyername")
    private String gmfmc;
    /**
     * Lands in originalinvoicecode; InvoiceUtils.getInvoiceFilter treats a blank code as absent
     * and filters by number alone.
     */
    @EntityField("originalinvoicecode")
    private String lzfpdm;
    @EntityField("originalinvoiceno")
    private String lzfphm;
    /**
     * Also unmapped, and a string, so no date parsing happens for it.
     */
    @EntityField("")
    private String lzkprq;
    @EntityField("")
    private String lzfppzDm;
    @EntityField("")
    private String sfzzfpbz;
    @EntityField("")
    private String lzfpTdyslxDm;
    /**
     * Original totals go to the original fields, while hzcxje and hzcxse feed invoiceamount and
     * totaltax.
     */
    @EntityField("originalinvoiceamount")
    private BigDecimal lzhjje;
    @EntityField("originaltotaltax")
    private BigDecimal lzhjse;
    @EntityField("invoiceamount")
    private BigDecimal hzcxje;
    @EntityField("totaltax")
    private BigDecimal hzcxse;
    /**
     * Stored as the platform's code text; nothing here maps it to another value.
     */
    @EntityField("redreason")
    private String chyyDm;
    /**
     * The status code is likewise copied as text into confirmstatus.
     */
    @EntityField("confirmstatus")
    private String hzqrxxztDm;
    @EntityField("")
    private String ykjhzfpbz;
    /**
     * Same field name as in RedConfirmDownloadHeadItem, whose doc calls it the red invoice number;
     * here it feeds invoiceno.
     */
    @EntityField("invoiceno")
    private String hzfphm;
    /**
     * Unmapped, though the doc of RedConfirmDownloadHeadItem calls it the issue date; kept as
     * text.
     */
    @EntityField("")
    private String hzkprq;
    /**
     * Unmapped string, like hzkprq and qrrq, kept exactly as the answer gives it.
     */
    @EntityField("")
    private String lrrq;
    @EntityField("")
    private String qrrq;
    /**
     * Feeds items; each element maps its own fields through the annotations of
     * RedConfirmDetailItemResponse, and the list stays null unless set.
     */
    @EntityField("items")
    private List<RedConfirmDetailItemResponse> hzqrxxmxList;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getLrfsf() {
        return lrfsf;
    }

    public void setLrfsf(String lrfsf) {
        this.lrfsf = lrfsf;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getXsfmc() {
        return xsfmc;
    }

    public void setXsfmc(String xsfmc) {
        this.xsfmc = xsfmc;
    }

    public String getGmfnsrsbh() {
        return gmfnsrsbh;
    }

    public void setGmfnsrsbh(String gmfnsrsbh) {
        this.gmfnsrsbh = gmfnsrsbh;
    }

    public String getGmfmc() {
        return gmfmc;
    }

    public void setGmfmc(String gmfmc) {
        this.gmfmc = gmfmc;
    }

    public String getLzfpdm() {
        return lzfpdm;
    }

    public void setLzfpdm(String lzfpdm) {
        this.lzfpdm = lzfpdm;
    }

    public String getLzfphm() {
        return lzfphm;
    }

    public void setLzfphm(String lzfphm) {
        this.lzfphm = lzfphm;
    }

    public String getLzkprq() {
        return lzkprq;
    }

    public void setLzkprq(String lzkprq) {
        this.lzkprq = lzkprq;
    }

    public String getLzfppzDm() {
        return lzfppzDm;
    }

    public void setLzfppzDm(String lzfppzDm) {
        this.lzfppzDm = lzfppzDm;
    }

    public String getSfzzfpbz() {
        return sfzzfpbz;
    }

    public void setSfzzfpbz(String sfzzfpbz) {
        this.sfzzfpbz = sfzzfpbz;
    }

    public String getLzfpTdyslxDm() {
        return lzfpTdyslxDm;
    }

    public void setLzfpTdyslxDm(String lzfpTdyslxDm) {
        this.lzfpTdyslxDm = lzfpTdyslxDm;
    }

    public BigDecimal getLzhjje() {
        return lzhjje;
    }

    public void setLzhjje(BigDecimal lzhjje) {
        this.lzhjje = lzhjje;
    }

    public BigDecimal getLzhjse() {
        return lzhjse;
    }

    public void setLzhjse(BigDecimal lzhjse) {
        this.lzhjse = lzhjse;
    }

    public BigDecimal getHzcxje() {
        return hzcxje;
    }

    public void setHzcxje(BigDecimal hzcxje) {
        this.hzcxje = hzcxje;
    }

    public BigDecimal getHzcxse() {
        return hzcxse;
    }

    public void setHzcxse(BigDecimal hzcxse) {
        this.hzcxse = hzcxse;
    }

    public String getChyyDm() {
        return chyyDm;
    }

    public void setChyyDm(String chyyDm) {
        this.chyyDm = chyyDm;
    }

    public String getHzqrxxztDm() {
        return hzqrxxztDm;
    }

    public void setHzqrxxztDm(String hzqrxxztDm) {
        this.hzqrxxztDm = hzqrxxztDm;
    }

    public String getYkjhzfpbz() {
        return ykjhzfpbz;
    }

    public void setYkjhzfpbz(String ykjhzfpbz) {
        this.ykjhzfpbz = ykjhzfpbz;
    }

    public String getHzfphm() {
        return hzfphm;
    }

    public void setHzfphm(String hzfphm) {
        this.hzfphm = hzfphm;
    }

    public String getHzkprq() {
        return hzkprq;
    }

    public void setHzkprq(String hzkprq) {
        this.hzkprq = hzkprq;
    }

    public String getLrrq() {
        return lrrq;
    }

    public void setLrrq(String lrrq) {
        this.lrrq = lrrq;
    }

    public String getQrrq() {
        return qrrq;
    }

    public void setQrrq(String qrrq) {
        this.qrrq = qrrq;
    }

    public List<RedConfirmDetailItemResponse> getHzqrxxmxList() {
        return hzqrxxmxList;
    }

    public void setHzqrxxmxList(List<RedConfirmDetailItemResponse> hzqrxxmxList) {
        this.hzqrxxmxList = hzqrxxmxList;
    }
}
