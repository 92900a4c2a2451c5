/*
 * Turns a request to partly reverse an issued blue invoice into a red confirmation bill and, when
 * that bill's confirm status allows it, into a red invoice queued for issuing. doPartRed drives
 * the flow: it rejects a disallowed reason and bad vessel-tax units, then either builds a new bill
 * from the request and the blue invoice or reuses the bill already stored under the request serial
 * number. buildRedConfirmItem matches each requested red row to one blue invoice row. While doing
 * so it tracks, in a map shared with getMatchBlueItem, how much of each blue row is still
 * reversible in this call, and finally merges rows that hit the same blue row.
 * commitRedConfirmAndIssueInvoice saves and submits the bill and, depending on its confirm status,
 * builds, saves and enqueues the red invoice. Failures come back either as a failed ApiResult or
 * as a thrown MsgException.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle.service;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.ZzstsglEnum;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.PartRedBlueItem;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

/**
 * Keeps no per-call state, only the logger; every method works on the request, bills and invoices
 * passed to it.
 */
public class PartRedService {

    private final Log log = LogFactory.getLog(PartRedService.class);

    /**
     * Used both when a new bill is built and when an existing bill is reused, so a half the
     * request leaves blank must not wipe what the bill already holds.
     */
    public static void setAddrBankInfo(DynamicObject redConfirm, AllEQuickRedRequestDTO quickRequest) {
        // Objects.toString with "" turns a null getter result into an empty string, so a null half
        // adds nothing to the joined text; for example address "A" with a null phone gives "A".
        String buyerAddr = Objects.toString(quickRequest.getBuyerAddress(), "");
        String buyerTel = Objects.toString(quickRequest.getBuyerTel(), "");
        String buyerBank = Objects.toString(quickRequest.getBuyerBank(), "");
        String buyerAccount = Objects.toString(quickRequest.getBuyerBankAccount(), "");

        String sellerAddress = Objects.toString(quickRequest.getSellerAddress(), "");
        String sellerTel = Objects.toString(quickRequest.getSellerTel(), "");
        String sellerBank = Objects.toString(quickRequest.getSellerBank(), "");
        String sellerAccount = Objects.toString(quickRequest.getSellerBankAccount(), "");
        // Address and phone are joined without a separator into one field, and bank and account
        // likewise; a missing part joins as blank. Each field is overwritten only when the joined
        // text is not blank.
        if (StringUtils.isNotBlank(buyerAddr + buyerTel)) {
            redConfirm.set("buyeraddr", (buyerAddr + buyerTel));
        }
        if (StringUtils.isNotBlank(buyerBank + buyerAccount)) {
            redConfirm.set("buyerbank", buyerBank + buyerAccount);
        }

        if (StringUtils.isNotBlank(sellerAddress + sellerTel)) {
            redConfirm.set("saleraddr", (sellerAddress + sellerTel));
        }
        if (StringUtils.isNotBlank(sellerBank + sellerAccount)) {
            redConfirm.set("salerbank", sellerBank + sellerAccount);
        }

    }

    /**
     * Entry point for one partial reversal. Rule checks made here return a failed ApiResult, while
     * checks deeper in item matching, header building and submission throw MsgException to the
     * caller instead. The blue invoice passed in must carry its items with their remaining
     * reversible amounts, because the matching code reads them directly from this object.
     */
    public ApiResult doPartRed(DynamicObject blueInvoiceDO, String systemCode, AllEQuickRedRequestDTO quickRequest,
        SaleInfo saleInfo) {
        // A reversal for the invoice-error reason may not be partial, so it is refused before any
        // lookup or bill building happens.
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getCode().equals(quickRequest.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("红冲原因为开票有误时，不能部分红冲",
                    "PartRedService_0", "imc-sim-webapi",
                    new Object[0]));
        }
        // Non-blank text from the vessel-tax unit check means a row failed; null means the check
        // passed or did not apply to this invoice.
        String errorMsg = dealCheckVesselShipItemMethod(quickRequest, blueInvoiceDO);
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        // The request serial number doubles as the bill number, which is how a repeated call finds
        // the bill an earlier call already created.
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "",
            new QFilter("billno", "=", quickRequest.getSerialNo()).toArray());
        // 红冲申请单唯一
        if (redConfirms != null && redConfirms.length > 1) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(),
                String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), quickRequest.getSerialNo()));
        }
        DynamicObject redConfirm;
        // 之前未生成红字确认单，需要构建
        if (redConfirms == null || redConfirms.length == 0) {
            // These blue-invoice values are placed on the request before it is converted into the
            // bill, so the new bill starts with them; buildRedConfirmMain later requires the issue
            // time to be present and in yyyy-MM-dd HH:mm:ss form.
            quickRequest.setOriginalIssueTime(blueInvoiceDO.getString("issuetime"));
            quickRequest.setOriginalInvoiceAmount(blueInvoiceDO.getBigDecimal("invoiceamount"));
            quickRequest.setOriginalTotalTaxAmount(blueInvoiceDO.getBigDecimal("totaltax"));

            redConfirm =
                DynamicObjectUtil.bean2DynamicObject(quickRequest, BusinessDataServiceHelper.newDynamicObject(
                    "sim_red_confirm_bill"));
            redConfirm.set("billno", quickRequest.getSerialNo());

            // Each converted item that carries a preferential-tax code is flagged with taxpremark
            // "1" and its code is replaced by the code's description; items without a code are
            // left untouched.
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            for (int i = 0; i < items.size(); i++) {
                DynamicObject item = items.get(i);
                String privilegeType = item.getString("zzstsgl");
                if (StringUtils.isEmpty(privilegeType)) {
                    continue;
                }
                item.set("taxpremark", "1");
                String descriptionByCode = ZzstsglEnum.getDescriptionByCode(privilegeType);
                // A description containing "有误" stops the whole request, naming the row 1-based,
                // so the third item reports row 3.
                if (descriptionByCode.contains("有误")) {
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager
                        .loadKDString("第%1$s行%2$s", "PartRedService_6", "imc-sim-webapi",
                                new Object[0]), (i + 1), descriptionByCode));
                }
                item.set("zzstsgl", descriptionByCode);
            }

            setAddrBankInfo(redConfirm, quickRequest);

            // The organisation found from the seller info becomes the bill's org, use org and
            // create org, and later the red invoice's org.
            DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
            // 构建红字确认单
            buildRedConfirmMain(systemCode, quickRequest, saleInfo, redConfirm, org, blueInvoiceDO);

            // 构建红字确认单差旅明细项
            buildRedConfirmTravelerItem(redConfirm, blueInvoiceDO);
            // 构建红字确认单车船税明细项
            buildRedConfirmVesselShipItem(redConfirm, blueInvoiceDO);

            // 不传开票人时，默认使用蓝票的开票人；不传购方信息时，默认使用蓝票的购方信息
            if (StringUtils.isBlank(redConfirm.getString("drawer"))) {
                redConfirm.set("drawer", blueInvoiceDO.getString("drawer"));
            }
            if (StringUtils.isBlank(redConfirm.getString("buyername"))) {
                redConfirm.set("buyername", blueInvoiceDO.getString("buyername"));
            }
            if (StringUtils.isBlank(redConfirm.getString("buyertaxno"))) {
                redConfirm.set("buyertaxno", blueInvoiceDO.getString("buyertaxno"));
            }
            // 默认红票的购方与蓝票购方属性一致
            redConfirm.set("buyerproperty", blueInvoiceDO.getString("buyerproperty"));

            // 构建红字确认单明细项
            buildRedConfirmItem(blueInvoiceDO, quickRequest.getInvoiceDetail(), quickRequest.getRedReason(),
                redConfirm);
        } else { // 已存在红字确认单，复用当前的红字确认单

            // Exactly one bill can reach here, because more than one returned early above.
            redConfirm = redConfirms[0];
            // Reloaded by primary key with loadSingle so the updates below are applied to the full
            // stored bill rather than to the result of the filtered load.
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            // 如果有则更新单据
            if (StringUtils.isNotBlank(quickRequest.getAccount())) {
                // A reused bill keeps its items and amounts as stored; only account, remark and
                // the address and bank text can change from this request.
                redConfirm.set("account", quickRequest.getAccount());
            }
            String totalRemark = quickRequest.getRemark();
            // 备注
            if (StringUtils.isNotBlank(totalRemark)) {
                redConfirm.set("remark", totalRemark);
            }
            setAddrBankInfo(redConfirm, quickRequest);
            /** 追加判断*/
            String redConfirmBillNo = redConfirm.getString("billno");
            if (StringUtils.isEmpty(redConfirmBillNo)) {
                redConfirm.set("billno", quickRequest.getSerialNo());
            } else {
                // A differing bill number stops the call only when the bill's source is not "4",
                // the source value buildRedConfirmMain gives bills created through this interface.
                if (!redConfirmBillNo.equals(quickRequest.getSerialNo())) {
                    // 来源为4时不做判断
                    if (!"4".equals(redConfirm.getString("source"))) {
                        return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(),
                            String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
                    }
                }
            }
        }

        // Both paths end here with the bill's own org, which for a new bill is the org set in
        // buildRedConfirmMain.
        return commitRedConfirmAndIssueInvoice(blueInvoiceDO, quickRequest, redConfirm, redConfirm.getDynamicObject(
            "org"));
    }

    /**
     * 车船税发票校验明细单位
     *
     * @param quickRequest
     * @param blueInvoiceDO
     * @return String 错误信息文本
     */
    private String dealCheckVesselShipItemMethod(AllEQuickRedRequestDTO quickRequest,
            DynamicObject blueInvoiceDO) {
        // A special type in the request takes precedence; only when it is blank does the blue
        // invoice's special type decide. The two sources use different code sets, so the blue
        // value is compared with getCode and the request value with getLqCode.
        String specialType = quickRequest.getSpecialType();
        if (log.isInfoEnabled()) {
            log.info("dealCheckVesselShipItemMethod, specialType:{}", specialType);
        }
        boolean isMatch = false;
        /** 1-取蓝字的特殊标识判断是否走校验逻辑 */
        if (StringUtils.isBlank(specialType)) {
            specialType = blueInvoiceDO.getString("specialtype");
            if (InvoiceSpecialType.InvoiceSpecialTypeEnum.VESSEL_VEHICHE.getCode().equals(specialType)) {
                isMatch = true;
            }
        } else {// 请求传了特殊标识 以请求的为准
            if (InvoiceSpecialType.InvoiceSpecialTypeEnum.VESSEL_VEHICHE.getLqCode().equals(specialType)) {
                isMatch = true;
            }
        }
        if (log.isInfoEnabled()) {
            log.info("dealCheckVesselShipItemMethod, isMatch:{}, specialType:{}", isMatch, specialType);
        }
        /** 2-执行单位校验逻辑 */
        if (isMatch) {
            /**
             * 当特殊票种为车船税时，增加明细的单位字段校验，
             * 1、如果行性质为 0 或 2，则单位栏必须为”辆”，否则报错，校验文本：单据编号xxx，单位栏必须为:辆
             * 2、其余行性质不需要校验
             */
            boolean hasInvalidUnit = false;
            List<AllEQuickRedRequestItemsDTO> invoiceDetailList = quickRequest.getInvoiceDetail();
            // The loop stops at the first failing row, so the message names only the request
            // serial number and not which row failed. An empty detail list passes the check.
            for (AllEQuickRedRequestItemsDTO redRequestItemsDTO : invoiceDetailList) {
                String unit = redRequestItemsDTO.getUnits();
                int lineProperty = redRequestItemsDTO.getLineProperty();
                log.info("dealCheckVesselShipItemMethod, unit:{}, lineProperty:{}", unit, lineProperty);
                if (0 == lineProperty || 2 == lineProperty) {
                    if (!"辆".equals(unit)) {
                        hasInvalidUnit = true;
                        break;
                    }
                }
            }
            if (hasInvalidUnit) {
                return String.format(ResManager.loadKDString("单据编号：%s,单位栏必须为:辆",
                    "PartRedService_5", "imc-sim-webapi", new Object[] {}), quickRequest.getSerialNo());
            }
            return null;

        }

        return null;
    }

    /**
     * 构建红字确认单差旅明细
     *
     * @param redConfirm
     * @param blueInvoiceDo
     */
    private void buildRedConfirmTravelerItem(DynamicObject redConfirm, DynamicObject blueInvoiceDo) {
        // The full blue invoice is loaded again by id, and the traveler rows are read from that
        // stored copy, not from the object passed in.
        Object pkId = blueInvoiceDo.getLong("id");
        DynamicObject fullBlueInvoice = BusinessDataServiceHelper.loadSingle(pkId,
            "sim_vatinvoice");
        // 差旅发票明细
        DynamicObjectCollection travelerCollection = fullBlueInvoice.getDynamicObjectCollection(
            "travelers");
        // When the blue invoice has no traveler rows, the bill's traveler rows are left as they
        // are; otherwise they are cleared first so that building again does not duplicate them.
        if (travelerCollection != null && !travelerCollection.isEmpty()) {
            DynamicObjectCollection redConfirmTravelerCollection =
                redConfirm.getDynamicObjectCollection("travelers");
            redConfirmTravelerCollection.clear();
            for (DynamicObject travelerObject : travelerCollection) {
                DynamicObject travelerItem = redConfirmTravelerCollection.addNew();
                travelerItem.set("traveler", travelerObject.getString("traveler"));
                travelerItem.set("travelercardtype", travelerObject.getString("travelercardtype"));
                travelerItem.set("travelercardno", travelerObject.getString("travelercardno"));
                travelerItem.set("traveldate", travelerObject.getDate("traveldate"));
                travelerItem.set("travelerstartplace", travelerObject.getString("travelerstartplace"));
                travelerItem.set("travelerendplace", travelerObject.getString("travelerendplace"));
                travelerItem.set("travelertransporttype", travelerObject.getString("travelertransporttype"));
                travelerItem.set("travelerseatclass", travelerObject.getString("travelerseatclass"));
            }
        }
    }

    /**
     * 构建车船税行项目
     *
     * @param redConfirm
     * @param blueInvoiceDo
     */
    private void buildRedConfirmVesselShipItem(DynamicObject redConfirm, DynamicObject blueInvoiceDo) {
        // Follows the same load, clear and copy pattern as buildRedConfirmTravelerItem, for the
        // vehicle and vessel tax rows, with its own separate load of the blue invoice.
        Object pkId = blueInvoiceDo.getLong("id");
        DynamicObject fullBlueInvoice = BusinessDataServiceHelper.loadSingle(pkId,
                "sim_vatinvoice");
        // 车船税明细
        DynamicObjectCollection vesselShipCollection = fullBlueInvoice.getDynamicObjectCollection(
                "vehichevesselships");
        if (vesselShipCollection != null && !vesselShipCollection.isEmpty()) {
            DynamicObjectCollection redConfirmVesselShipCollection =
                    redConfirm.getDynamicObjectCollection("vehichevesselships");
            redConfirmVesselShipCollection.clear();
            for (DynamicObject vesselShipObject : vesselShipCollection) {
                DynamicObject vesselShipItem = redConfirmVesselShipCollection.addNew();
                vesselShipItem.set("policyno", vesselShipObject.getString("policyno"));
                vesselShipItem.set("shipsno", vesselShipObject.getString("shipsno"));
                vesselShipItem.set("vehiclecode", vesselShipObject.getString("vehiclecode"));
                vesselShipItem.set("perioddate", vesselShipObject.getString("perioddate"));
                vesselShipItem.set("periodstartdate", vesselShipObject.getDate("periodstartdate"));
                vesselShipItem.set("periodenddate", vesselShipObject.getDate("periodenddate"));
                vesselShipItem.set("vehiclevesselamount", vesselShipObject.getBigDecimal("vehiclevesselamount"));
                vesselShipItem.set("vehiclelateamount", vesselShipObject.getBigDecimal("vehiclelateamount"));
                vesselShipItem.set("vehicletotalamount", vesselShipObject.getBigDecimal("vehicletotalamount"));
            }
        }
    }

    /**
     * 组装红字项
     *
     * @param blueInvoiceDO
     * @param requestItemsDTOS
     * @param redConfirm
     */
    public void buildRedConfirmItem(DynamicObject blueInvoiceDO, List<AllEQuickRedRequestItemsDTO> requestItemsDTOS,
        String redReason, DynamicObject redConfirm) {
        // 总不含税
        BigDecimal totalAmount = BigDecimal.ZERO;
        // 总税额
        BigDecimal totalTax = BigDecimal.ZERO;

        // Rebuilds the bill items from the request rows in order: each row is matched to one blue
        // row, priced and added, and the bill totals are the sums of the request amounts and
        // taxes.
        DynamicObjectCollection blueInvoiceItems = blueInvoiceDO.getDynamicObjectCollection("items");
        DynamicObjectCollection redConfirmBillItems = redConfirm.getDynamicObjectCollection("items");

        // Clearing first means any items the bean conversion copied from the request are replaced
        // by the rows built below.
        redConfirmBillItems.clear();

        // Blue rows may be numbered from 0 or from 1; this flag lets the originalSeq comparison
        // below treat both numberings as zero-based.
        boolean blueItemStartZero = blueInvoiceItems.stream().anyMatch(item -> 0 == item.getInt("seq"));
        // Maps a blue row id to what is still reversible in this call. It is seeded with the
        // stored remaining amount the first time the row is seen, and each matched red amount is
        // then added, so a negative red amount lowers it; for example 100 then -40 leaves 60.
        HashMap<Object, BigDecimal> remainAmountMap = new HashMap<>();
        // 遍历部分红冲的项
        for (int j = 0; j < requestItemsDTOS.size(); j++) {
            AllEQuickRedRequestItemsDTO redItemDto = requestItemsDTOS.get(j);
            String redTaxRate = redItemDto.getTaxRate();
            String redGoodsName = redItemDto.getGoodsName();
            String redRevenueCode = redItemDto.getRevenueCode();
            BigDecimal redAmount = redItemDto.getAmount();
            BigDecimal redTax = redItemDto.getTaxAmount();
            BigDecimal redPrice = BigDecimal.ZERO;
            BigDecimal redNum = BigDecimal.ZERO;

            boolean isSalesDiscount = false;

            if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redReason)) {
                isSalesDiscount = true;
            }

            // Price and quantity arrive as strings; an empty value leaves zero, while a non-empty
            // value that is not a number throws NumberFormatException.
            if (!StringUtils.isEmpty(redItemDto.getPrice())) {
                redPrice = new BigDecimal(redItemDto.getPrice());
            }
            if (!StringUtils.isEmpty(redItemDto.getQuantity())) {
                redNum = new BigDecimal(redItemDto.getQuantity());
            }

            ApiRedService.checkRedItem(j, redItemDto);
            // A zero tax is derived as amount times rate rounded half-up to 2 places, for example
            // -100.00 at rate 0.13 gives -13.00; a tax that is given is only rounded.
            if (MathUtils.isZero(redTax)) {
                redTax = redAmount.multiply(new BigDecimal(redTaxRate)).setScale(2, BigDecimal.ROUND_HALF_UP);
            } else {
                redTax = redTax.setScale(2, BigDecimal.ROUND_HALF_UP);
            }
            // The first list holds strong matches. The second is used only for sales discounts and
            // holds rows that match on name, rate and code but not on unit price.
            ArrayList<PartRedBlueItem> partRedBlueItemList = new ArrayList<>();
            ArrayList<PartRedBlueItem> partRedBlueItemListSalesDiscount = new ArrayList<>();
            // 匹配到的蓝票项, 同一商品项，可能会对应到多个蓝票项
            for (int i = 0; i < blueInvoiceItems.size(); i++) {
                DynamicObject blueInvoiceItem = blueInvoiceItems.get(i);
                // 未走部分红冲逻辑的处理
                BigDecimal itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount");
                // 蓝字发票项没有剩余可红冲的 直接跳过
                if (MathUtils.isZero(itemRemainRedAmount)) {
                    continue;
                }
                // 红票金额比蓝票剩余可冲红金额大
                if (redAmount.abs().compareTo(blueInvoiceItem.getBigDecimal("itemremainredamount")) > 0) {
                    continue;
                }
                // A row already brought to zero by earlier request rows in this call is skipped,
                // even though its stored remaining amount is still positive.
                if (remainAmountMap.containsKey(blueInvoiceItem.get("id"))) {
                    BigDecimal remainAmount = remainAmountMap.get(blueInvoiceItem.get("id"));
                    if (MathUtils.isZero(remainAmount)) {
                        continue;
                    }
                } else {
                    remainAmountMap.put(blueInvoiceItem.get("id"), itemRemainRedAmount);
                }
                // 蓝字发票项数量
                BigDecimal blueItemNum = blueInvoiceItem.getBigDecimal("num");
                // 蓝字发票项商品名称
                String blueItemGoodsName = blueInvoiceItem.getString("goodsname");
                // 蓝字发票明细的商品名称， 去掉前面的分类编码
                String blueItemGoodsNameRight = blueItemGoodsName.substring(blueItemGoodsName.indexOf('*', 2) + 1);
                // 蓝字发票明细的税率
                String blueItemTaxRate = blueInvoiceItem.getString("taxrate");
                // 商品编码
                String blueItemGoodsCode = blueInvoiceItem.getString("goodscode");
                // 蓝字发票明细项的不含税单价
                BigDecimal blueItemUnitPrice = blueInvoiceItem.getBigDecimal("unitprice");

                // 行性质为2且单价非0时，合并下一行金额重新计算单价
                if ("2".equals(blueInvoiceItem.getString("rowtype")) && !MathUtils.isZero(blueItemUnitPrice)) {
                    // The row after a rowtype "2" row is read as its discount row. Their summed
                    // amounts go with the blue quantity to PriceHelper.calcPriceOrNum, and the
                    // resulting net unit price replaces the stored one for matching and pricing.
                    DynamicObject zkItem = blueInvoiceItems.get(i + 1);
                    BigDecimal amount = blueInvoiceItem.getBigDecimal("amount").add(zkItem.getBigDecimal("amount"));
                    blueItemUnitPrice = PriceHelper.calcPriceOrNum(amount, blueItemNum, Boolean.TRUE);
                }
                // 直接找到对应的数据
                if (StringUtils.isNotEmpty(redItemDto.getOriginalSeq())) {
                    // With originalSeq given, only the blue row at that zero-based position is
                    // considered, so blue rows numbered 1, 2, 3 and originalSeq "0" select row 1;
                    // name, code and price are not compared on this path.
                    int seq = blueInvoiceItem.getInt("seq");
                    if (!blueItemStartZero) {
                        seq -= 1;
                    }
                    if (String.valueOf(seq).equals(redItemDto.getOriginalSeq())) {
                        // 折扣行不支持
                        if ("1".equals(blueInvoiceItem.getString("rowtype"))) {
                            // Discount rows (rowtype "1") cannot be chosen by sequence, and the
                            // request throws rather than trying other rows.
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20040.getCode(),
                                    String.format(ResManager.loadKDString("第%1$s行明细，%2$s",
                                            "PartRedService_1", "imc-sim-webapi",
                                            new Object[] {}), (j + 1),
                                            EInvoiceErrCodeEnum.AllE_RED_20040.getMsg()));
                        }
                        // Tax rates are compared as text, so "0.13" and "0.130" count as
                        // different.
                        if (!blueItemTaxRate.equals(redTaxRate)) {
                            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20038.getCode(),
                                    String.format(ResManager.loadKDString("第%1$s行明细，%2$s",
                                            "PartRedService_1", "imc-sim-webapi",
                                            new Object[] {}), (j + 1),
                                            EInvoiceErrCodeEnum.AllE_RED_20038.getMsg()));
                        }
                        addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                        // The loop ends at the sequence match, so this path yields at most one
                        // candidate.
                        break;
                    }
                } else {
                    // Without a sequence, a sales discount that carries a unit price prefers rows
                    // that also match that price and keeps the others as a fallback; without a
                    // price, name, rate and code alone decide.
                    if (isSalesDiscount) {
                        // 如果单价非0,查找项名称，税率，code，单价相同的项
                        if (!MathUtils.isZero(redPrice)) {
                            // 匹配商品名称、税率、code、单价
                            if (blueItemGoodsNameRight.equals(redGoodsName)
                                    && blueItemTaxRate.equals(redTaxRate)
                                    && blueItemGoodsCode.equals(redRevenueCode)
                                    && blueItemUnitPrice.compareTo(redPrice) == 0) {
                                addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                            } else if (blueItemGoodsNameRight.equals(redGoodsName)   // 匹配商品名称、税率、code
                                          && blueItemTaxRate.equals(redTaxRate)
                                          && blueItemGoodsCode.equals(redRevenueCode)) {
                                addMatchBlueItem(redAmount, partRedBlueItemListSalesDiscount, blueInvoiceItem,
                                        blueItemUnitPrice);
                            }
                            // 否则查找名称，税率，code相同的项
                        } else {
                            if (blueItemGoodsNameRight.equals(redGoodsName)
                                    && blueItemTaxRate.equals(redTaxRate)
                                    && blueItemGoodsCode.equals(redRevenueCode)) {
                                addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, BigDecimal.ZERO);
                            }
                        }
                        // 非销售折让
                    } else {
                        // For other reasons all four of name, rate, code and unit price must
                        // match, and a missing price counts as zero, so it only matches a blue row
                        // whose unit price is zero.
                        if (blueItemGoodsNameRight.equals(redGoodsName) && blueItemTaxRate.equals(redTaxRate)
                            && blueItemGoodsCode.equals(redRevenueCode)
                            && blueItemUnitPrice.compareTo(redPrice) == 0) {
                            addMatchBlueItem(redAmount, partRedBlueItemList, blueInvoiceItem, blueItemUnitPrice);
                        }
                    }
                }

            }

            // 销售折让
            if (isSalesDiscount) {
                // Fallback rows are used only when no exact-price row matched. Price and quantity
                // are then discarded on the request row and locally, so a sales-discount row
                // carries amount and tax only.
                if (partRedBlueItemList.isEmpty()) {
                    partRedBlueItemList.addAll(partRedBlueItemListSalesDiscount);
                }
                // 销售折让,直接不取传过来的单价和数量
                redItemDto.setPrice("");
                redItemDto.setQuantity("");
                redPrice = BigDecimal.ZERO;
                redNum = BigDecimal.ZERO;
            }
            // After the fallback, an empty candidate list means no blue row can take this request
            // row; the error gives the row number 1-based.
            if (partRedBlueItemList.isEmpty()) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20023.getCode(),
                    String.format(ResManager.loadKDString("第%1$s行明细，%2$s",
                            "PartRedService_1", "imc-sim-webapi",
                            new Object[] {}), (j + 1),
                        EInvoiceErrCodeEnum.AllE_RED_20023.getMsg()));
            }

            // 按照蓝票项可红冲金额、真实蓝票项可红冲金额和实际红冲金额排除已经无效的项
            PartRedBlueItem matchBlueItem = getMatchBlueItem(remainAmountMap, redAmount, partRedBlueItemList, j);
            // 红冲金额总和不允许大于当前项可红冲的金额
            if (redAmount.abs().compareTo(matchBlueItem.getBlueItem().getBigDecimal("itemremainredamount")) > 0) {
                throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20027.getCode(),
                    String.format(ResManager.loadKDString("第%1$s行明细，%2$s",
                            "PartRedService_1", "imc-sim-webapi",
                            new Object[] {}), (j + 1),
                        EInvoiceErrCodeEnum.AllE_RED_20027.getMsg()));
            }

            // 如果指定了明细，则单价从蓝字明细获取
            if (StringUtils.isNotEmpty(redItemDto.getOriginalSeq())
                && MathUtils.isZero(redPrice) && !MathUtils.isZero(redNum)) {
                // Applies only when a quantity was given without a price; for sales discounts both
                // are already zero, so this never applies to them.
                redPrice = matchBlueItem.getBlueItemUnitPrice();
            }

            // 组装红字项信息
            buildRedItem(blueInvoiceDO,
                redConfirmBillItems.addNew(),
                redItemDto,
                matchBlueItem.getBlueItemUnitPrice(),
                redAmount,
                redPrice,
                redNum,
                redTax,
                matchBlueItem.getBlueItem());

            // 更新蓝字发票剩余可冲金额
            Object matchBlueItemId = matchBlueItem.getBlueItem().get("id");
            // Records this row's use of the blue row so that later request rows see less left, for
            // example 60 remaining and -20 leave 40. The map entry exists because the row was
            // seeded during matching.
            remainAmountMap.put(matchBlueItemId, remainAmountMap.get(matchBlueItemId).add(redAmount));

            // Totals add the request amount as given and the tax as rounded above.
            totalAmount = totalAmount.add(redAmount);
            totalTax = totalTax.add(redTax);
        }
        // Merging runs after all rows are built, so several request rows that landed on one blue
        // row become a single bill row.
        mergeRedItem(redConfirmBillItems);

        // These fields are taken from the blue invoice even on the path where buildRedConfirmMain
        // parsed the issue time from the request, so the blue values are the ones kept.
        redConfirm.set("originalissuetime", blueInvoiceDO.get("issuetime"));
        redConfirm.set("originalinvoicetype", blueInvoiceDO.getString("invoicetype"));

        redConfirm.set("originalinvoiceamount", blueInvoiceDO.get("invoiceamount"));
        redConfirm.set("originaltotaltax", blueInvoiceDO.get("totaltax"));
        redConfirm.set("invoiceamount", totalAmount);
        // The total is the tax-exclusive sum plus the tax, for example -100.00 and -13.00 give
        // -113.00.
        redConfirm.set("totalamount", totalAmount.add(totalTax));
        redConfirm.set("totaltax", totalTax);
    }

    /**
     * Picks the candidate with the largest stored remaining amount. If that row's in-call balance
     * plus the red amount would drop below zero, the row is removed and the choice repeats on the
     * rest; for example a balance of 50 with red -60 is dropped. Each call removes one entry, so
     * once the list runs out the row error is thrown.
     */
    private PartRedBlueItem getMatchBlueItem(HashMap<Object, BigDecimal> remainAmountMap,
        BigDecimal redAmount, ArrayList<PartRedBlueItem> partRedBlueItemList, int j) {
        if (partRedBlueItemList.isEmpty()) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20042.getCode(),
                String.format(ResManager.loadKDString("第%1$s行明细，%2$s",
                        "PartRedService_1", "imc-sim-webapi",
                        new Object[] {}), (j + 1),
                    EInvoiceErrCodeEnum.AllE_RED_20042.getMsg()));
        }
        PartRedBlueItem matchBlueItem = Collections.max(partRedBlueItemList,
            Comparator.comparing(PartRedBlueItem::getItemRemainAmount));

        // Every candidate has a map entry, because each one was seeded or found in the map during
        // matching before it was added.
        BigDecimal realBlueItemRemainAmount = remainAmountMap.get(matchBlueItem.getBlueItem().get("id"));

        if (realBlueItemRemainAmount.add(redAmount).compareTo(BigDecimal.ZERO) < 0) {
            partRedBlueItemList.remove(matchBlueItem);
            matchBlueItem = getMatchBlueItem(remainAmountMap, redAmount, partRedBlueItemList, j);
        }
        return matchBlueItem;
    }

    /**
     * Wraps one matching blue row together with the red amount and the unit price the caller chose
     * for it, which is zero for a sales discount without a price. The stored remaining amount and
     * quantity are copied here so getMatchBlueItem can rank the candidates.
     */
    public void addMatchBlueItem(BigDecimal redAmount, ArrayList<PartRedBlueItem> partRedBlueItemList,
        DynamicObject blueInvoiceItem, BigDecimal blueItemUnitPrice) {
        PartRedBlueItem partRedBlueItem = new PartRedBlueItem();
        partRedBlueItem.setRedAmount(redAmount);
        partRedBlueItem.setBlueItem(blueInvoiceItem);
        partRedBlueItem.setBlueItemUnitPrice(blueItemUnitPrice);
        partRedBlueItem.setItemRemainAmount(blueInvoiceItem.getBigDecimal("itemremainredamount"));
        partRedBlueItem.setBlueItemNum(blueInvoiceItem.getBigDecimal("num"));
        partRedBlueItemList.add(partRedBlueItem);
    }

    /**
     * 组装红字项信息
     *  @param blueInvoice
     * @param redConfirmBillItem
     * @param redItemDto
     * @param blueUnitPrice
     * @param redAmount
     * @param redPrice
     * @param redNum
     * @param redTax
     * @param blueInvoiceItem
     */
    private void buildRedItem(DynamicObject blueInvoice, DynamicObject redConfirmBillItem,
                              AllEQuickRedRequestItemsDTO redItemDto,
                              BigDecimal blueUnitPrice,
                              BigDecimal redAmount,
                              BigDecimal redPrice,
                              BigDecimal redNum,
                              BigDecimal redTax,
                              DynamicObject blueInvoiceItem) {
        // Recomputed for each row. When the blue rows start at 0, the stored originseq is shifted
        // to 1-based, so seq 0 is saved as 1.
        boolean startZero = blueInvoice.getDynamicObjectCollection("items")
            .stream().anyMatch(item -> 0 == item.getInt("seq"));
        // 原蓝票明细序号
        redConfirmBillItem.set("originseq", startZero ? blueInvoiceItem.getInt("seq") + 1 : blueInvoiceItem.getInt(
            "seq"));
        // The blue row id links the bill row to its source, and mergeRedItem groups the rows by
        // it.
        redConfirmBillItem.set("originalinvoiceitemid", blueInvoiceItem.getPkValue());
        // Every bill row is a normal row, and its goods name is the blue row's full name with the
        // category, not the request's name.
        redConfirmBillItem.set("rowtype", "0");
        redConfirmBillItem.set("goodscode", redItemDto.getRevenueCode());
        redConfirmBillItem.set("goodsname", blueInvoiceItem.getString("goodsname"));
        redConfirmBillItem.set("specification", redItemDto.getSpecification());
        redConfirmBillItem.set("unit", redItemDto.getUnits());
        redConfirmBillItem.set("taxpremark", blueInvoiceItem.getString("taxpremark"));
        redConfirmBillItem.set("zzstsgl", blueInvoiceItem.getString("zzstsgl"));
        // The amount is rounded half-up to 2 places; the tax arrives already rounded by
        // buildRedConfirmItem.
        redConfirmBillItem.set("amount", redAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
        redConfirmBillItem.set("tax", redTax);
        redConfirmBillItem.set("taxrate", redItemDto.getTaxRate());
        // An all-electronic invoice type, or iselepaper "1", decides the flag passed to
        // PriceHelper.calcPriceOrNum when the unit price has to be rebuilt.
        boolean isAllEle = InvoiceUtils.isAllEInvoice(blueInvoice.getString("invoicetype"))
                || "1".equals(blueInvoice.getString("iselepaper"));
        updateBlueItemRemainAmount(blueInvoiceItem, blueUnitPrice, redPrice, redAmount, redNum, redTax,
            redConfirmBillItem, isAllEle);

    }

    /**
     * Writes the tax-inclusive amount, the price, the quantity and, when both are non-zero, the
     * tax-inclusive unit price onto the bill row; the blue row is only read here.
     */
    private void updateBlueItemRemainAmount(DynamicObject blueInvoiceItem,
                                            BigDecimal blueUnitPrice,
                                            BigDecimal redPrice, BigDecimal redAmount,
                                            BigDecimal redNum, BigDecimal redTax,
                                            DynamicObject redConfirmBillItem,
                                            boolean isAllEle) {
        // 按原单价计算的剩余金额与剩余可冲金额差异过大时，按剩余金额和数量重算单价和数量
        if (!MathUtils.isZero(blueUnitPrice) && !MathUtils.isZero(redPrice)) {
            // This is checked only when both prices are non-zero. If the blue price times the
            // remaining quantity, rounded to 2 places, differs from the remaining amount by more
            // than InvoiceConstant.DIFF_01, the price is rebuilt from the remaining amount and
            // quantity, and the quantity is rebuilt from the red amount and that new price.
            BigDecimal itemRemainRedNum = blueInvoiceItem.getBigDecimal("itemremainrednum");
            BigDecimal itemRemainRedAmount = blueInvoiceItem.getBigDecimal("itemremainredamount");
            BigDecimal blueRemainAmount = blueUnitPrice.multiply(itemRemainRedNum).setScale(2,
                BigDecimal.ROUND_HALF_UP);
            BigDecimal amountDiffer = blueRemainAmount.subtract(itemRemainRedAmount).abs();
            if (amountDiffer.compareTo(InvoiceConstant.DIFF_01) > 0) {
                redPrice = PriceHelper.calcPriceOrNum(itemRemainRedAmount, itemRemainRedNum, isAllEle);
                redNum = UnitPriceHelper.calcNum(redAmount, redPrice);
            }
        }
        // The tax-inclusive amount is amount plus tax, for example -100.00 and -13.00 give
        // -113.00.
        BigDecimal redIncludeTaxAmount = redAmount.add(redTax);
        redConfirmBillItem.set("taxamount", redIncludeTaxAmount);

        redConfirmBillItem.set("unitprice", redPrice);
        redConfirmBillItem.set("num", redNum);

        // Uses the rate read back as text from the bill row, which buildRedItem copied from the
        // request; for example price 10 at rate 0.13 gives 11.30000000.
        if (!MathUtils.isZero(redNum) && !MathUtils.isZero(redPrice)) {
            // 按不含税单价和税率计算含税单价
            BigDecimal taxUnitPrice = redPrice.multiply(
                            BigDecimal.ONE.add(new BigDecimal(redConfirmBillItem.getString("taxrate"))))
                    .setScale(8, BigDecimal.ROUND_HALF_UP);
            redConfirmBillItem.set("taxunitprice", taxUnitPrice);
        }
    }

    /**
     * 构建红字确认单，主信息
     *
     * @param systemCode
     * @param quickRequest
     * @param saleInfo
     * @param redConfirm
     */
    private void buildRedConfirmMain(String systemCode, AllEQuickRedRequestDTO quickRequest, SaleInfo saleInfo,
        DynamicObject redConfirm, DynamicObject org, DynamicObject blueInvoiceDO) {

        // Fills the header of a new bill: fixed source and status markers, the org fields, the
        // original invoice code and number from the request, and the invoice type mapped from the
        // request's platform code.
        redConfirm.set("orderno", UUID.randomUUID());
        redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
        redConfirm.set("systemsource", systemCode);
        redConfirm.set("source", "4"); // 外部接口
        /** 开票终端*/
        redConfirm.set("enteridentity", "0");
        redConfirm.set("applicant", "2");


        if (StringUtils.isNotBlank(quickRequest.getRemark())) {
            redConfirm.set("remark", quickRequest.getRemark());
        }

        // With no seller tax id in the request, both seller name and tax id come from the seller
        // info; with a tax id but no name, only the name is filled in.
        if (StringUtils.isEmpty(quickRequest.getSellerTaxpayerId())) {
            redConfirm.set("salername", saleInfo.getSaleName());
            redConfirm.set("salertaxno", saleInfo.getSaleTaxNo());
        } else if (StringUtils.isEmpty(quickRequest.getSellerName())) {
            redConfirm.set("salername", saleInfo.getSaleName());
        }

        // When either the phone or the mail is given, both are copied, even if one of them is
        // empty.
        if (StringUtils.isNotBlank(quickRequest.getBuyerRecipientPhone())
            || StringUtils.isNotBlank(quickRequest.getBuyerRecipientMail())) {
            redConfirm.set("buyerphone", quickRequest.getBuyerRecipientPhone());
            redConfirm.set("buyeremail", quickRequest.getBuyerRecipientMail());
        }

        redConfirm.set("enable", "1");
        redConfirm.set("status", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
        redConfirm.set("creator", RequestContext.get().getUserId());
        redConfirm.set("org", org);
        redConfirm.set("useorg", org);
        redConfirm.set("createorg", org);
        redConfirm.set("ctrlstrategy", "7");
        redConfirm.set("originalinvoicecode", quickRequest.getInvoiceCode());
        redConfirm.set("originalinvoiceno", quickRequest.getInvoiceNo());
        redConfirm.set("invoiceno", "");
        redConfirm.set("hsbz", "0");
        redConfirm.set("issuestatus", "2");

        redConfirm.set("uploadstatus", "0"); // 上传状态
        redConfirm.set("redreason", quickRequest.getRedReason()); // 红冲原因

        // A request invoice type that matches neither all-electronic code leaves invoicetype as
        // the bean conversion set it.
        if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_SPECIAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        } else if (StringUtils.equals(quickRequest.getInvoiceType(), InvoiceType.ALL_E_NORMAL.getLqptCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        }

        // An empty request special type becomes "00" for originalspecialtype, while specialtype is
        // always copied from the blue invoice.
        String specialType = StringUtils.isEmpty(quickRequest.getSpecialType()) ? "00"
            : quickRequest.getSpecialType();
        redConfirm.set("specialtype", blueInvoiceDO.getString("specialtype"));
        log.info("buildRedConfirmMain, quickRequest-specialType:{}, lqCode:{}", quickRequest.getSpecialType(),
            InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(quickRequest.getSpecialType()));
        redConfirm.set("originalspecialtype", StringUtils.isEmpty(specialType) ? "00" : specialType);
        // 开票日期不能为空
        if (StringUtils.isEmpty(quickRequest.getOriginalIssueTime())) {
            // The issue time checked here is the one doPartRed set on the request from the blue
            // invoice.
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager
                .loadKDString("原蓝票开票日期不能为空", "PartRedService_2", "imc-sim-webapi",
                        new Object[0]));
        }

        // A value not in yyyy-MM-dd HH:mm:ss form is logged and rethrown as an illegal-parameter
        // error.
        try {
            Date originalIssueTime = DateUtils.stringToDate(quickRequest.getOriginalIssueTime(),
                "yyyy-MM-dd HH:mm:ss");
            redConfirm.set("originalissuetime", originalIssueTime);
        } catch (Exception e) {
            log.error("数电部分红冲，时间格式转换异常", e);
            throw new MsgException(ApiErrCodeEnum.ILLEGAL_PARAM.getCode(), ResManager
                .loadKDString("原蓝票开票日期的时间格式必须为“YYYY-MM-DD HH:MM:SS”",
                    "PartRedService_3", "imc-sim-webapi", new Object[0]));
        }

        // Every special type, listed or not, reaches the default branch and sets the same
        // interface code.
        switch (specialType) {
            case "06":
            case "03":
            case "05":
            default: {
                redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
                break;
            }
        }
    }

    /**
     * Saves the bill and submits it when needed. It issues the red invoice only for confirm
     * statuses accepted by RedConfirmStatusEnum.isQuickRedByNumber; for any other status it
     * returns the failure built by ApiRedService.createReturnFail.
     */
    private ApiResult commitRedConfirmAndIssueInvoice(DynamicObject blueInvoiceDO, AllEQuickRedRequestDTO quickRequest,
        DynamicObject redConfirm, DynamicObject org) {
        // 保存红字确认单
        OperationResult operationResult = OperationServiceHelper.executeOperate(
                "save", "sim_red_confirm_bill", new DynamicObject[] {redConfirm}, null);
        // A failed save throws with the operation's error text, so nothing is submitted.
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        /**
         * 红字确认单不是已上传
         * 或确认状态属于有效确认状态时才调用提交接口
         */
        if (!"1".equals(redConfirm.getString("uploadstatus")) || RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
            // A non-null result from submit ends the call with that result, and a MsgException is
            // logged with the bill id and rethrown; only a null result falls through to the status
            // check.
            try {
                ApiResult result = RedConfirmBillHelper.submit(redConfirm);
                if (result != null) {
                    log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
                    return result;
                }
            } catch (MsgException e) {
                log.info("部分红冲，删除红字确认单：" + redConfirm.getPkValue());
                throw e;
            }
        }

        // 确认状态为无需确认或已确认时生成红字发票，并异步提交开票
        String confirmStatus = redConfirm.getString("confirmstatus");
        // The status is read after the submit step, so whatever that step left on the bill object
        // is what decides here.
        if (RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus)) {

            log.info("生成红字确认单，并且税局返回无需确认：{}", redConfirm.getString("number"));
            // The red invoice is built from the bill as it stands after saving and submitting.
            DynamicObject redDynamicObject = redConfirmToInvoice(org, redConfirm, quickRequest);

            // 按红票的销方税号获取企业信息
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "",
                new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
            // 校验是否有开票权限，无权限不能进行开票
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
            // The enterprise is looked up by the red invoice's seller tax number, which came from
            // the bill. No issuing permission, or a non-null result from the login check, throws
            // instead of returning.
            if (!isExist) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(),
                    redDynamicObject.getString("salertaxno")));
            }
            // 校验登录，校验成功则继续开票逻辑
            ApiResult loginResult = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), "");
            if (loginResult != null) {
                throw new MsgException(loginResult.getErrorCode(), loginResult.getMessage());
            }

            // These fields tie the red invoice to the bill's number, government uuid and reason;
            // buyertype "3" and the blue invoice's card type are fixed here before saving.
            redDynamicObject.set("redreason", redConfirm.get("redreason"));
            redDynamicObject.set("infocode", redConfirm.get("number"));
            redDynamicObject.set("govuuid", redConfirm.get("govuuid"));
            redDynamicObject.set("buyertype", "3");
            redDynamicObject.set("cardtype", blueInvoiceDO.get("cardtype"));
            ImcSaveServiceHelper.save(redDynamicObject);

            // The invoice is saved before it is sent to the message queue, and the success reply
            // only confirms that it was queued.
            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[] {redDynamicObject});

            return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "PartRedService_4", "imc-sim-webapi",
                    new Object[0]));
        }

        return ApiRedService.createReturnFail(redConfirm);
    }

    /**
     * 根据红字确认单生成红字发票
     *
     * @param org
     * @param redConfirm
     * @param requestDTO
     * @return
     */
    public DynamicObject redConfirmToInvoice(DynamicObject org, DynamicObject redConfirm,
                                             AllEQuickRedRequestDTO requestDTO) {
        // Starts from a copy of the bill's fields, then resets everything an issued invoice would
        // fill (code, number, check code, issue time, statuses) and marks the invoice as a red
        // issue with nothing left to reverse.
        DynamicObject redDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        DynamicObjectUtil.copyDynamicObject(redConfirm, redDynamicObject);
        // The user id from the request context is parsed as a long, so a non-numeric id throws
        // NumberFormatException.
        redDynamicObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        redDynamicObject.set("orgid", org);
        redDynamicObject.set("thirdserialno", redConfirm.get("govuuid"));
        redDynamicObject.set("govuuid", redConfirm.get("govuuid"));
        redDynamicObject.set("infocode", redConfirm.getString("number"));

        redDynamicObject.set("issuetype", IssueType.RED_INVOICE.getTypeCode());
        redDynamicObject.set("createtime", new Date());
        redDynamicObject.set("invoicecode", "");
        redDynamicObject.set("invoiceno", "");

        redDynamicObject.set("checkcode", "");
        redDynamicObject.set("skm", "");
        redDynamicObject.set("issuetime", null);
        redDynamicObject.set("taxedtype", "0");

        redDynamicObject.set("invoicestatus", null);
        redDynamicObject.set("issuewritebackstatus", "0"); // 开票写回状态未写回
        redDynamicObject.set("issuewritebackreason", "");
        redDynamicObject.set("abolishwritebackstatus", "2");
        redDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
        redDynamicObject.set("invoicestatus", null);

        // Address and bank text are copied from the bill, already joined by setAddrBankInfo.
        redDynamicObject.set("saleraddr", redConfirm.getString("saleraddr"));
        redDynamicObject.set("salerbank", redConfirm.getString("salerbank"));
        redDynamicObject.set("buyeraddr", redConfirm.getString("buyeraddr"));
        redDynamicObject.set("buyerbank", redConfirm.getString("buyerbank"));
        // When either the phone or the mail is given, both are trimmed, and a missing one becomes
        // an empty string.
        if (StringUtils.isNotBlank(requestDTO.getBuyerRecipientPhone()) || StringUtils.isNotBlank(
            requestDTO.getBuyerRecipientMail())) {
            redDynamicObject.set("buyerphone", StringUtils.trimToEmpty(requestDTO.getBuyerRecipientPhone()));
            redDynamicObject.set("buyeremail", StringUtils.trimToEmpty(requestDTO.getBuyerRecipientMail()));
        }


        // An empty buyer property in the request becomes "0", replacing the blue invoice's value
        // that the bill carried.
        if (StringUtils.isEmpty(requestDTO.getBuyerProperty())) {
            redDynamicObject.set("buyerproperty", "0");
        } else {
            redDynamicObject.set("buyerproperty", requestDTO.getBuyerProperty());
        }

        // The datahash field holds the red-invoice interface code.
        redDynamicObject.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());

        // 剩余可红冲金额、可红冲税额置0
        redDynamicObject.set("remainredamount", BigDecimal.ZERO);
        redDynamicObject.set("canredtaxamount", BigDecimal.ZERO);
        redDynamicObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
        return redDynamicObject;
    }

    /**
     * 合并本次红票同一条蓝票明细项
     * @param redConfirmBillItems
     */
    public void mergeRedItem(DynamicObjectCollection redConfirmBillItems) {
        // Merges bill rows that point at the same blue row. The first such row keeps its other
        // fields and gains the later rows' amount, tax, tax-inclusive amount and quantity, so -30
        // and -20 on one blue row become one -50 row.
        boolean hasRepeatItem = false;
        HashMap<String, DynamicObject> mergeHashMap = new HashMap<>();
        for (int i = 0; i < redConfirmBillItems.size(); i++) {
            DynamicObject redConfirmBillItem = redConfirmBillItems.get(i);
            // seq is numbered from 1 in input order, which is the final numbering when no merge
            // happens.
            redConfirmBillItem.set("seq", i + 1);
            // The id is turned into text with + "", so rows with a null id all group under "null".
            String blueItemId = redConfirmBillItem.get("originalinvoiceitemid") + "";
            if (mergeHashMap.containsKey(blueItemId)) {
                DynamicObject mapRedItem = mergeHashMap.get(blueItemId);
                mapRedItem.set("amount", mapRedItem.getBigDecimal("amount").add(redConfirmBillItem.getBigDecimal("amount")));
                mapRedItem.set("tax", mapRedItem.getBigDecimal("tax").add(redConfirmBillItem.getBigDecimal("tax")));
                mapRedItem.set("taxamount", mapRedItem.getBigDecimal("taxamount").add(redConfirmBillItem.getBigDecimal("taxamount")));
                mapRedItem.set("num", mapRedItem.getBigDecimal("num").add(redConfirmBillItem.getBigDecimal("num")));
                hasRepeatItem = true;
            } else {
                mergeHashMap.put(blueItemId, redConfirmBillItem);
            }
        }
        // Rows are rebuilt in HashMap iteration order, which need not match input order, so seq is
        // renumbered afterwards.
        if (hasRepeatItem) {
            redConfirmBillItems.clear();
            for (Map.Entry<String, DynamicObject> entry : mergeHashMap.entrySet()) {
                redConfirmBillItems.add(entry.getValue());
            }
            for (int i = 0; i < redConfirmBillItems.size(); i++) {
                redConfirmBillItems.get(i).set("seq", i + 1);
            }
        }
    }

}
