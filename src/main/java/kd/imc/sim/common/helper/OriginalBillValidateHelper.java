/*
 * Validates new-format bills one at a time and stops at the first problem. The caller gets null
 * when all bills pass, or a failure ApiResult built by ResponseVo.fail with an error code and a
 * localized message naming the bill number. Each bill is checked in a fixed order: lines first,
 * then invoice type, then original invoice type, then the auto-issue flag. A bill with several
 * problems therefore reports only the first, and later bills are not checked.
 */
package kd.imc.sim.common.helper;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceTypeNewEnum;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;

// Checks on invoice-application bills pushed in the new format, before they are converted to BillVo.
public class OriginalBillValidateHelper {

    // null when every bill may be converted; otherwise the failure of the first bill that may not
    public static ApiResult dealValidateBillNewVoMethod(List<BillNewVo> billNewVos) {
        for (BillNewVo bill : billNewVos) {
            if (bill.getBillLineDetail() == null || bill.getBillLineDetail().isEmpty()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), String.format(ResManager.loadKDString(
                        "单据编号[%s]明细billLineDetail为空", "OriginalBillValidateHelper_0", "imc-sim-common"), bill.getBillNo()));
            }
            // The original-invoice block is optional; without it the original type is null and its
            // check below is skipped.
            String originalType = bill.getOriginInvoiceInfo() == null ? null : bill.getOriginInvoiceInfo().getOriginalInvoiceType();
            if (InvoiceTypeNewEnum.getInvoiceTypeOldCode(bill.getInvoiceType()) == null) {
                return invoiceTypeError(bill, bill.getInvoiceType());
            }
            // A blank original type passes; a non-blank one must map to an old-style invoice type
            // code, just like the bill's own type.
            if (StringUtils.isNotBlank(originalType) && InvoiceTypeNewEnum.getInvoiceTypeOldCode(originalType) == null) {
                return invoiceTypeError(bill, originalType);
            }
            if (bill.getAutoIssue() < 0 || bill.getAutoIssue() > 2) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_IS_AUTO.getCode(), String.format(ResManager.loadKDString(
                        "单据编号[%1$s]是否自动开票[%2$s]只能是0、1、2", "OriginalBillValidateHelper_2", "imc-sim-common"), bill.getBillNo(), bill.getAutoIssue()));
            }
        }
        return null;
    }

    private static ApiResult invoiceTypeError(BillNewVo bill, String type) {
        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                "单据编号[%1$s]发票类型[%2$s]有误", "OriginalBillValidateHelper_1", "imc-sim-common"), bill.getBillNo(), type));
    }
}
