/*
 * Looks up the issue policy whose number equals the business type and copies its split rule and
 * control strategy onto the bill, then records the business type itself. Each field is copied only
 * when the bill's entity has it, so bills and invoices with different field sets can share this
 * method.
 */
package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;

import org.apache.commons.lang3.StringUtils;

// Issue policies by business type (bdm_issue_policy): split rule and control strategy copied onto a bill/invoice.
public class IssuePolicyHelper {
    public static void setBizControl(String issueBizType, DynamicObject bill) {
        // A blank type leaves the bill untouched.
        if (StringUtils.isBlank(issueBizType)) {
            return;
        }
        DynamicObject policy = BusinessDataServiceHelper.loadSingle("bdm_issue_policy", "number,splitrule,controlstrategy",
                new QFilter("number", "=", issueBizType).toArray());
        // With no policy for that number, nothing is set, not even issuebiztype.
        if (policy == null) {
            return;
        }
        for (String field : new String[]{"splitrule", "controlstrategy"}) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(bill, field)) {
                bill.set(field, policy.getString(field));
            }
        }
        if (DynamicObjectUtil.checkDynamicObjectHasField(bill, "issuebiztype")) {
            bill.set("issuebiztype", issueBizType);
        }
    }
}
