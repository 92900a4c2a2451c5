/*
 * Resolves the red information sheet or red confirmation bill that a red bill points to by its
 * info code, and rejects codes that are reused. The caller passes one map for the whole batch,
 * which records each code against its first bill number, so reuse within a batch is caught without
 * a query. Reuse by a bill already saved is caught by querying sim_original_bill. Digital and
 * electronic-paper bills look up confirmation bills by number alone; others look up red info
 * sheets by code and seller tax number.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

// The red information sheet (sim_red_info, paper/tax-control invoices) or red confirmation bill (digital invoices) a red bill names.
public class RedInfoHelper {
    /**
     * Original-invoice fields and red reason, read from either document type; each query puts its
     * own key fields in front.
     */
    private static final String FIELDS = "originalinvoicecode,originalinvoiceno,originalissuetime,originalinvoicetype,redreason,applicant";

    // null when the bill names none; throws when the code is unknown, used twice in the batch or used by another bill
    public static DynamicObject checkInfoCode(BillVo bill, Long orgId, HashMap<String, String> batchInfoCodes, String billName) {
        String infoCode = bill.getInfoCode();
        if (StringUtils.isBlank(infoCode)) {
            return null;
        }
        // The code is recorded before any lookup, so it stays claimed in the batch map even if a
        // later check throws; the same bill number seen again passes.
        String usedBy = batchInfoCodes.putIfAbsent(infoCode, bill.getBillNo());
        if (usedBy != null && !usedBy.equals(bill.getBillNo())) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s在本批次中被单据%3$s和%4$s重复使用", "RedInfoHelper_0", "imc-sim-common"),
                    billName, infoCode, usedBy, bill.getBillNo()));
        }
        boolean confirm = InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) || AllEleAuthHelper.isElePaper(bill.getIsElePaper());
        DynamicObject redInfo = confirm
                ? BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "number," + FIELDS, new QFilter("number", "=", infoCode).toArray())
                : BusinessDataServiceHelper.loadSingle("sim_red_info", "infocode,salertaxno," + FIELDS,
                new QFilter("infocode", "=", infoCode).and("salertaxno", "=", bill.getSellerTaxpayerId()).toArray());
        if (redInfo == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s不存在", "RedInfoHelper_1", "imc-sim-common"), billName, infoCode));
        }
        DynamicObject other = BusinessDataServiceHelper.loadSingle("sim_original_bill", "billno",
                new QFilter("infocode", "=", infoCode).and("billno", "!=", bill.getBillNo()).toArray());
        if (other != null) {
            throw new KDBizException(String.format(ResManager.loadKDString("%1$s%2$s已被单据%3$s使用", "RedInfoHelper_2", "imc-sim-common"),
                    billName, infoCode, other.getString("billno")));
        }
        return redInfo;
    }
}
