package kd.imc.bdm.common.constant.table;

// Goods (invoice item) archive bdm_goods_info.
public class GoodsInfoConstant {
    public static final String SELECT_PROPERTIES = "number,name,taxcode,taxrate,specifications,unit,privilegetype,privilegeflag,price,prices,isinclusive";

    // how a pushed line finds its goods: by the goods archive first, or by the material
    public enum PushMatchRulesEnum {
        GOODS_INFO("1"), DEFAULT_MATERIAL("2");

        private final String code;

        PushMatchRulesEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
