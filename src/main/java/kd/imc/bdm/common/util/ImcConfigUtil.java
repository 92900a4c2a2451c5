/*
 * Reads system parameters from bdm_imc_config by type and key, with the enum form falling back to
 * its default value.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;

/**
 * 系统参数（bdm_imc_config）
 */
public class ImcConfigUtil {

    public static String getValue(CacheKeyEnum key) {
        String value = getValue(key.getConfigType(), key.getConfigKey());
        return value != null ? value : key.getDefaultValue();
    }

    public static String getValue(String configType, String configKey) {
        QFilter filter = new QFilter("configtype", "=", configType).and("configkey", "=", configKey);
        // Returns the value of the first row the query yields, or null when no row matches, which
        // the enum form then turns into its default.
        for (DynamicObject config : QueryServiceHelper.query("bdm_imc_config", "configvalue", filter.toArray())) {
            return config.getString("configvalue");
        }
        return null;
    }
}
