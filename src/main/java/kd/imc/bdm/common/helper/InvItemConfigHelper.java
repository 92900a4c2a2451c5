/*
 * Loads an org's item-mapping rows and returns them as a map from business type to its enable
 * flag.
 */
package kd.imc.bdm.common.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Invoice-item mapping switches per business type (bdm_invitem_config).
public class InvItemConfigHelper {
    public static Map<String, Object> getInvItemConfig(Long orgId) {
        Map<String, Object> config = new HashMap<>();
        for (DynamicObject row : BusinessDataServiceHelper.load("bdm_invitem_config", "orgid,bustype,enable",
                new QFilter("orgid", "=", orgId).toArray())) {
            // Values are Boolean objects. If two rows share a business type, the later row
            // overwrites the earlier one, and an org with no rows gets an empty map.
            config.put(row.getString("bustype"), row.getBoolean("enable"));
        }
        return config;
    }
}
