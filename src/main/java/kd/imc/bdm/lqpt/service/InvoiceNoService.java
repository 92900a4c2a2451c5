package kd.imc.bdm.lqpt.service;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The invoice numbers a seller's tax number holds (entity bdm_lqpt_invoiceno): status "0" free,
 * "1" taken by an invoice being issued, "2" used by an issued invoice.
 */
public class InvoiceNoService {

    public static final String FREE = "0";

    public static final String TAKEN = "1";

    public static final String USED = "2";

    private static final String ENTITY = "bdm_lqpt_invoiceno";

    /** Marks the number as used by an issued invoice; a number the pool does not hold yet is added. */
    public void invoiceSuccess(String taxNo, String invoiceNo) {
        DynamicObject invoiceNoObj = load(taxNo, invoiceNo);
        if (invoiceNoObj == null) {
            invoiceNoObj = BusinessDataServiceHelper.newDynamicObject(ENTITY);
            invoiceNoObj.set("taxno", taxNo);
            invoiceNoObj.set("invoiceno", invoiceNo);
        }
        setStatus(invoiceNoObj, USED);
    }

    /** Hands a number taken by a failed issue back to the pool; a used number stays used. */
    public void invoiceFailed(String taxNo, String invoiceNo) {
        if (StringUtils.isBlank(invoiceNo)) {
            return;
        }
        DynamicObject invoiceNoObj = load(taxNo, invoiceNo);
        if (invoiceNoObj != null && TAKEN.equals(invoiceNoObj.getString("status"))) {
            setStatus(invoiceNoObj, FREE);
        }
    }

    private static DynamicObject load(String taxNo, String invoiceNo) {
        return BusinessDataServiceHelper.loadSingle(ENTITY, "taxno,invoiceno,status,updatetime",
                new QFilter("taxno", QCP.equals, taxNo).and("invoiceno", QCP.equals, invoiceNo).toArray());
    }

    private static void setStatus(DynamicObject invoiceNoObj, String status) {
        invoiceNoObj.set("status", status);
        invoiceNoObj.set("updatetime", new Date());
        SaveServiceHelper.save(new DynamicObject[]{invoiceNoObj});
    }
}
