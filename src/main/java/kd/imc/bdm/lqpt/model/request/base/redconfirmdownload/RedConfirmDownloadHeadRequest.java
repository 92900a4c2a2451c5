/*
 * Plain holder of the filters and paging for listing red confirm heads; nothing is checked or
 * defaulted, so a filter left unset stays null.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

import java.util.Date;

/**
 * Tax authority platform request: download the heads of red confirms (filters and paging).
 */
public class RedConfirmDownloadHeadRequest {

    private String nsrsbh;

    private String yhjslx;

    private String xsfnsrsbh;

    private String xsfmc;

    private String hzfpxxqrdbh;

    /**
     * A Date, while the date fields of the response classes are strings; how it is written on the
     * wire is up to the serializer.
     */
    private Date lrrqq;

    private Date lrrqz;

    /**
     * Integer rather than int, so an unset page number stays null instead of 0; no range is
     * enforced.
     */
    private Integer pageNumber;

    /**
     * Likewise null when unset, and zero or negative sizes are accepted as given.
     */
    private Integer pageSize;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getYhjslx() {
        return yhjslx;
    }

    public void setYhjslx(String yhjslx) {
        this.yhjslx = yhjslx;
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

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public Date getLrrqq() {
        return lrrqq;
    }

    public void setLrrqq(Date lrrqq) {
        this.lrrqq = lrrqq;
    }

    public Date getLrrqz() {
        return lrrqz;
    }

    public void setLrrqz(Date lrrqz) {
        this.lrrqz = lrrqz;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public void setPageNumber(Integer pageNumber) {
        this.pageNumber = pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public void setPageSize(Integer pageSize) {
        this.pageSize = pageSize;
    }
}
