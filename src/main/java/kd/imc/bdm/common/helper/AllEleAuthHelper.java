package kd.imc.bdm.common.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.InvoiceType;

import org.apache.commons.lang3.StringUtils;

// E-tax (digital invoice) issuing accounts (bdm_etax_account) and the e-tax paper flag.
public class AllEleAuthHelper {
    // a paper VAT type issued by a seller that has switched to e-tax paper invoices
    public static boolean elePaperSetValue(String sellerTaxNo, String invoiceType) {
        if (!InvoiceType.PAPER_SPECIAL_INVOICE.getTypeCode().equals(invoiceType) && !InvoiceType.PAPER_NORMAL_INVOICE.getTypeCode().equals(invoiceType)) {
            return false;
        }
        DynamicObject enterprise = EnterpriseHelper.getEnterprise(sellerTaxNo);
        return enterprise != null && enterprise.getBoolean("elepaper");
    }

    public static boolean isElePaper(String isElePaper) {
        return "1".equals(isElePaper);
    }

    private static DynamicObject[] accounts(String taxNo, String account) {
        QFilter filter = new QFilter("taxno", "=", taxNo).and("enable", "=", Boolean.TRUE);
        if (account != null) {
            filter.and("account", "=", account);
        }
        return BusinessDataServiceHelper.load("bdm_etax_account", "taxno,account,drawername,isdefault,enable", filter.toArray());
    }

    // the drawer (natural person) bound to the login account; "" when the account is unknown
    public static String getDrawerByAccount(String taxNo, String account) {
        DynamicObject[] found = accounts(taxNo, account);
        return found.length == 0 ? "" : found[0].getString("drawername");
    }

    // blank when the account may issue for the tax number, otherwise the reason
    public static String checkIssueAccount(String taxNo, String account) {
        if (StringUtils.isNotBlank(account) && accounts(taxNo, account).length > 0) {
            return "";
        }
        return String.format(ResManager.loadKDString("账号%1$s未在税号%2$s下维护为可用的开票账号", "AllEleAuthHelper_0", "imc-bdm-common"),
                account, taxNo);
    }

    // the seller's issuing account: the default one (when preferDefault) or else the first enabled; "" when none
    public static String getEleAccount(String taxNo, boolean preferDefault) {
        DynamicObject[] found = accounts(taxNo, null);
        for (DynamicObject acc : found) {
            if (preferDefault && acc.getBoolean("isdefault")) {
                return acc.getString("account");
            }
        }
        return found.length == 0 ? "" : found[0].getString("account");
    }
}
