/*
 * Names each system parameter by a parameter type and a parameter code, plus an optional fallback
 * value. Four of the six constants use the sim_config type and two use approval_config.
 */
package kd.imc.bdm.common.enums;

/**
 * 系统参数：参数类型 + 参数编码
 */
public enum CacheKeyEnum {
    ALL_REDCONFIRM("sim_config", "all_redconfirm"),
    SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH("sim_config", "bill_auto_merge_allow_push"),
    /**
     * The only constant with a default: "0" is its fallback, while every other constant reports
     * null.
     */
    SIM_BILL_RANDOM_EQUIPMENT("sim_config", "bill_random_equipment", "0"),
    SIM_REPLACE_SPCIAL_CHARACTERS("sim_config", "replace_special_characters"),
    APPROVAL_WORK_FLOW_SWITCH("approval_config", "work_flow_switch"),
    APPROVAL_WORK_FLOW_CLASS("approval_config", "work_flow_class");

    private final String configType;
    private final String configKey;
    private final String defaultValue;

    /**
     * Used by the constants without a default, so their getDefaultValue returns null.
     */
    CacheKeyEnum(String configType, String configKey) {
        this(configType, configKey, null);
    }

    CacheKeyEnum(String configType, String configKey, String defaultValue) {
        this.configType = configType;
        this.configKey = configKey;
        this.defaultValue = defaultValue;
    }

    /** the value when the parameter is not set (null: none) */
    public String getDefaultValue() {
        return defaultValue;
    }

    public String getConfigType() {
        return configType;
    }

    public String getConfigKey() {
        return configKey;
    }
}
