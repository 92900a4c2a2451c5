/*
 * Loads a seller's tax devices from bdm_equipment with a fixed field list and picks one: by device
 * number and tax number, at random among enabled matches, or the first marked default. The
 * org-based lookups query the store on every call.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

// Tax devices (bdm_equipment) of a seller.
public class EquipmentUtil {
    /**
     * Only these fields are loaded; any other device field must be added here before callers read
     * it.
     */
    private static final String FIELDS = "equipmentno,equipmenttype,disen,orgid,taxno,isdefault,terminalno,invoicetypes,maxamount,drawer,payee,reviewer";

    public static DynamicObject getEquipmentDynamicObjectByDevNo(String devNo, String taxNo) {
        return BusinessDataServiceHelper.loadSingle("bdm_equipment", FIELDS,
                new QFilter("equipmentno", "=", devNo).and("taxno", "=", taxNo).toArray());
    }

    // an enabled device of the org of that type ("ALL": any type) that may issue the invoice type, picked at random
    public static DynamicObject getRandomActiveEquipmentByOrgDynamicObject(DynamicObject org, String eqType, String invoiceType) {
        List<DynamicObject> candidates = new ArrayList<>();
        for (DynamicObject eq : ofOrg(org)) {
            // eqType must not be null: anything other than ALL is compared exactly with
            // equipmenttype.
            boolean typeOk = "ALL".equalsIgnoreCase(eqType) || eqType.equals(eq.getString("equipmenttype"));
            String types = eq.getString("invoicetypes");
            // Wrapping both sides in commas makes the match whole-token: types 01,02 become
            // ,01,02, and invoice type 0 does not match; a blank list or blank invoiceType accepts
            // the device.
            boolean invoiceTypeOk = StringUtils.isBlank(types) || StringUtils.isBlank(invoiceType)
                    || ("," + types + ",").contains("," + invoiceType + ",");
            // disen must be the text 1 for the device to count as enabled.
            if ("1".equals(eq.getString("disen")) && typeOk && invoiceTypeOk) {
                candidates.add(eq);
            }
        }
        return candidates.isEmpty() ? null : candidates.get(ThreadLocalRandom.current().nextInt(candidates.size()));
    }

    public static DynamicObject getDefaultEquipmentByOrgDynamicObject(DynamicObject org) {
        for (DynamicObject eq : ofOrg(org)) {
            // Returns the first default device in load order; with several defaults the choice
            // depends on that order.
            if (eq.getBoolean("isdefault")) {
                return eq;
            }
        }
        return null;
    }

    private static DynamicObject[] ofOrg(DynamicObject org) {
        return BusinessDataServiceHelper.load("bdm_equipment", FIELDS, new QFilter("orgid", "=", org.getLong("id")).toArray());
    }
}
