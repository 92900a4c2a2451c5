/*
 * Loads bdm_org rows by id, number or tax number and builds the seller SaleInfo of an
 * organization. Every lookup throws MsgException when no row matches, so callers get a row or an
 * exception. getSaleInfoByTaxNoAndOrgCode chooses the lookup, then getSaleInfoByOrgDynamicObject
 * takes tax number and name from the linked tax subject when one is set, else from the org, and
 * adds the default equipment.
 */
package kd.imc.bdm.common.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;

import org.apache.commons.lang3.StringUtils;

// Organizations (bdm_org) and the tax subject (bdm_enterprise_baseinfo) each one issues for.
public class TaxUtils {
    /**
     * Shared by all three loads; getSaleInfoByOrgDynamicObject reads number, name, taxno and
     * epinfo from it, so a field it newly reads must be added here.
     */
    private static final String ORG_FIELDS = "number,name,taxno,epinfo,taxorg";

    public static DynamicObject getOrgDynamicObject(Long orgId) {
        return orDie(BusinessDataServiceHelper.loadSingle("bdm_org", ORG_FIELDS, new QFilter("id", "=", orgId).toArray()), String.valueOf(orgId));
    }

    public static DynamicObject getOrgDynamicObjectByOrgNumber(String orgNumber) {
        return orDie(BusinessDataServiceHelper.loadSingle("bdm_org", ORG_FIELDS, new QFilter("number", "=", orgNumber).toArray()), orgNumber);
    }

    public static DynamicObject getOrgDynamicObjectByTaxNo(String taxNo) {
        // OR filter: an org is found by its own taxno or by its tax subject's number.
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", ORG_FIELDS, new QFilter("taxno", "=", taxNo).or("epinfo.number", "=", taxNo).toArray());
        if (org == null) {
            throw new MsgException(String.format(ResManager.loadKDString("税号%s未关联开票组织", "TaxUtils_1", "imc-bdm-common"), taxNo));
        }
        return org;
    }

    public static SaleInfo getSaleInfoByTaxNoAndOrgCode(String taxNo, String orgCode) {
        // A non-blank org code wins: with org code O and tax number T, only number O is looked up
        // and T is ignored.
        return getSaleInfoByOrgDynamicObject(StringUtils.isNotBlank(orgCode) ? getOrgDynamicObjectByOrgNumber(orgCode) : getOrgDynamicObjectByTaxNo(taxNo));
    }

    public static SaleInfo getSaleInfoByOrgDynamicObject(DynamicObject org) {
        // the org's own tax no and name; its tax subject (epinfo), when maintained, gives them and the address and bank
        DynamicObject enterprise = org.getDynamicObject("epinfo");
        SaleInfo saleInfo = new SaleInfo();
        saleInfo.setOrgId(org.getLong("id"));
        saleInfo.setSaleTaxNo(enterprise != null ? enterprise.getString("number") : org.getString("taxno"));
        saleInfo.setSaleName(enterprise != null ? enterprise.getString("name") : org.getString("name"));
        // Checked after the choice above, so with a tax subject set only the subject's number
        // counts.
        if (StringUtils.isBlank(saleInfo.getSaleTaxNo())) {
            throw new MsgException(String.format(ResManager.loadKDString("组织%s未设置税号", "TaxUtils_2", "imc-bdm-common"), org.getString("number")));
        }
        if (enterprise != null) {
            saleInfo.setSaleAddrAndPhone(EnterpriseHelper.getAddrAndPhone(enterprise));
            saleInfo.setSaleBankAndBankAcc(EnterpriseHelper.getBankAndAccount(enterprise));
        }
        DynamicObject device = EquipmentUtil.getDefaultEquipmentByOrgDynamicObject(org);
        // No default device gives empty strings, not null, for both device and terminal.
        saleInfo.setDefaultDev(device == null ? "" : device.getString("equipmentno"));
        saleInfo.setDefaultTerminal(device == null ? "" : device.getString("terminalno"));
        return saleInfo;
    }

    private static DynamicObject orDie(DynamicObject org, String key) {
        if (org == null) {
            throw new MsgException(String.format(ResManager.loadKDString("组织%s不存在", "TaxUtils_0", "imc-bdm-common"), key));
        }
        return org;
    }
}
