/*
 * Carries one open-API call: the calling business system, the interface and its version, and the
 * payload as one string; the accessors store and return values as given.
 */
package kd.imc.sim.common.vo.openapi;

/**
 * 开放接口请求
 */
public class RequestVo {
    private String businessSystemCode;
    private String interfaceCode;
    private String version;
    /**
     * Kept as text; nothing here parses or validates it.
     */
    private String data;

    public String getBusinessSystemCode() {
        return businessSystemCode;
    }

    public void setBusinessSystemCode(String businessSystemCode) {
        this.businessSystemCode = businessSystemCode;
    }

    public String getInterfaceCode() {
        return interfaceCode;
    }

    public void setInterfaceCode(String interfaceCode) {
        this.interfaceCode = interfaceCode;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
