/*
 * Loads one org's issue-invoice setting, selecting only its orgid and fieldtolong fields.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Issue-invoice settings of an org (bdm_issueinv_setting).
public class IssueInvSettingHelper {
    public static DynamicObject getIssueInvSetting(Long orgId) {
        return BusinessDataServiceHelper.loadSingle("bdm_issueinv_setting", "orgid,fieldtolong",
                new QFilter("orgid", "=", orgId).toArray());
    }
}
