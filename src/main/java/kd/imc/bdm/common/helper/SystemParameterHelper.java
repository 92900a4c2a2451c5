/*
 * Reads application parameters by app and key, then uses the org's own value, or else the value of
 * the all-orgs row. The boolean getters for the sim and bdm apps build on getParameter.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Application parameters (bdm_sys_param): a row of the org wins over the row for all orgs (orgid 0).
public class SystemParameterHelper {
    public static boolean getSimParameterBoolean(Long orgId, String key) {
        return getBoolean("sim", orgId, key);
    }

    public static boolean getBdmParameterBoolean(Long orgId, String key) {
        return getBoolean("bdm", orgId, key);
    }

    public static String getParameter(String app, Long orgId, String key) {
        DynamicObject[] rows = BusinessDataServiceHelper.load("bdm_sys_param", "app,orgid,paramkey,paramvalue",
                new QFilter("app", "=", app).and("paramkey", "=", key).toArray());
        String common = null;
        for (DynamicObject row : rows) {
            long rowOrg = row.getLong("orgid");
            // The org's row returns at once, wherever it sits in the result. A null orgId never
            // matches, so only the common row can apply.
            if (orgId != null && rowOrg == orgId) {
                return row.getString("paramvalue");
            }
            // If several orgid-0 rows exist, the last one seen wins; the result is null when there
            // is none.
            if (rowOrg == 0L) {
                common = row.getString("paramvalue");
            }
        }
        return common;
    }

    private static boolean getBoolean(String app, Long orgId, String key) {
        String value = getParameter(app, orgId, key);
        // Only "1" or "true" in any letter case counts as true, while null, "0" or other text is
        // false. Example: a common "TRUE" overridden by an org row of "0" gives false.
        return "1".equals(value) || "true".equalsIgnoreCase(value);
    }
}
