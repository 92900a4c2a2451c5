package kd.imc.sim.common.dto.minusbill;

import kd.imc.bdm.common.dto.BillMatch.BillMatchVo;

// Snapshot of a checked negative bill, with its organization and match configuration, kept for the matching task.
public class MinusBillDTO extends BillMatchVo {
    private long orgId;
    private MinusBillMatchConfig config;

    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public MinusBillMatchConfig getConfig() {
        return config;
    }

    public void setConfig(MinusBillMatchConfig config) {
        this.config = config;
    }
}
