/*
 * Validates and normalises a pushed bill before it becomes an invoice application. The checks that
 * return ApiResult report the first failure as a ResponseVo fail, carrying an API error code and a
 * formatted localized message, and report success as ok(); validSpecialType, checkReductionTaxType
 * and the period check throw MsgException instead. validBillSeller and setSaleInfoByTaxNo fill
 * blank seller fields through fillSeller. validBillDetailEntrance rewrites each line's rate,
 * amounts, price and quantity and then the bill totals, so steps that run after it see settled
 * values.
 */
package kd.imc.sim.common.helper;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.api.ApiResult;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.vo.openapi.ResponseVo;

import org.apache.commons.lang3.StringUtils;

// Checks of a pushed bill (seller, buyer, lines, special business) and the line/total amounts they settle.
public class BillValidaterHelper {
    /**
     * Resource project under which every localized message text is loaded by its key.
     */
    private static final String PROJECT = "imc-sim-common";
    /**
     * specialType values that validSpecialType accepts; a blank specialType is not checked against
     * this list.
     */
    private static final List<String> SPECIAL_TYPES = Arrays.asList("00", "E03", "E04", "E05", "E06", "E07", "E09", "E12", "E14");
    /**
     * Used with matches(), so the whole tax number must be 15 to 20 digits or capital letters; a
     * lowercase letter fails.
     */
    private static final Pattern TAX_NO = Pattern.compile("[0-9A-Z]{15,20}");
    private static final Pattern MAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    /**
     * Largest allowed gap between a pushed line tax and the tax computed here.
     */
    private static final BigDecimal TAX_DIFF = new BigDecimal("0.06");
    private static final BigDecimal HUNDRED = new BigDecimal(100);

    /**
     * Loads the message text by key and fills its %s or %n$s placeholders with args in the order
     * they are given.
     */
    private static ApiResult fail(ApiErrCodeEnum code, String text, String key, Object... args) {
        return ResponseVo.fail(code.getCode(), String.format(ResManager.loadKDString(text, key, PROJECT), args));
    }

    private static ApiResult ok() {
        return ResponseVo.success(null);
    }

    // blank seller name, address and bank of each bill from its tax subject
    public static void setSaleInfoByTaxNo(List<BillVo> bills) {
        // Bills whose seller tax number finds no enterprise are left unchanged.
        for (BillVo bill : bills) {
            DynamicObject enterprise = EnterpriseHelper.getEnterprise(bill.getSellerTaxpayerId());
            if (enterprise != null) {
                fillSeller(bill, enterprise);
            }
        }
    }

    /**
     * Only blank fields are filled; pushed seller values always win.
     */
    private static void fillSeller(BillVo bill, DynamicObject enterprise) {
        if (StringUtils.isBlank(bill.getSellerName())) {
            bill.setSellerName(enterprise.getString("name"));
        }
        if (StringUtils.isBlank(bill.getSellerAddressAndTel())) {
            bill.setSellerAddressAndTel(EnterpriseHelper.getAddrAndPhone(enterprise));
        }
        if (StringUtils.isBlank(bill.getSellerBankAndAccount())) {
            bill.setSellerBankAndAccount(EnterpriseHelper.getBankAndAccount(enterprise));
        }
    }

    // bill no unique in the batch, a known invoice type, tax flag 0/1, buyer phone and (auto-issue) remark length
    public static ApiResult validBillCommon(BillVo bill, Set<String> billNos, ValidTypeEnum type, boolean checkContact, BillCheckProcessDto process) {
        // The checks run in this order and stop at the first failure, so a bill reports one error
        // at a time.
        if (StringUtils.isBlank(bill.getBillNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
        }
        // billNos is only read here, so the caller must add each bill's number after checking it
        // for duplicates to be caught.
        if (billNos.contains(bill.getBillNo())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]在本批次中重复", "BillValidaterHelper_0", bill.getBillNo());
        }
        // The type must equal some InvoiceType code; a null invoice type fails, since equals(null)
        // is false.
        if (Arrays.stream(InvoiceType.values()).noneMatch(t -> t.getTypeCode().equals(bill.getInvoiceType()))) {
            return fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR, "单据编号[%1$s]发票种类[%2$s]有误", "BillValidaterHelper_1", bill.getBillNo(), bill.getInvoiceType());
        }
        if (bill.getIncludeTaxFlag() != 0 && bill.getIncludeTaxFlag() != 1) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]含税标志只能为0或1", "BillValidaterHelper_2", bill.getBillNo());
        }
        // The phone limit applies only when checkContact is set, and the length is measured by
        // GBKUtils.getGBKLength.
        if (checkContact && GBKUtils.getGBKLength(bill.getBuyerRecipientPhone()) > 20) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN, "单据编号[%s]购方电话长度超过20", "BillValidaterHelper_3", bill.getBillNo());
        }
        // The remark limit applies only to bills set for automatic issue.
        if (process.isAutoInvoice() && GBKUtils.getGBKLength(bill.getRemark()) > 230) {
            return fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER, "单据编号[%s]备注长度超过230", "BillValidaterHelper_4", bill.getBillNo());
        }
        return ok();
    }

    // a digital invoice with a deduction (difference taxation) takes one line only
    public static ApiResult validAllEDeduction(BillVo bill, ValidTypeEnum type) {
        // Non-digital invoices and bills with no deduction or a zero deduction pass without a
        // check of their line count.
        if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || bill.getDeduction() == null || bill.getDeduction().signum() == 0) {
            return ok();
        }
        if (bill.getBillDetail().size() != 1) {
            return fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR, "单据编号[%s]数电差额征税只能有一行明细", "BillValidaterHelper_5", bill.getBillNo());
        }
        return ok();
    }

    public static void validSpecialType(BillVo bill) {
        if (StringUtils.isNotBlank(bill.getSpecialType()) && !SPECIAL_TYPES.contains(bill.getSpecialType())) {
            throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                    "单据编号[%1$s]特殊业务类型[%2$s]有误", "BillValidaterHelper_6", PROJECT), bill.getBillNo(), bill.getSpecialType()));
        }
    }

    // reduced taxation ("1") is allowed for the 1.5% and 1% rates only
    public static void checkReductionTaxType(BillVo bill) {
        // Only taxationStyle "1" is checked; any other value, including null, returns at once.
        if (!"1".equals(bill.getTaxationStyle())) {
            return;
        }
        for (BillDetailVo detail : bill.getBillDetail()) {
            BigDecimal rate = rate(detail.getTaxRate());
            // compareTo ignores scale, so "1.50%" becomes 0.015 and passes; an unparsable rate
            // gives null and fails.
            if (rate == null || rate.compareTo(new BigDecimal("0.015")) != 0 && rate.compareTo(new BigDecimal("0.01")) != 0) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), String.format(ResManager.loadKDString(
                        "单据编号[%s]减按征税类型与税率不符", "BillValidaterHelper_7", PROJECT), bill.getBillNo()));
            }
        }
    }

    public static ApiResult validBillBuyer(BillVo bill, ValidTypeEnum type) {
        if (StringUtils.isBlank(bill.getBuyerName())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]购方名称不能为空", "BillValidaterHelper_8", bill.getBillNo());
        }
        String taxNo = bill.getBuyerTaxpayerId();
        // A blank buyer tax number is allowed only on invoices that are not special invoices.
        if (StringUtils.isBlank(taxNo) && InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]专用发票购方税号不能为空", "BillValidaterHelper_9", bill.getBillNo());
        }
        if (StringUtils.isNotBlank(taxNo) && !TAX_NO.matcher(taxNo).matches()) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%1$s]购方税号[%2$s]格式有误", "BillValidaterHelper_10", bill.getBillNo(), taxNo);
        }
        if (StringUtils.isNotBlank(bill.getBuyerRecipientMail()) && !MAIL.matcher(bill.getBuyerRecipientMail()).matches()) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%s]购方邮箱格式有误", "BillValidaterHelper_11", bill.getBillNo());
        }
        return ok();
    }

    // the seller must be the tax subject found; its name, address and bank fill the blanks
    public static ApiResult validBillSeller(BillVo bill, DynamicObject enterprise, DynamicObject sellerInvoiceSetting, ValidTypeEnum type) {
        // A null enterprise fails first; otherwise its number must equal the seller tax number
        // exactly, so a null seller tax number also fails.
        if (enterprise == null || !enterprise.getString("number").equals(bill.getSellerTaxpayerId())) {
            return fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR, "单据编号[%1$s]销方税号[%2$s]未在平台维护", "BillValidaterHelper_12", bill.getBillNo(), bill.getSellerTaxpayerId());
        }
        // A pushed seller name must match the enterprise name exactly; a blank name passes and
        // fillSeller fills it next.
        if (StringUtils.isNotBlank(bill.getSellerName()) && !bill.getSellerName().equals(enterprise.getString("name"))) {
            return fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR, "单据编号[%1$s]销方名称与税号[%2$s]不匹配", "BillValidaterHelper_13", bill.getBillNo(), bill.getSellerTaxpayerId());
        }
        fillSeller(bill, enterprise);
        // The drawer comes from the invoice setting only when none was pushed and a setting
        // exists.
        if (sellerInvoiceSetting != null && StringUtils.isBlank(bill.getDrawer())) {
            bill.setDrawer(sellerInvoiceSetting.getString("drawer"));
        }
        return ok();
    }

    // rate as a fraction ("13%", "13" and "0.13" all give 0.13); null when not a number
    private static BigDecimal rate(String text) {
        if (StringUtils.isBlank(text)) {
            return null;
        }
        try {
            // A trailing % is stripped before parsing; text that is not a number throws and gives
            // null.
            BigDecimal rate = new BigDecimal(StringUtils.removeEnd(text.trim(), "%"));
            // "13%" becomes 13 and is divided by 100, giving 0.13; "13" is greater than 1 and is
            // also divided, giving 0.13; "0.130" is kept and stripped to 0.13. "1" is left as 1
            // and is then rejected by the rate range check on detail lines.
            return (rate.compareTo(BigDecimal.ONE) > 0 || text.trim().endsWith("%") ? rate.divide(HUNDRED) : rate).stripTrailingZeros();
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // settles every line (tax-exclusive amount, tax, tax-inclusive amount, price/quantity) and the bill totals
    public static ApiResult validBillDetailEntrance(BillVo bill, ValidTypeEnum type) {
        List<BillDetailVo> details = bill.getBillDetail();
        // A null or empty detail list fails before any totals are touched.
        if (details == null || details.isEmpty()) {
            return fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA, "单据编号[%s]明细不能为空", "BillValidaterHelper_14", bill.getBillNo());
        }
        boolean includeTax = bill.getIncludeTaxFlag() == 1;
        boolean isEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || AllEleAuthHelper.isElePaper(bill.getIsElePaper());
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTax = BigDecimal.ZERO;
        BigDecimal totalInclude = BigDecimal.ZERO;
        for (int i = 0; i < details.size(); i++) {
            BillDetailVo d = details.get(i);
            int row = i + 1;
            if (StringUtils.isBlank(d.getGoodsName())) {
                return fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR, "单据编号[%1$s]第%2$s行商品名称不能为空", "BillValidaterHelper_15", bill.getBillNo(), row);
            }
            // An unset line property (0) is written back as 2 before it is checked.
            if (d.getLineProperty() == 0) {
                d.setLineProperty(2);
            }
            // Only 1 and 2 are allowed, and a 1 must come right after a 2: [2,1] passes, but [1]
            // and [2,1,1] fail.
            if (d.getLineProperty() != 1 && d.getLineProperty() != 2
                    || d.getLineProperty() == 1 && (i == 0 || details.get(i - 1).getLineProperty() != 2)) {
                return fail(ApiErrCodeEnum.LINE_PROPERTY_ERROR, "单据编号[%1$s]第%2$s行行性质有误", "BillValidaterHelper_16", bill.getBillNo(), row);
            }
            BigDecimal rate = rate(d.getTaxRate());
            // The rate must lie in [0,1), so 0 is allowed and 1 (100%) is not.
            if (rate == null || rate.signum() < 0 || rate.compareTo(BigDecimal.ONE) >= 0) {
                return fail(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR, "单据编号[%1$s]第%2$s行税率[%3$s]有误", "BillValidaterHelper_17", bill.getBillNo(), row, d.getTaxRate());
            }
            // The normalised rate is written back, so "13%" is stored as "0.13".
            d.setTaxRate(rate.toPlainString());
            // A non-numeric quantity or price throws NumberFormatException here instead of
            // returning a fail result.
            BigDecimal quantity = StringUtils.isBlank(d.getQuantity()) ? null : new BigDecimal(d.getQuantity());
            BigDecimal price = StringUtils.isBlank(d.getPrice()) ? null : new BigDecimal(d.getPrice());
            BigDecimal amount = d.getAmount();
            if (amount == null && quantity != null && price != null) {
                // A missing amount is derived and rounded half up: 3 × 33.335 = 100.005 gives
                // 100.01.
                amount = quantity.multiply(price).setScale(2, RoundingMode.HALF_UP);
            }
            if (amount == null || amount.signum() == 0) {
                return fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR, "单据编号[%1$s]第%2$s行金额不能为空或0", "BillValidaterHelper_18", bill.getBillNo(), row);
            }
            // Quantity times price may differ from the amount by at most 0.01: 3 × 33.33 = 99.99
            // against 100 passes, and 99.98 fails.
            if (quantity != null && price != null && quantity.multiply(price).subtract(amount).abs().compareTo(BigDecimal.ONE.movePointLeft(2)) > 0) {
                return fail(ApiErrCodeEnum.AMOUNT_OVER_LIMIT, "单据编号[%1$s]第%2$s行数量乘单价与金额不符", "BillValidaterHelper_19", bill.getBillNo(), row);
            }
            // a row that comes split already (amount net, amount + tax = includeTaxAmount: a scan's default goods) is net
            boolean gross = includeTax && !(d.getTaxAmount() != null && d.getIncludeTaxAmount() != null
                    && amount.add(d.getTaxAmount()).compareTo(d.getIncludeTaxAmount()) == 0);
            BigDecimal deduction = d.getDeduction() == null ? BigDecimal.ZERO : d.getDeduction();
            // Tax is computed on the amount less any line deduction, while the amounts themselves
            // keep the full value.
            BigDecimal base = amount.subtract(deduction);
            // A gross line takes out the tax contained in the amount: 113 at 0.13 gives 113 × 0.13
            // / 1.13 = 13.00. A net line adds tax on top: 100 × 0.13 = 13.00.
            BigDecimal calcTax = gross ? base.multiply(rate).divide(BigDecimal.ONE.add(rate), 2, RoundingMode.HALF_UP)
                    : base.multiply(rate).setScale(2, RoundingMode.HALF_UP);
            // A pushed tax is kept if it lies within 0.06 of the computed tax; otherwise the
            // computed tax is used.
            BigDecimal tax = d.getTaxAmount() == null ? calcTax : d.getTaxAmount();
            if (tax.subtract(calcTax).abs().compareTo(TAX_DIFF) > 0) {
                return fail(ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT, "单据编号[%1$s]第%2$s行税额误差超过0.06", "BillValidaterHelper_20", bill.getBillNo(), row);
            }
            // A gross 113 with tax 13 gives an exclusive amount of 100 and an inclusive amount of
            // 113; a net 100 gives 100 and 113.
            BigDecimal exclude = gross ? amount.subtract(tax) : amount;
            BigDecimal include = gross ? amount : amount.add(tax);
            // Only a single missing value of quantity and price is derived, from the line value on
            // the same tax basis as the price, through PriceHelper.calcPriceOrNum. A zero known
            // value is not divided by.
            if (quantity != null && price == null && quantity.signum() != 0) {
                d.setPrice(PriceHelper.calcPriceOrNum(gross ? include : exclude, quantity, isEle).toPlainString());
            } else if (quantity == null && price != null && price.signum() != 0) {
                d.setQuantity(PriceHelper.calcPriceOrNum(gross ? include : exclude, price, isEle).toPlainString());
            }
            // On a gross line the pushed price includes tax, so it is kept as includeTaxPrice and
            // the price is recomputed from the exclusive amount and the quantity.
            if (gross && StringUtils.isNotBlank(d.getPrice())) {
                d.setIncludeTaxPrice(d.getPrice());
                d.setPrice(PriceHelper.calcPriceOrNum(exclude, new BigDecimal(d.getQuantity()), isEle).toPlainString());
            }
            // After this step, amount always holds the tax-exclusive value, whatever basis was
            // pushed.
            d.setAmount(exclude);
            d.setTaxAmount(tax);
            d.setIncludeTaxAmount(include);
            totalAmount = totalAmount.add(exclude);
            totalTax = totalTax.add(tax);
            totalInclude = totalInclude.add(include);
        }
        // The totals are sums of the settled lines and replace any totals that were pushed with
        // the bill.
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTax);
        bill.setIncludeTaxAmount(totalInclude);
        return ok();
    }

    // digital (and e-tax paper) invoices of a special business carry its data
    public static ApiResult validAllESpecial(BillVo bill) {
        // Only digital invoices and e-tax paper invoices must carry the data of their special
        // business.
        if (!InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) && !AllEleAuthHelper.isElePaper(bill.getIsElePaper())) {
            return ok();
        }
        // specialType must not be null here, because a switch on a null String throws
        // NullPointerException.
        switch (bill.getSpecialType()) {
            case "E06":
                return bill.getEstateLeaseInfo() == null ? fail(ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL, "单据编号[%s]不动产租赁信息不能为空", "BillValidaterHelper_21", bill.getBillNo()) : ok();
            case "E03":
                return bill.getBuildInfo() == null ? fail(ApiErrCodeEnum.ALLE_BUILD_NULL, "单据编号[%s]建筑服务信息不能为空", "BillValidaterHelper_22", bill.getBillNo()) : ok();
            case "E05":
                return bill.getEstateSales() == null || bill.getEstateSales().isEmpty()
                        ? fail(ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL, "单据编号[%s]不动产销售信息不能为空", "BillValidaterHelper_23", bill.getBillNo()) : ok();
            default:
                return ok();
        }
    }

    // every periodStartDate/periodEndDate pair in the raw request: the start may not be after the end
    public static void dealCheckVessalShipPeriodMethod(String interfaceCode, String rawData) {
        // Parses the whole raw request and walks it; interfaceCode does not change which nodes are
        // checked.
        checkPeriods(JSON.parse(rawData));
    }

    private static void checkPeriods(Object node) {
        // Arrays and objects are searched at any depth, so a date pair nested anywhere in the
        // request is checked.
        if (node instanceof JSONArray) {
            ((JSONArray) node).forEach(BillValidaterHelper::checkPeriods);
        } else if (node instanceof JSONObject) {
            JSONObject obj = (JSONObject) node;
            String start = obj.getString("periodStartDate");
            String end = obj.getString("periodEndDate");
            // Both dates must be present; equal dates pass because only a start strictly after the
            // end fails.
            if (StringUtils.isNoneBlank(start, end) && DateUtils.handleDate(start).after(DateUtils.handleDate(end))) {
                throw new MsgException(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString(
                        "车船税所属期起[%1$s]不能晚于所属期止[%2$s]", "BillValidaterHelper_24", PROJECT), start, end));
            }
            // Nested values are checked after this object, and the first bad pair throws and ends
            // the walk.
            obj.values().forEach(BillValidaterHelper::checkPeriods);
        }
    }

    // blank vehicle/vessel tax periods default to the current year
    public static void dealSetPeriodDateMethod(DynamicObject bill) {
        Calendar cal = Calendar.getInstance();
        // Sets January 1 of the current year at 00:00:00; milliseconds are cleared separately
        // because this set call leaves them unchanged.
        cal.set(cal.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);
        cal.set(Calendar.MILLISECOND, 0);
        Date yearStart = cal.getTime();
        // Moving only the month and day keeps the time, so the year end is December 31 at
        // 00:00:00.000.
        cal.set(Calendar.MONTH, Calendar.DECEMBER);
        cal.set(Calendar.DAY_OF_MONTH, 31);
        Date yearEnd = cal.getTime();
        // Only null dates on each row are filled; dates that are already set stay as they are.
        for (DynamicObject row : bill.getDynamicObjectCollection("vehichevesselships")) {
            if (row.getDate("periodstartdate") == null) {
                row.set("periodstartdate", yearStart);
            }
            if (row.getDate("periodenddate") == null) {
                row.set("periodenddate", yearEnd);
            }
        }
    }
}
