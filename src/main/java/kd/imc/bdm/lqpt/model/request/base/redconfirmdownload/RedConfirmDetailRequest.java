/*
 * Plain holder of four strings sent to ask for one red confirm's detail; nothing is checked or
 * defaulted, so a value never set stays null.
 */
package kd.imc.bdm.lqpt.model.request.base.redconfirmdownload;

/** Tax authority platform request: the detail of one red confirm (by uuid and number). */
public class RedConfirmDetailRequest {
    private String nsrsbh;
    private String xsfnsrsbh;
    /**
     * Same field name as the uuid that RedConfirmDownloadHeadItem carries for each listed head.
     */
    private String uuid;
    private String hzqrdbh;

    public String getNsrsbh() {
        return nsrsbh;
    }

    public void setNsrsbh(String nsrsbh) {
        this.nsrsbh = nsrsbh;
    }

    public String getXsfnsrsbh() {
        return xsfnsrsbh;
    }

    public void setXsfnsrsbh(String xsfnsrsbh) {
        this.xsfnsrsbh = xsfnsrsbh;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getHzqrdbh() {
        return hzqrdbh;
    }

    public void setHzqrdbh(String hzqrdbh) {
        this.hzqrdbh = hzqrdbh;
    }
}
