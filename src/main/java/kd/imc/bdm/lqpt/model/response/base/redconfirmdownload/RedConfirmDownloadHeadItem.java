/*
 * A listed head carries field names reused in RedConfirmDetailResponse, where uuid and hzfpxxqrdbh
 * map to govuuid and number.
 */
package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

/**
 * One red confirm head: number, platform uuid, red invoice number and issue date (text).
 */
public class RedConfirmDownloadHeadItem {

    private String hzfpxxqrdbh;

    private String uuid;

    private String hzfphm;

    /**
     * Kept as text, as hzkprq is in RedConfirmDetailResponse, with no date parsing in either
     * class.
     */
    private String hzkprq;

    public String getHzfpxxqrdbh() {
        return hzfpxxqrdbh;
    }

    public void setHzfpxxqrdbh(String hzfpxxqrdbh) {
        this.hzfpxxqrdbh = hzfpxxqrdbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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
}
