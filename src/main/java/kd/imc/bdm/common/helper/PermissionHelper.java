/*
 * Checks that the current user holds a permission item for an app, entity and org, and throws when
 * no grant row exists.
 */
package kd.imc.bdm.common.helper;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ImcPermItemEnum;

// Functional permissions granted to users per org and entity (bdm_user_perm).
public class PermissionHelper {
    public static void checkPermission(String appId, String entity, Long orgId, ImcPermItemEnum item) {
        // The id is read through its string form so any numeric id type parses to long; a
        // non-numeric id throws NumberFormatException.
        long userId = Long.parseLong(String.valueOf(RequestContext.get().getUserId()));
        QFilter filter = new QFilter("userid", "=", userId).and("orgid", "=", orgId)
                .and("app", "=", appId).and("entity", "=", entity).and("permitem", "=", item.getCode());
        // Only existence matters: one matching row passes. With none, a KDBizException is thrown
        // that names the org, the entity and the item.
        if (BusinessDataServiceHelper.load("bdm_user_perm", "userid", filter.toArray()).length == 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("当前用户在组织%1$s没有%2$s的“%3$s”权限", "PermissionHelper_0",
                    "imc-bdm-common"), orgId, entity, item.getName()));
        }
    }
}
