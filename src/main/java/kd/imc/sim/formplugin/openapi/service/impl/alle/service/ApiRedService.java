/*
 * Supports the quick red reversal API around its blue invoice and request lines. queryBlueInvoice
 * finds the local sim_vatinvoice by code and number, and downloadBlueInvoice fetches one from the
 * tax authority platform and saves it. checkRedItems validates each request line and totals the
 * amounts, and createReturnFail builds the failure answer for a confirmation whose status still
 * blocks a red invoice. The methods are static and keep no state; the two that return ApiResult
 * use null for success.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import java.math.BigDecimal;
import java.util.List;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Outside;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/** The blue invoice and the request lines of a quick red reversal. */
public class ApiRedService {

    /** The local blue invoice with its entries, or null. */
    public static DynamicObject queryBlueInvoice(String invoiceCode, String invoiceNo) {
        // The first load fetches only the id through the code and number filter; the second loads
        // by primary key, so the full record with its entries is returned.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id",
                InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNo).toArray());
        return blue == null ? null : BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "sim_vatinvoice");
    }

    /** Downloads the blue invoice from the tax authority platform into sim_vatinvoice; null on success. */
    public static ApiResult downloadBlueInvoice(Long orgId, AllEQuickRedRequestDTO request) {
        DynamicObject org = TaxUtils.getOrgDynamicObject(orgId);
        JSONObject query = new JSONObject();
        query.put("nsrsbh", TaxUtils.getSaleInfoByOrgDynamicObject(org).getSaleTaxNo());
        query.put("fpdm", request.getInvoiceCode());
        query.put("fphm", request.getInvoiceNo());
        JSONObject answer = Outside.call("lqpt.url", "downloadInvoice", query);
        // Any code other than "0000" is a refusal: the platform's msg goes into the failure and
        // nothing is saved.
        if (!"0000".equals(answer.getString("code"))) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("原蓝票下载失败：%s",
                    "ApiRedService_0", "imc-sim-webapi", new Object[0]), answer.getString("msg")));
        }
        JSONObject inv = answer.getJSONObject("data");
        DynamicObject blue = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        blue.set("orgid", org);
        blue.set("invoicecode", inv.getString("fpdm"));
        blue.set("invoiceno", inv.getString("fphm"));
        // The type is derived from the number, kind code and paper flag, e.g. a 20-character
        // number without the paper flag gives an all-electronic type.
        blue.set("invoicetype", RedConfirmBillHelper.getInvoiceTypeByLq(inv.getString("fphm"), inv.getString("fppzDm"),
                inv.getString("sfzzfpbz")).getTypeCode());
        blue.set("specialtype", InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(inv.getString("tdyslxDm")));
        // The downloaded invoice is stored as an already issued blue invoice with invoice status
        // "0".
        blue.set("issuetype", IssueType.BLUE_INVOICE.getTypeCode());
        blue.set("issuestatus", IssueStatusEnum.ok.getCode());
        blue.set("invoicestatus", "0");
        blue.set("issuetime", DateUtils.handleDate(inv.getString("kprq")));
        blue.set("drawer", inv.getString("kpr"));
        // Each pair maps a sim_vatinvoice field (left) to the platform key it is read from
        // (right).
        String[][] fields = {{"salertaxno", "xsfnsrsbh"}, {"salername", "xsfmc"}, {"saleraddr", "xsfdz"}, {"salertelno", "xsfdh"},
                {"salerbank", "xsfkhh"}, {"salerbankacc", "xsfzh"}, {"buyertaxno", "gmfnsrsbh"}, {"buyername", "gmfmc"},
                {"buyeraddr", "gmfdz"}, {"buyertelno", "gmfdh"}, {"buyerbank", "gmfkhh"}, {"buyerbankacc", "gmfzh"}};
        for (String[] f : fields) {
            blue.set(f[0], inv.getString(f[1]));
        }
        blue.set("invoiceamount", inv.getBigDecimal("hjje"));
        blue.set("totaltax", inv.getBigDecimal("hjse"));
        // The head total is amount plus tax, e.g. hjje 100 and hjse 13 give totalamount 113.
        blue.set("totalamount", inv.getBigDecimal("hjje").add(inv.getBigDecimal("hjse")));
        DynamicObjectCollection items = blue.getDynamicObjectCollection("items");
        JSONArray lines = inv.getJSONArray("mxList");
        // A missing mxList leaves the invoice without entries instead of failing.
        for (int i = 0; lines != null && i < lines.size(); i++) {
            JSONObject line = lines.getJSONObject(i);
            DynamicObject item = items.addNew();
            item.set("seq", line.getIntValue("xh"));
            item.set("goodsname", line.getString("xmmc"));
            item.set("goodscode", line.getString("spbm"));
            item.set("specification", line.getString("ggxh"));
            item.set("unit", line.getString("dw"));
            item.set("num", line.getBigDecimal("sl"));
            item.set("unitprice", line.getBigDecimal("dj"));
            item.set("amount", line.getBigDecimal("je"));
            item.set("taxrate", line.getString("slv"));
            item.set("tax", line.getBigDecimal("se"));
            // The line total including tax is computed the same way as the head total.
            item.set("taxamount", line.getBigDecimal("je").add(line.getBigDecimal("se")));
            item.set("rowtype", line.getString("fphxz"));
        }
        // Remaining red amounts are set before the save, so the stored invoice carries them from
        // the start.
        IssueInvoiceService.setBlueInvoiceRemainRedAmount(blue);
        ImcSaveServiceHelper.save(blue);
        // Null signals success to the caller; only a refusal returns an ApiResult.
        return null;
    }

    /** Checks every line and gives the sum of their (negative) amounts. */
    public static BigDecimal checkRedItems(List<AllEQuickRedRequestItemsDTO> items) {
        BigDecimal total = BigDecimal.ZERO;
        // Lines are checked in order and the first bad one throws, so later lines are never
        // checked and no partial total is returned; an empty list gives zero.
        for (int i = 0; i < items.size(); i++) {
            checkRedItem(i, items.get(i));
            total = total.add(items.get(i).getAmount());
        }
        return total;
    }

    /** A red line needs a negative amount and a tax that is not positive. */
    public static void checkRedItem(int index, AllEQuickRedRequestItemsDTO item) {
        // signum() >= 0 rejects zero too, so an amount of 0 fails just like 5.
        if (item.getAmount() == null || item.getAmount().signum() >= 0) {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), String.format(ResManager.loadKDString(
                    "第%s行明细，红冲金额必须小于0", "ApiRedService_1", "imc-sim-webapi", new Object[0]), index + 1));
        }
        if (item.getTaxAmount() != null && item.getTaxAmount().signum() > 0) {
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), String.format(ResManager.loadKDString(
                    "第%s行明细，红冲税额不能大于0", "ApiRedService_2", "imc-sim-webapi", new Object[0]), index + 1));
        }
    }

    /** The answer for a confirmation whose status does not allow a red invoice yet. */
    public static ApiResult createReturnFail(DynamicObject redConfirm) {
        // The message names the confirm's number and the description of its confirmstatus code.
        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(
                "红字确认单%1$s当前状态为：%2$s，暂不能开具红字发票", "ApiRedService_3", "imc-sim-webapi", new Object[0]),
                redConfirm.getString("number"), RedConfirmStatusEnum.getDescriptionByCode(redConfirm.getString("confirmstatus"))));
    }
}
