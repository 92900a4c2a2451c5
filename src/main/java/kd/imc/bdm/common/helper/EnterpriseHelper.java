package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Tax subjects (bdm_enterprise_baseinfo).
public class EnterpriseHelper {
    public static final String LQPT_CHANNEL = "lqpt";

    public static DynamicObject getEnterprise(String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "number,name,etaxchannel,elepaper,address,phone,openbank,bankaccount",
                new QFilter("number", "=", taxNo).toArray());
    }

    // "address phone" of a tax subject as printed on invoices
    public static String getAddrAndPhone(DynamicObject enterprise) {
        return (enterprise.getString("address") + " " + enterprise.getString("phone")).trim();
    }

    // "bank account-number" of a tax subject as printed on invoices
    public static String getBankAndAccount(DynamicObject enterprise) {
        return (enterprise.getString("openbank") + " " + enterprise.getString("bankaccount")).trim();
    }

    // true when the seller issues digital invoices through the tax platform's own direct channel
    public static boolean isLqptChannel(String taxNo) {
        DynamicObject enterprise = getEnterprise(taxNo);
        return enterprise != null && LQPT_CHANNEL.equals(enterprise.getString("etaxchannel"));
    }
}
