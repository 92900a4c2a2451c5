package kd.imc.bdm.common.constant.table;

// Issue-invoice setting (bdm_issueinv_setting): what to do with a unit price that is too long.
public class BdmIssueInvSettingConstant {
    public enum FieldToLongValueEnum {
        TO_LONG_SPLIT("1"), TO_LONG_HINT("2");

        private final String value;

        FieldToLongValueEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
