package kd.imc.bdm.lqpt.model.response;

/**
 * An answer of the tax authority platform: its error code and description.
 */
public class LqptResponse {

    private String errcode;

    private String description;

    public String getErrcode() {
        return errcode;
    }

    public void setErrcode(String errcode) {
        this.errcode = errcode;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
