package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.imc.bdm.common.util.DynamicObjectUtil;

// Receivable push-down: a bill of an org that pushes receivables waits for the push ("0").
public class BotpHelper {
    public static void dealPushArFields(DynamicObject[] bills) {
        for (DynamicObject bill : bills) {
            boolean pushAr = SystemParameterHelper.getSimParameterBoolean(DynamicObjectUtil.getDynamicObjectLongValue(bill.get("orgid")), "bill_push_ar");
            bill.set("arpushstatus", pushAr ? "0" : "");
        }
    }
}
