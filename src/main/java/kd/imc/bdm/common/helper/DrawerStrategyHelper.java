package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Drawer strategies (bdm_drawer_strategy): who draws, receives and reviews an org's invoices.
public class DrawerStrategyHelper {
    public static DynamicObject[] queryDrawerStrategyByOrg(Long orgId) {
        return BusinessDataServiceHelper.load("bdm_drawer_strategy", "orgid,systemsource,drawerstrategy,drawer,payee,reviewer",
                new QFilter("orgid", "=", orgId).toArray());
    }
}
