/*
 * Plain holder for one match setting's values, filled through setters and read back through
 * getters with no checks or defaults. settingId starts at 0 and the other fields start at null
 * until they are set.
 */
package kd.imc.sim.common.dto.minusbill;

import java.util.List;

// Negative-bill match configuration (bdm_match_ori_inv_setting) as the matching task reads it.
public class MinusBillMatchConfig {
    private long settingId;
    private String number;
    private String ctrlStrategy;
    /**
     * The list is stored and returned as the same object, not copied, so changes a caller makes to
     * it show through this config.
     */
    private List<String> redReasons;
    private String matchStandard;

    public long getSettingId() {
        return settingId;
    }

    public void setSettingId(long settingId) {
        this.settingId = settingId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getCtrlStrategy() {
        return ctrlStrategy;
    }

    public void setCtrlStrategy(String ctrlStrategy) {
        this.ctrlStrategy = ctrlStrategy;
    }

    public List<String> getRedReasons() {
        return redReasons;
    }

    public void setRedReasons(List<String> redReasons) {
        this.redReasons = redReasons;
    }

    public String getMatchStandard() {
        return matchStandard;
    }

    public void setMatchStandard(String matchStandard) {
        this.matchStandard = matchStandard;
    }
}
