package kd.imc.sim.schedule.bill;

import java.util.Arrays;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;

// Matching of negative bills to their original blue invoices (scheduled); here only the configuration reading it shares.
public class NegativeBillMatchTask {

    // bdm_match_ori_inv_setting record -> config; redreason holds the reason codes separated by commas
    public static MinusBillMatchConfig buildMatchConfigByDynamicObject(DynamicObject setting) {
        MinusBillMatchConfig config = new MinusBillMatchConfig();
        config.setSettingId((Long) setting.getPkValue());
        config.setNumber(setting.getString("number"));
        config.setCtrlStrategy(setting.getString("ctrlstrategy"));
        config.setMatchStandard(setting.getString("matchstandard"));
        config.setRedReasons(Arrays.stream(setting.getString("redreason").split(","))
                .map(String::trim).filter(reason -> !reason.isEmpty()).collect(Collectors.toList()));
        return config;
    }
}
