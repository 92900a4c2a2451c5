package kd.imc.bdm.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Org numbers of a third-party (cloud ERP) system mapped to this application's orgs (bdm_third_org).
public class ThirdOrgHelper {
    // the mapped org number, or null when the third-party number is not mapped
    public static String getOrgNumberByThirdOrgNumber(String thirdOrgNumber) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle("bdm_third_org", "thirdnumber,orgnumber",
                new QFilter("thirdnumber", "=", thirdOrgNumber).toArray());
        return row == null ? null : row.getString("orgnumber");
    }
}
