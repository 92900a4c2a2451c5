/*
 * Builds red confirmation bills and exchanges them with the tax authority platform through
 * Outside.call on "lqpt.url", where a response code of "0000" means success. The two query methods
 * turn a refusal into a MsgException. formatRedConfirm builds an unsaved confirm that reverses a
 * whole blue invoice; createRedConfirmByBlue trims it for a part red and sends it through submit,
 * which saves the accepted confirm and, in its public form, lowers the blue invoice's remaining
 * red amounts. createWaitInvoice turns a confirm into a red invoice to issue, getInvoiceTypeByLq
 * classifies a downloaded invoice, and the copy methods carry traveller and vessel rows across.
 */
package kd.imc.sim.formplugin.redconfirm.helper;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.bos.host.Outside;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;

/**
 * Red confirm bills: the tax authority platform calls and the building of confirms and invoices.
 */
public class RedConfirmBillHelper {

    /** The heads of red confirms from the tax authority platform, by the request's filters and paging. */
    public static RedConfirmDownloadHeadResponse queryRedConfirmListByLq(RedConfirmDownloadHeadRequest request) {
        // The request is serialized with dates as yyyy-MM-dd before it is sent as JSON.
        JSONObject answer = Outside.call("lqpt.url", "redConfirmHeadDownload",
                JSON.parseObject(JSON.toJSONStringWithDateFormat(request, "yyyy-MM-dd")));
        if (!"0000".equals(answer.getString("code"))) {
            // A refusal throws with the platform's own code and message rather than returning a
            // failure result.
            throw new MsgException(answer.getString("code"), answer.getString("msg"));
        }
        JSONObject data = answer.getJSONObject("data");
        // Missing data yields an empty response object, so this method never returns null.
        return data == null ? new RedConfirmDownloadHeadResponse() : data.toJavaObject(RedConfirmDownloadHeadResponse.class);
    }

    /** The head and lines of one red confirm from the tax authority platform. */
    public static RedConfirmDetailResponse queryRedConfirmDetailByLq(RedConfirmDetailRequest request) {
        // Unlike the list query, the request is converted with default JSON serialization and no
        // date format.
        JSONObject answer = Outside.call("lqpt.url", "redConfirmDetail", (JSONObject) JSON.toJSON(request));
        if (!"0000".equals(answer.getString("code"))) {
            throw new MsgException(answer.getString("code"), answer.getString("msg"));
        }
        return answer.getJSONObject("data").toJavaObject(RedConfirmDetailResponse.class);
    }

    /**
     * Submits a saved confirm to the tax authority platform. On acceptance its number, uuid and status are set and
     * saved, and the blue invoice's remaining amounts are lowered by it; returns null. Otherwise the refusal.
     */
    public static ApiResult submit(DynamicObject redConfirm) {
        // The public form always lowers the blue invoice after an accepted submission.
        return submit(redConfirm, true);
    }

    // (bill-push) lowerBlue false: the blue invoice's remaining amounts are left for the red bill's own check and issue
    static ApiResult submit(DynamicObject redConfirm, boolean lowerBlue) {
        // An ordered JSONObject keeps the keys of the sent request in insertion order.
        JSONObject request = new JSONObject(true);
        request.put("nsrsbh", redConfirm.getString("salertaxno"));
        // Each pair maps a request key (left) to the confirm field it copies (right).
        String[][] head = {{"xsfnsrsbh", "salertaxno"}, {"xsfmc", "salername"}, {"gmfnsrsbh", "buyertaxno"}, {"gmfmc", "buyername"},
                {"lzfpdm", "originalinvoicecode"}, {"lzfphm", "originalinvoiceno"}, {"hzcxje", "invoiceamount"},
                {"hzcxse", "totaltax"}, {"chyyDm", "redreason"}};
        for (String[] f : head) {
            request.put(f[0], redConfirm.get(f[1]));
        }
        JSONArray lines = new JSONArray();
        for (DynamicObject item : redConfirm.getDynamicObjectCollection("items")) {
            String name = item.getString("goodsname");
            // A name of the form *category*name is split at the second asterisk: "*abc*widget"
            // gives cut 4, so spfwjc is "abc" and hwhyslwfwmc is "widget". Without a leading
            // asterisk, or without a second one, cut is -1, spfwjc is empty and hwhyslwfwmc is the
            // whole name.
            int cut = name.startsWith("*") ? name.indexOf('*', 1) : -1;
            JSONObject line = new JSONObject(true);
            line.put("xh", item.getString("seq"));
            line.put("lzmxxh", item.getString("originseq"));
            line.put("xmmc", name);
            line.put("spfwjc", cut > 0 ? name.substring(1, cut) : "");
            line.put("hwhyslwfwmc", name.substring(cut + 1));
            // Pairs map request keys to confirm line fields; values are copied as stored, with no
            // sign change.
            String[][] fields = {{"sphfwssflhbbm", "goodscode"}, {"ggxh", "specification"}, {"dw", "unit"}, {"fpspdj", "unitprice"},
                    {"fpspsl", "num"}, {"je", "amount"}, {"sl1", "taxrate"}, {"se", "tax"}};
            for (String[] f : fields) {
                line.put(f[0], item.get(f[1]));
            }
            lines.add(line);
        }
        request.put("hzqrxxmxList", lines);
        JSONObject answer = Outside.call("lqpt.url", "redConfirmApply", request);
        // On refusal nothing is set or saved and the blue invoice is untouched.
        if (!"0000".equals(answer.getString("code"))) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("红字确认单提交税局失败：%s",
                    "RedConfirmBillHelper_0", "imc-sim-webapi", new Object[0]), answer.getString("msg")));
        }
        JSONObject data = answer.getJSONObject("data");
        // The platform's confirm number, uuid and status are stored on the confirm, and
        // uploadstatus goes from the "0" that formatRedConfirm sets to "1".
        redConfirm.set("number", data.getString("hzfpxxqrdbh"));
        redConfirm.set("govuuid", data.getString("uuid"));
        redConfirm.set("confirmstatus", data.getString("hzqrxxztDm"));
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("uploaddate", DateUtils.handleDate(data.getString("lrrq")));
        // The confirm date is filled only when the returned status equals the NO_CONFIRM bill
        // code; other statuses leave it unset.
        if (RedConfirmStatusEnum.NO_CONFIRM.getBillCode().equals(data.getString("hzqrxxztDm"))) {
            redConfirm.set("confirmdate", DateUtils.handleDate(data.getString("lrrq")));
        }
        // The confirm is saved before the blue invoice is lowered, so a failure in that update
        // leaves the confirm already stored.
        SaveServiceHelper.save(new DynamicObject[]{redConfirm});
        if (lowerBlue) {
            lowerBlueRemainAmount(redConfirm);
        }
        return null;
    }

    // The blue items are found by the confirm line's blue item id, else by its 1-based blue seq.
    private static void lowerBlueRemainAmount(DynamicObject redConfirm) {
        // Nothing is lowered when the blue invoice is not stored locally.
        DynamicObject blue = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", "id", InvoiceQFilterUtil.getInvoiceByCodeAndNo(
                redConfirm.getString("originalinvoicecode"), redConfirm.getString("originalinvoiceno")).toArray());
        if (blue == null) {
            return;
        }
        blue = BusinessDataServiceHelper.loadSingle(blue.getPkValue(), "sim_vatinvoice");
        DynamicObjectCollection blueItems = blue.getDynamicObjectCollection("items");
        // If any blue seq is 0, the seqs are treated as 0-based and shifted by one, e.g. 0, 1, 2
        // become keys seq1, seq2, seq3, which match the 1-based originseq of the confirm lines.
        boolean startZero = blueItems.stream().anyMatch(item -> item.getInt("seq") == 0);
        Map<Object, DynamicObject> byKey = new HashMap<>();
        for (DynamicObject item : blueItems) {
            // Each item is indexed twice, by primary key and by a "seq"-prefixed string, so one
            // map serves both look-ups below.
            byKey.put(item.getPkValue(), item);
            byKey.put("seq" + (startZero ? item.getInt("seq") + 1 : item.getInt("seq")), item);
        }
        for (DynamicObject red : redConfirm.getDynamicObjectCollection("items")) {
            DynamicObject item = byKey.get(red.getLong("originalinvoiceitemid"));
            item = item != null ? item : byKey.get("seq" + red.getInt("originseq"));
            // Confirm lines that match neither key change nothing.
            if (item != null) {
                // Red amounts, taxes and quantities are negative, so adding them lowers what is
                // left, e.g. 100 remaining plus -40 gives 60.
                item.set("itemremainredamount", item.getBigDecimal("itemremainredamount").add(red.getBigDecimal("amount")));
                item.set("itemremainredtax", item.getBigDecimal("itemremainredtax").add(red.getBigDecimal("tax")));
                item.set("itemremainrednum", item.getBigDecimal("itemremainrednum").add(red.getBigDecimal("num")));
            }
        }
        // The head is lowered the same way, by the confirm's total amount and total tax.
        BigDecimal remain = blue.getBigDecimal("remainredamount").add(redConfirm.getBigDecimal("invoiceamount"));
        blue.set("remainredamount", remain);
        blue.set("canredtaxamount", blue.getBigDecimal("canredtaxamount").add(redConfirm.getBigDecimal("totaltax")));
        // When the remaining amount reaches exactly zero, the invoice status becomes "3"; any
        // other value leaves the status as it was.
        if (remain.signum() == 0) {
            blue.set("invoicestatus", "3");
        }
        SaveServiceHelper.update(new DynamicObject[]{blue});
    }

    /**
     * (bill-push) A confirm for a red bill pushed without one, from its blue invoice: the whole invoice, or for a part red
     * only the blue lines the bill names by originalSeq with the bill's amounts. Submitted to the tax authority; returns
     * it with its number. Throws KDBizException when the platform refuses it.
     */
    public static DynamicObject createRedConfirmByBlue(kd.imc.bdm.common.dto.BillVo bill, String uuid, DynamicObject blue, Boolean isPartRed) {
        // The bill's reason is mapped to a confirm reason code, and an unknown one falls back to
        // INVOICE_ERR.
        String reason = kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum.getCodeByBillCode(bill.getRedReason());
        reason = reason != null ? reason : kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode();
        // The uuid becomes the confirm's orderno, and the bill number its billno.
        DynamicObject redConfirm = formatRedConfirm(bill.getBillNo(), uuid, reason, blue, bill.getAccount());
        redConfirm.set("systemsource", bill.getSystemSource());
        if (Boolean.TRUE.equals(isPartRed)) {
            Map<Integer, kd.imc.bdm.common.dto.BillDetailVo> lines = new HashMap<>();
            // Bill lines are keyed by originalSeq, so with duplicates the later line wins.
            bill.getBillDetail().forEach(d -> lines.put(d.getOriginalSeq(), d));
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            // Confirm lines whose originseq no bill line names are dropped, e.g. bill lines for
            // seqs 2 and 3 keep only those two blue lines.
            items.removeIf(item -> !lines.containsKey(item.getInt("originseq")));
            for (DynamicObject item : items) {
                kd.imc.bdm.common.dto.BillDetailVo line = lines.get(item.getInt("originseq"));
                // Kept lines are renumbered 1..n in their current order and take the bill's
                // amount, tax, quantity and price as given, with no sign change.
                item.set("seq", items.indexOf(item) + 1);
                item.set("amount", line.getAmount());
                item.set("tax", line.getTaxAmount());
                item.set("taxamount", line.getIncludeTaxAmount());
                item.set("num", line.getQuantity());
                item.set("unitprice", line.getPrice());
            }
            // Head totals come from the bill, not from the kept lines; totalamount is their sum.
            redConfirm.set("invoiceamount", bill.getTotalAmount());
            redConfirm.set("totaltax", bill.getTotalTaxAmount());
            redConfirm.set("totalamount", bill.getTotalAmount().add(bill.getTotalTaxAmount()));
        }
        ApiResult refused = submit(redConfirm, false);
        if (refused != null) {
            throw new kd.bos.exception.KDBizException(refused.getMessage());
        }
        return redConfirm;
    }

    /** A new, unsaved confirm that reverses the whole blue invoice (a discount row counts against the row before it). */
    public static DynamicObject formatRedConfirm(String serialNo, String orderNo, String redReason, DynamicObject blue, String account) {
        DynamicObject redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        // The org is loaded from the blue invoice's orgid and set as org, useorg and createorg.
        DynamicObject org = TaxUtils.getOrgDynamicObject(blue.getLong("orgid"));
        redConfirm.set("billno", serialNo);
        redConfirm.set("orderno", orderNo);
        redConfirm.set("redreason", redReason);
        redConfirm.set("account", account);
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redConfirm.set("source", "4");
        redConfirm.set("enteridentity", "0");
        redConfirm.set("enable", "1");
        redConfirm.set("status", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("ctrlstrategy", "7");
        // Party names, tax numbers, special type and drawer are copied straight from the blue
        // invoice.
        for (String f : new String[]{"salertaxno", "salername", "buyertaxno", "buyername", "buyerproperty", "specialtype", "drawer"}) {
            redConfirm.set(f, blue.get(f));
        }
        redConfirm.set("originalspecialtype", blue.get("specialtype"));
        redConfirm.set("originalinvoicecode", blue.get("invoicecode"));
        redConfirm.set("originalinvoiceno", blue.get("invoiceno"));
        redConfirm.set("originalissuetime", blue.get("issuetime"));
        redConfirm.set("originalinvoicetype", blue.get("invoicetype"));
        redConfirm.set("originalinvoiceamount", blue.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blue.get("totaltax"));
        String blueType = blue.getString("invoicetype");
        // When either special-invoice check passes the confirm gets ALL_E_SPECIAL, otherwise
        // ALL_E_NORMAL, so it is always one of the two all-electronic types.
        boolean special = InvoiceUtils.isSpecialInvoice(blueType) || InvoiceUtils.isAllESpecialInvoice(blueType);
        redConfirm.set("invoicetype", (special ? InvoiceType.ALL_E_SPECIAL : InvoiceType.ALL_E_NORMAL).getTypeCode());
        redConfirm.set("uploadstatus", "0");
        redConfirm.set("issuestatus", "2");
        redConfirm.set("hsbz", "0");
        redConfirm.set("invoiceno", "");
        DynamicObjectCollection blueItems = blue.getDynamicObjectCollection("items");
        // This is the same 0-based detection as in lowerBlueRemainAmount, so originseq counts from
        // 1 whether the blue seqs start at 0 or at 1.
        boolean startZero = blueItems.stream().anyMatch(item -> item.getInt("seq") == 0);
        boolean allEle = InvoiceUtils.isAllEInvoice(blueType);
        DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        for (int i = 0; i < blueItems.size(); i++) {
            DynamicObject blueItem = blueItems.get(i);
            // Rows with rowtype "1" get no line of their own; their amounts enter only when a
            // rowtype "2" row before them absorbs them.
            if ("1".equals(blueItem.getString("rowtype"))) {
                continue;
            }
            BigDecimal amount = blueItem.getBigDecimal("amount");
            BigDecimal tax = blueItem.getBigDecimal("tax");
            BigDecimal price = blueItem.getBigDecimal("unitprice");
            BigDecimal num = blueItem.getBigDecimal("num");
            // A rowtype "2" row absorbs the next row's amount and tax, e.g. 100 and -10 give 90,
            // and its price is recomputed from 90 and the quantity. With a zero quantity the
            // stored price stays, and a "2" row that is last absorbs nothing.
            if ("2".equals(blueItem.getString("rowtype")) && i + 1 < blueItems.size()) {
                amount = amount.add(blueItems.get(i + 1).getBigDecimal("amount"));
                tax = tax.add(blueItems.get(i + 1).getBigDecimal("tax"));
                price = num.signum() == 0 ? price : PriceHelper.calcPriceOrNum(amount, num, allEle);
            }
            DynamicObject item = items.addNew();
            // seq is the line's position after skipped rows, so it can differ from the blue seq
            // kept in originseq.
            item.set("seq", items.size());
            item.set("originseq", startZero ? blueItem.getInt("seq") + 1 : blueItem.getInt("seq"));
            item.set("originalinvoiceitemid", blueItem.getPkValue());
            item.set("rowtype", "0");
            for (String f : new String[]{"goodscode", "goodsname", "specification", "unit", "taxrate", "zzstsgl", "taxpremark"}) {
                item.set(f, blueItem.get(f));
            }
            // Amount, tax, total and quantity are the blue values negated; the head totals are
            // summed unnegated and negated once at the end.
            item.set("amount", amount.negate());
            item.set("tax", tax.negate());
            item.set("taxamount", amount.add(tax).negate());
            item.set("num", num.negate());
            item.set("unitprice", price);
            // The tax-inclusive unit price is price × (1 + taxrate) at 8 decimals, e.g. price 10
            // at "0.13" gives 11.30000000, so taxrate must parse as a decimal string. With a zero
            // quantity or price it stays unset.
            if (num.signum() != 0 && price.signum() != 0) {
                item.set("taxunitprice", price.multiply(BigDecimal.ONE.add(new BigDecimal(blueItem.getString("taxrate"))))
                        .setScale(8, BigDecimal.ROUND_HALF_UP));
            }
            totalAmount = totalAmount.add(amount);
            totalTax = totalTax.add(tax);
        }
        redConfirm.set("invoiceamount", totalAmount.negate());
        redConfirm.set("totaltax", totalTax.negate());
        redConfirm.set("totalamount", totalAmount.add(totalTax).negate());
        return redConfirm;
    }

    /** A new, unsaved red sim_vatinvoice from a confirm, waiting to be issued. */
    public static DynamicObject createWaitInvoice(DynamicObject redConfirm) {
        // An empty request DTO is passed, and the org comes from the confirm.
        DynamicObject invoice = new PartRedService().redConfirmToInvoice(redConfirm.getDynamicObject("org"), redConfirm,
                new AllEQuickRedRequestDTO());
        // buyerproperty overrides the built value only when the confirm has a non-empty one.
        if (!redConfirm.getString("buyerproperty").isEmpty()) {
            invoice.set("buyerproperty", redConfirm.getString("buyerproperty"));
        }
        return invoice;
    }

    /** The original invoice's type from the platform's number, kind code ("01" special) and paper flag. */
    public static InvoiceType getInvoiceTypeByLq(String blueNo, String pzDm, String paperFlag) {
        // Only "01" counts as special; any other or null code gives the normal variant.
        boolean special = "01".equals(pzDm);
        // The paper flag is checked first and case-insensitively, so "y" gives a paper type
        // whatever the number's length.
        if ("Y".equalsIgnoreCase(paperFlag)) {
            return special ? InvoiceType.PAPER_SPECIAL_INVOICE : InvoiceType.PAPER_NORMAL_INVOICE;
        }
        // Otherwise a 20-character number means all-electronic, e.g. "01" with such a number gives
        // ALL_E_SPECIAL; a null number or any other length falls to the electronic types.
        if (blueNo != null && blueNo.length() == 20) {
            return special ? InvoiceType.ALL_E_SPECIAL : InvoiceType.ALL_E_NORMAL;
        }
        return special ? InvoiceType.ELECTRICAL_SPECIAL_INVOICE : InvoiceType.ELECTRICAL_NORMAL_INVOICE;
    }

    /** Copies the blue invoice's traveller rows onto the confirm (when it has any). */
    public static void dealGetTravlerDataMethod(DynamicObject redConfirm, DynamicObject blue) {
        copyRows(blue, redConfirm, "travelers", "traveler", "travelercardno", "travelercardtype", "travelertransporttype",
                "travelerstartplace", "travelerendplace", "travelerseatclass", "traveldate");
    }

    /** Copies the blue invoice's vessel/vehicle tax rows onto the confirm (when it has any). */
    public static void dealGetVesselShipDataMethod(DynamicObject redConfirm, DynamicObject blue) {
        copyRows(blue, redConfirm, "vehichevesselships", "policyno", "shipsno", "vehiclecode", "perioddate", "periodstartdate",
                "periodenddate", "vehiclevesselamount", "vehiclelateamount", "vehicletotalamount");
    }

    private static void copyRows(DynamicObject from, DynamicObject to, String entry, String... fields) {
        DynamicObjectCollection rows = from.getDynamicObjectCollection(entry);
        // A blue invoice without rows leaves the confirm's rows untouched.
        if (rows.isEmpty()) {
            return;
        }
        DynamicObjectCollection target = to.getDynamicObjectCollection(entry);
        // Existing target rows are cleared first, so copying replaces them rather than appending,
        // and only the listed fields carry over.
        target.clear();
        for (DynamicObject row : rows) {
            DynamicObject copy = target.addNew();
            for (String f : fields) {
                copy.set(f, row.get(f));
            }
        }
    }
}
