package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Invoice-title settings of an org (bdm_invtitle_setting).
public class InvTitleSettingHelper {
    public static DynamicObject getInvTitleSetting(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_invtitle_setting", "orgid,billpushmapping",
                new QFilter("orgid", "=", orgId).toArray());
    }

    // boolean fields of the setting: where buyer titles are mapped
    public enum InvTitleMappingEnum {
        TIT_MAPP_BILL_PUSH("billpushmapping");

        private final String code;

        InvTitleMappingEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
