package kd.imc.bdm.lqpt.model.response.base.redconfirmdownload;

import java.util.List;

/**
 * Tax authority platform answer: one page of red confirm heads.
 */
public class RedConfirmDownloadHeadResponse {

    private List<RedConfirmDownloadHeadItem> list;

    public List<RedConfirmDownloadHeadItem> getList() {
        return list;
    }

    public void setList(List<RedConfirmDownloadHeadItem> list) {
        this.list = list;
    }
}
