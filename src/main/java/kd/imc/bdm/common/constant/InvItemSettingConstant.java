package kd.imc.bdm.common.constant;

// Invoice-item (goods mapping) configuration: business types a mapping switch applies to.
public class InvItemSettingConstant {
    public enum BusTypeEnum {
        ORGINAL_BILL_NEW("original_bill_new");

        private final String value;

        BusTypeEnum(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }
}
