/*
 * Handles an open-API request to issue a digital red (reversing) invoice against an earlier blue
 * invoice. Most failures come back as ApiResult values, but getSaleInfo, checkAllRedAmount and the
 * issuing steps throw MsgException for some of them. processer validates and normalises the parsed
 * request, resolves the seller and the blue invoice, and fills blank address, bank and contact
 * fields from that invoice. It then routes to one of four paths: partial red through
 * PartRedService, a Leqi confirmation number, a stored sim_red_confirm_bill, or a new confirmation
 * built from the blue invoice. Each confirmation-based path saves the confirmation and checks its
 * status, turns it into a red sim_vatinvoice, checks permission and login, saves that invoice and
 * submits it to the issuing queue, with the request serial number written as billno throughout.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.BillStatusEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.OpenApiCallbackInterfaceCodeEnum;
import kd.imc.bdm.common.constant.OperationConstant;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDetailRequest;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailItemResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDetailResponse;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.sim.common.constant.OpenApiInterfaceCodeEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestDTO;
import kd.imc.sim.formplugin.openapi.dto.AllEQuickRedRequestItemsDTO;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.constant.EInvoiceErrCodeEnum;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.ApiRedService;
import kd.imc.sim.formplugin.openapi.service.impl.alle.service.PartRedService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * @Description 数电快捷红单开票
 */
public class AllEQuickRedInvoiceServiceImpl implements OpenApiService {
    private static final Log log = LogFactory.getLog(AllEQuickRedInvoiceServiceImpl.class);

    /**
     * The checks run in a fixed order and the first failing one returns, so a request with several
     * faults reports only the earliest. All checks that need no blue invoice come first. Then the
     * blue invoice is resolved, and the request DTO is changed in place (tax number, invoice
     * number, tax rates, account, drawer, address and bank defaults) before being handed to
     * whichever issuing path is chosen. Those later paths read the DTO as changed here, not as it
     * was sent.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "AllEQuickRedInvoiceServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        //对象封装
        AllEQuickRedRequestDTO allEQuickRedRequestDTO = JSON.parseObject(requestVo.getData(), AllEQuickRedRequestDTO.class);
        log.info("数电快捷红冲请求的参数为：{}", JSON.toJSONString(allEQuickRedRequestDTO));
        // Spaces are removed from the buyer tax number and letters upper-cased, e.g. " 91ab 12"
        // becomes "91AB12"; a missing one becomes blank.
        allEQuickRedRequestDTO.setBuyerTaxpayerId(StringUtils.defaultString(allEQuickRedRequestDTO.getBuyerTaxpayerId()).replaceAll(" ", "").toUpperCase());
        // The serial number is mandatory because existWaitInvoice uses it to find an earlier red
        // invoice for the same request, and every issuing path writes it as billno on the
        // confirmation and on the red invoice.
        String billNo = allEQuickRedRequestDTO.getSerialNo();
        if (StringUtils.isEmpty(billNo)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("流水号不能为空", "AllEQuickRedInvoiceServiceImpl_1", "imc-sim-webapi", new Object[0]));
        }
        // invoiceNum takes precedence over invoiceNo when both are present. For example,
        // invoiceNum "123" and invoiceNo "456" leave invoiceNo as "123", and every later
        // blue-invoice lookup uses "123".
        if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getInvoiceNum())) {
            allEQuickRedRequestDTO.setInvoiceNo(allEQuickRedRequestDTO.getInvoiceNum());
        }
        // 填开类型“01”-全电普票 “02”-全电专票
        ImmutableSet<String> keySet = ImmutableSet.of("01", "02");
        // Only the two listed codes pass. A missing invoice type is null, which the set does not
        // contain, so it fails here with the same message as an unknown code.
        if (!keySet.contains(allEQuickRedRequestDTO.getInvoiceType())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("发票种类不正确", "AllEQuickRedInvoiceServiceImpl_2", "imc-sim-webapi", new Object[0]));
        }
        // getSaleInfo throws a MsgException instead of returning a failure when neither an org
        // code nor a seller tax number is given, so that case leaves processer as an exception.
        SaleInfo saleInfo = getSaleInfo(allEQuickRedRequestDTO.getOrgCode(), allEQuickRedRequestDTO.getSellerTaxpayerId());
        String account = allEQuickRedRequestDTO.getAccount();
        String specialType = allEQuickRedRequestDTO.getSpecialType();
        String sellerTaxpayerId = allEQuickRedRequestDTO.getSellerTaxpayerId();
        String buyerTaxpayerId = allEQuickRedRequestDTO.getBuyerTaxpayerId();
        String taxNo = sellerTaxpayerId;
        // For special type "E12" the buyer tax number, already stripped of spaces and upper-cased
        // above, is used for the channel and account checks instead of the seller's. Only when the
        // chosen number is blank does the seller resolved by getSaleInfo fill in.
        if ("E12".equals(specialType)) {
            taxNo = buyerTaxpayerId;
        }
        if (StringUtils.isBlank(taxNo)) {
            taxNo = saleInfo.getSaleTaxNo();
        }
        // This channel decision uses taxNo as chosen above. The later channel checks before
        // downloading the blue invoice and before routing to quickRedConfirmByLqNo use
        // saleInfo.getSaleTaxNo() instead, so for "E12" requests the two decisions can be based on
        // different tax numbers.
        boolean isLeqiChannel = EnterpriseHelper.isLqptChannel(taxNo);
        if (!isLeqiChannel) {
            // On non-Leqi channels an account supplied in the request is checked against the tax
            // number and rejected with the helper's message. Otherwise a default account is looked
            // up. Either way the drawer is then always overwritten from the account, so a drawer
            // sent in the request is ignored on this channel.
            if (StringUtils.isNotBlank(account)) {
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, account);
                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
            } else {
                // When no account is found the DTO keeps its blank account, and getDrawerByAccount
                // is still called with that empty value.
                account = AllEleAuthHelper.getEleAccount(taxNo, true);
                if (StringUtils.isNotEmpty(account)) {
                    //设置account
                    allEQuickRedRequestDTO.setAccount(account);
                }
            }
            allEQuickRedRequestDTO.setDrawer(AllEleAuthHelper.getDrawerByAccount(taxNo, account));
        } else if (String.valueOf(allEQuickRedRequestDTO.getDrawer()).length() > 16) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_DRAWER_LENGTH_ERROR.getCode(),
                    ApiErrCodeEnum.ALLE_DRAWER_LENGTH_ERROR.getMsg());
        }


        // The remark limit counts Java characters, not GBK bytes as the phone check below does. A
        // null remark becomes "null" and passes.
        if (String.valueOf(allEQuickRedRequestDTO.getRemark()).length() > 200) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(), ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getMsg());
        }
        //判断流水号是否存在
        ApiResult existResult = existWaitInvoice(billNo);
        // A non-null result means a red invoice with this serial number already exists and has
        // been resubmitted or rejected, so no new confirmation or invoice is created.
        if (existResult != null) {
            return existResult;
        }
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getRedReason())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("红冲原因不能为空", "AllEQuickRedInvoiceServiceImpl_3", "imc-sim-webapi", new Object[0]));
        }
        // invoiceNo is checked after the copy from invoiceNum above, so a request that carries
        // only invoiceNum passes.
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getInvoiceNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("发票号码不能为空", "AllEQuickRedInvoiceServiceImpl_4", "imc-sim-webapi", new Object[0]));
        }
        // Besides validating, this call rewrites each detail line's tax rate to its standard form.
        // It must run before the DTO reaches PartRedService or any confirmation path that reads
        // the detail tax rates.
        String errorMsg = checkFarmProduceSaleItems(allEQuickRedRequestDTO);
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        // The email and phone checks apply to the values sent in the request. The blue-invoice
        // values copied in further down for blank fields are not checked again.
        errorMsg = checkBuyerEmail(allEQuickRedRequestDTO.getBuyerRecipientMail());
        if (StringUtils.isNotBlank(errorMsg)) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        }

        // Only the phone's GBK length is limited here. checkBuyerPhone, which applies the full
        // mobile-number check, is not called on this path.
        if (GBKUtils.getGBKLength(allEQuickRedRequestDTO.getBuyerRecipientPhone()) > 80) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getCode(),
                    ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getMsg());
        }

        //根据原蓝票发票号码和发票代码查询是否存在
        DynamicObject blueInvoiceDO = ApiRedService.queryBlueInvoice(allEQuickRedRequestDTO.getInvoiceCode(), allEQuickRedRequestDTO.getInvoiceNo());
        // When the blue invoice is not stored locally it is either refused (Leqi channel) or
        // downloaded and read again. A downloaded invoice skips the login check, the buyer/seller
        // swap and the seller tax-number comparison done in the else branch.
        if (blueInvoiceDO == null) {
            //乐企通道不下载蓝票，直接返回
            if (EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("原蓝票在系统中不存在", "AllEQuickRedInvoiceServiceImpl_16", "imc-sim-webapi", new Object[0]));
            }
            //去下载发票
            ApiResult apiResult = ApiRedService.downloadBlueInvoice(saleInfo.getOrgId(), allEQuickRedRequestDTO);
            // downloadBlueInvoice reports failure through a non-null result, which is returned
            // unchanged. Null means the download went through, so the invoice is looked up again.
            if (apiResult != null) {
                return apiResult;
            }
            blueInvoiceDO = ApiRedService.queryBlueInvoice(allEQuickRedRequestDTO.getInvoiceCode(), allEQuickRedRequestDTO.getInvoiceNo());
        } else {

            //判断自然人用户是否登录
            ApiResult result = ApiAllEHelper.alleLoginCheck(saleInfo.getSaleTaxNo(), "");
            // The login check uses the seller tax number from saleInfo and an empty account, not
            // the account resolved above.
            if (result != null) {
                return result;
            }
            // For this special type the buyer and seller fields of the loaded blue invoice are
            // swapped in memory before anything else reads them. So the tax-number check below,
            // the address and bank defaults below and any confirmation built from this object all
            // see the swapped sides.
            if ("02".equals(blueInvoiceDO.getString("specialtype"))) {
                String sellerTaxNo = blueInvoiceDO.getString("buyertaxno");
                String sellerName = blueInvoiceDO.getString("buyername");
                String sellerBank = blueInvoiceDO.getString("buyerbank");
                String sellerBankAcc = blueInvoiceDO.getString("buyerbankacc");
                String sellerAddr = blueInvoiceDO.getString("buyeraddr");
                String sellerTel = blueInvoiceDO.getString("buyertelno");
                blueInvoiceDO.set("buyername", blueInvoiceDO.get("salername"));
                blueInvoiceDO.set("buyertaxno", blueInvoiceDO.get("salertaxno"));
                blueInvoiceDO.set("buyerbank", blueInvoiceDO.get("salerbank"));
                blueInvoiceDO.set("buyerbankacc", blueInvoiceDO.get("salerbankacc"));
                blueInvoiceDO.set("buyeraddr", blueInvoiceDO.get("saleraddr"));
                blueInvoiceDO.set("buyertelno", blueInvoiceDO.get("salertelno"));
                blueInvoiceDO.set("salername", sellerName);
                blueInvoiceDO.set("salertaxno", sellerTaxNo);
                blueInvoiceDO.set("salerbank", sellerBank);
                blueInvoiceDO.set("salerbankacc", sellerBankAcc);
                blueInvoiceDO.set("saleraddr", sellerAddr);
                blueInvoiceDO.set("salertelno", sellerTel);
            }

            //校验原蓝票的税号与传入的税号是否一致
            if (!saleInfo.getSaleTaxNo().equals(blueInvoiceDO.getString("salertaxno"))) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20028.getCode(), EInvoiceErrCodeEnum.AllE_RED_20028.getMsg());
            }
        }
        //判断确认单是否存在，存在不需要校验原蓝票
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getRedInfoBillNo()) && blueInvoiceDO == null) {
            // This failure is returned only when the request carries no confirmation number and no
            // blue invoice was found or downloaded.
            return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20026.getCode(), EInvoiceErrCodeEnum.AllE_RED_20026.getMsg());
        }

        // The requested red kind must fit the blue invoice's type code. A request for code
        // ALL_E_NORMAL is refused for the first three blue type codes, and a request for
        // ALL_E_SPECIAL for the second three. Any other combination passes.
        String blueInvoiceType = blueInvoiceDO.getString("invoicetype");
        if (InvoiceType.ALL_E_NORMAL.getLqptCode().equals(allEQuickRedRequestDTO.getInvoiceType())) {
            ImmutableSet<String> blueSets = ImmutableSet.of("004", "028", "08xd");
            if (blueSets.contains(blueInvoiceType)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20029.getCode(), EInvoiceErrCodeEnum.AllE_RED_20029.getMsg());
            }
        } else if (InvoiceType.ALL_E_SPECIAL.getLqptCode().equals(allEQuickRedRequestDTO.getInvoiceType())) {
            ImmutableSet<String> blueSets = ImmutableSet.of("007", "026", "10xdp");
            if (blueSets.contains(blueInvoiceType)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20030.getCode(), EInvoiceErrCodeEnum.AllE_RED_20030.getMsg());
            }
        }
        List<AllEQuickRedRequestItemsDTO> itemsList = allEQuickRedRequestDTO.getInvoiceDetail();
        // Each defaulting step works on a pair of fields and copies only when both fields of the
        // pair are blank. For example, a seller address with a blank seller phone keeps the blank
        // phone instead of taking it from the blue invoice.
        if (StringUtils.isBlank(allEQuickRedRequestDTO.getSellerAddress()) && StringUtils.isBlank(allEQuickRedRequestDTO.getSellerTel())) {
            //销方地址电话为空，则带出原蓝票数据
            allEQuickRedRequestDTO.setSellerAddress(blueInvoiceDO.getString("saleraddr"));
            allEQuickRedRequestDTO.setSellerTel(blueInvoiceDO.getString("salertelno"));
        }
        if (StringUtils.isBlank(allEQuickRedRequestDTO.getSellerBank()) && StringUtils.isBlank(allEQuickRedRequestDTO.getSellerBankAccount())) {
            //销方银行,银行帐号为空，则带出原蓝票数据
            allEQuickRedRequestDTO.setSellerBank(blueInvoiceDO.getString("salerbank"));
            allEQuickRedRequestDTO.setSellerBankAccount(blueInvoiceDO.getString("salerbankacc"));
        }

        if (StringUtils.isBlank(allEQuickRedRequestDTO.getBuyerTel()) && StringUtils.isBlank(allEQuickRedRequestDTO.getBuyerAddress())) {
            //购方地址电话为空，则带出原蓝票数据
            allEQuickRedRequestDTO.setBuyerAddress(blueInvoiceDO.getString("buyeraddr"));
            allEQuickRedRequestDTO.setBuyerTel(blueInvoiceDO.getString("buyertelno"));
        }
        if (StringUtils.isBlank(allEQuickRedRequestDTO.getBuyerBank()) && StringUtils.isBlank(allEQuickRedRequestDTO.getBuyerBankAccount())) {
            //购方银行,银行帐号为空，则带出原蓝票数据
            allEQuickRedRequestDTO.setBuyerBank(blueInvoiceDO.getString("buyerbank"));
            allEQuickRedRequestDTO.setBuyerBankAccount(blueInvoiceDO.getString("buyerbankacc"));
        }
        // Recipient phone and email are defaulted one at a time, unlike the pairs above. These
        // values feed the confirmation and red invoice built later.
        if (StringUtils.isBlank(allEQuickRedRequestDTO.getBuyerRecipientPhone())) {
            allEQuickRedRequestDTO.setBuyerRecipientPhone(blueInvoiceDO.getString("buyerphone"));
        }
        if (StringUtils.isBlank(allEQuickRedRequestDTO.getBuyerRecipientMail())) {
            allEQuickRedRequestDTO.setBuyerRecipientMail(blueInvoiceDO.getString("buyeremail"));
        }

        // The amount checks and the partial-red decision apply only when the request neither names
        // a confirmation (by number or tax-bureau UUID) nor omits its detail lines. A request
        // without details always goes on as a full red, and a confirmation-based request takes its
        // amounts from the confirmation.
        if (StringUtils.isEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())
                && StringUtils.isEmpty(allEQuickRedRequestDTO.getGovRedConfirmBillUuid())
                && CollectionUtils.isNotEmpty(itemsList)) {

            //获取剩余可红冲金额，和申请的金额比较
            BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
            // A blue invoice with nothing left to reverse is refused before the request's amounts
            // are looked at.
            if (MathUtils.isZero(limitRed)) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20025.getCode(), EInvoiceErrCodeEnum.AllE_RED_20025.getMsg());
            }
            // The requested total is compared by absolute value, because red totals are sent as
            // negatives. With 100.005 left and a total of -150, 100.005 is less than 150, so the
            // request fails and the message shows the remainder rounded half-up to "100.01".
            if (limitRed.compareTo(allEQuickRedRequestDTO.getTotalAmount().abs()) < 0) {
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(),
                        String.format(ResManager.loadKDString("超过可红冲限额，剩余可红冲金额（不含税）为:%s", "AllEQuickRedInvoiceServiceImpl_5", "imc-sim-webapi", new Object[0]),
                                limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
            }
            //校验明细红冲金额和总金额是否相等，明细红冲为负数
            BigDecimal redTotalAmount = ApiRedService.checkRedItems(allEQuickRedRequestDTO.getInvoiceDetail());
            //当总金额为0的时候，不进行校验
            if (!MathUtils.isZero(allEQuickRedRequestDTO.getTotalAmount()) && allEQuickRedRequestDTO.getTotalAmount().compareTo(redTotalAmount) != 0) {
                // checkRedItems returns the sum of the detail amounts. A non-zero total must equal
                // that sum exactly by compareTo, so -100 and -100.00 match but -100 and -99.99 do
                // not. A zero total skips this check.
                return ResponseVo.fail(EInvoiceErrCodeEnum.AllE_RED_20031.getCode(), EInvoiceErrCodeEnum.AllE_RED_20031.getMsg());
            }
            //红冲金额与原蓝票金额不一致时走部分红冲，否则走全额红冲
            if (redTotalAmount.abs().compareTo(blueInvoiceDO.getBigDecimal("invoiceamount")) != 0) {
                // The partial-or-full decision compares the detail sum with the blue invoice's
                // whole amount, not with the remaining amount. On a 1000 invoice, details summing
                // to -400 go to doPartRed and return from there, while -1000 falls through to the
                // full-red routing below.
                return new PartRedService().doPartRed(blueInvoiceDO, requestVo.getBusinessSystemCode(), allEQuickRedRequestDTO, saleInfo);
            } else {
                // A full red continues to the routing below, which here goes to
                // allEQuickRedInvoiceByInvoiceNo because this block runs only without a
                // confirmation number or UUID.
                log.info("全额红冲，金额为" + redTotalAmount.setScale(2, BigDecimal.ROUND_HALF_UP));
            }
        }

        // Routing order: a Leqi seller with a confirmation number goes to the Leqi download path.
        // Any other request with a number or tax-bureau UUID uses a stored confirmation.
        // Everything else builds a confirmation from the blue invoice.
        boolean isLqpt = EnterpriseHelper.isLqptChannel(saleInfo.getSaleTaxNo());
        if (isLqpt && StringUtils.isNotEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())) {
            return quickRedConfirmByLqNo(requestVo.getBusinessSystemCode(), saleInfo, allEQuickRedRequestDTO, blueInvoiceDO);
        } else if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())
                || StringUtils.isNotEmpty(allEQuickRedRequestDTO.getGovRedConfirmBillUuid())) {
            // 如果非乐企发票填写红字确认单号，需要找到之前的红字确认单进行开票
            DynamicObject redConfirmBill = null;
            // When both a confirmation number and a UUID are sent, only the number is used for the
            // lookup.
            if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getRedInfoBillNo())) {
                redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter("number", "=", allEQuickRedRequestDTO.getRedInfoBillNo()).toArray());
            } else if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getGovRedConfirmBillUuid())) {
                redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true), new QFilter("govuuid", "=", allEQuickRedRequestDTO.getGovRedConfirmBillUuid()).toArray());
            }
            if (redConfirmBill == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("数电红冲有误，请先新增红字确认单", "AllEQuickRedInvoiceServiceImpl_6", "imc-sim-webapi", new Object[0]));
            } else {
                //校验红字确认单原蓝票与传入的发票号码是否一致(原蓝票代码可能会为空不进行校验)
                if (StringUtils.isNotEmpty(allEQuickRedRequestDTO.getInvoiceNum()) && !StringUtils.equals(redConfirmBill.getString("originalinvoiceno"), allEQuickRedRequestDTO.getInvoiceNum())) {
                    // The confirmation's original invoice number is compared only when invoiceNum
                    // was sent. A request that carries only invoiceNo skips this consistency
                    // check.
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("传输的原蓝票号码与存在的红字确认单原蓝票不一致，请检查数据",
                                    "AllEQuickRedInvoiceServiceImpl_7",
                                    "imc-sim-webapi", new Object[0]));
                } else {
                    // The remark and the address and bank fields are set on the loaded
                    // confirmation in memory here. quickRedConfirmByNumber persists them together
                    // with its own changes.
                    String totalRemark = allEQuickRedRequestDTO.getRemark();
                    if (StringUtils.isNotBlank(totalRemark)) {
                        redConfirmBill.set("remark", totalRemark);
                    }
                    PartRedService.setAddrBankInfo(redConfirmBill, allEQuickRedRequestDTO);
                    // A confirmation with no billno takes the serial number. A different billno is
                    // refused unless the confirmation's source is "4", the value
                    // quickRedConfirmByLqNo sets on confirmations it creates.
                    // quickRedConfirmByNumber then overwrites billno with the serial number in
                    // every case.
                    String redConfirmBillNo = redConfirmBill.getString("billno");
                    if (StringUtils.isEmpty(redConfirmBillNo)) {
                        redConfirmBill.set("billno", allEQuickRedRequestDTO.getSerialNo());
                    } else if (!redConfirmBillNo.equals(allEQuickRedRequestDTO.getSerialNo())) {
                        //来源不为4的确认单，流水号不一致时进行提示
                        if (!"4".equals(redConfirmBill.getString("source"))) {
                            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
                        }
                    }

                }
                // The blue invoice passed on is the one resolved above, including the in-memory
                // buyer/seller swap for special type "02".
                return quickRedConfirmByNumber(requestVo.getBusinessSystemCode(), saleInfo, allEQuickRedRequestDTO, redConfirmBill, blueInvoiceDO);
            }

        } else {
            // 如果红字确认单号没有填写，那么对部分红冲和全额红冲进行区分对待
            checkAllRedAmount(blueInvoiceDO);
            // checkAllRedAmount reports failure by throwing, so a blue invoice already partly
            // reversed ends the request with a MsgException, not a returned failure.
            return allEQuickRedInvoiceByInvoiceNo(requestVo.getBusinessSystemCode(), allEQuickRedRequestDTO, blueInvoiceDO);
        }
    }

    /**
     * 校验买方电话
     *
     * @param buyerRecipientPhone 电话
     * @return 错误信息，无误时为null
     */
    private String checkBuyerPhone(String buyerRecipientPhone) {
        try {
            InvoiceCheckService.checkMobile(buyerRecipientPhone);
            return null;
        } catch (MsgException e) {
            // The checker's message names the buyer. Replacing "购买方" with "收票" rewords it for the
            // recipient field without changing its code.
            return e.getErrorMsg().replace("购买方", "收票");
        }
    }

    /**
     * 校验买方邮件
     *
     * @param buyerRecipientMail 邮件
     * @return 错误信息，无误时为null
     */
    private String checkBuyerEmail(String buyerRecipientMail) {
        try {
            InvoiceCheckService.checkBuyerEmail(buyerRecipientMail);
            return null;
        } catch (MsgException e) {
            // Same message rewording as checkBuyerPhone. A valid address gives null, and the
            // caller treats null and blank alike as success.
            return e.getErrorMsg().replace("购买方", "收票");
        }
    }

    /**
     * 明细税率及自产农产品校验
     *
     * @param allEQuickRedRequestDTO 请求参数
     * @return 错误信息，无误时为空串
     */
    private String checkFarmProduceSaleItems(AllEQuickRedRequestDTO allEQuickRedRequestDTO) {
        List<AllEQuickRedRequestItemsDTO> details = allEQuickRedRequestDTO.getInvoiceDetail();
        // With no detail lines there is nothing to normalise or check. A farm-produce request
        // without details therefore passes, even when its invoice type would otherwise be refused
        // below.
        if (null == details || details.size() == 0) {
            return "";
        }
        for (int i = 0; i < details.size(); i++) {
            AllEQuickRedRequestItemsDTO detail = details.get(i);
            //判断明细行税率，转换为标准税率
            String taxRate = detail.getTaxRate();
            BigDecimal taxRateDecimalValue = null;
            // An unparsable or null rate leaves the value null, and the swallowed exception hands
            // null to getStandardTaxRate. A null standard rate becomes the 1-based row error
            // below, so a bad rate on the third line reports row 3.
            try {
                taxRateDecimalValue = new BigDecimal(taxRate);
            } catch (Exception e) {
            }
            String standardTaxRate = ApiVerifyUtil.getStandardTaxRate(taxRateDecimalValue);
            if (null == standardTaxRate) {
                return String.format(ResManager.loadKDString("第%s行税率有误，请检查", "AllEQuickRedInvoiceServiceImpl_17", "imc-sim-webapi", new Object[0]), i + 1);
            }
            // The standard form replaces the sent text on the DTO line, so the farm-produce loop
            // below and every later consumer see the normalised rate.
            detail.setTaxRate(standardTaxRate);
        }
        String specialType = allEQuickRedRequestDTO.getSpecialType();
        //如果不等于12，直接返回成功(12:自产农产品)
        if (!InvoiceSpecialType.InvoiceSpecialTypeEnum.FARM_PRODUCE_SALE.getLqCode().equals(specialType)) {
            return "";
        }
        if (!InvoiceType.ALL_E_NORMAL.getLqptCode().equals(allEQuickRedRequestDTO.getInvoiceType())) {
            return ResManager.loadKDString("当前发票类型不支持开具自产农产品销售发票", "AllEQuickRedInvoiceServiceImpl_18", "imc-sim-webapi", new Object[0]);
        }

        for (int i = 0; i < details.size(); i++) {
            AllEQuickRedRequestItemsDTO detail = details.get(i);
            String taxRate = detail.getTaxRate();
            String privilegeType = detail.getPrivilegeType();
            // The rate defaults to ten so that a rate that cannot be parsed counts as non-zero and
            // fails the exemption test below instead of passing as zero.
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            //税率文本转换为数值，免税时税率必须为0
            try {
                taxRateDecimalValue = new BigDecimal(taxRate);
            } catch (Exception e) {
            }

            // A line with a blank privilege type passes. Otherwise the line needs privilege type
            // "03" and a zero rate. "03" with "0.00" passes, because compareTo ignores scale. "03"
            // with "0.09", or "01" with any rate, returns the error for that row.
            if (StringUtils.isNotBlank(privilegeType) && (StringUtils.isNotBlank(privilegeType) && (!"03".equals(privilegeType) || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0))) {
                return String.format(ResManager.loadKDString("第%s行明细明细税率必须为：0,，优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）",
                        "AllEQuickRedInvoiceServiceImpl_19",
                        "imc-sim-webapi", new Object[0]), i + 1);
            }

        }
        return "";
    }

    /**
     * 校验原蓝票金额
     *
     * @param blueInvoiceDO 原蓝票
     */
    private void checkAllRedAmount(DynamicObject blueInvoiceDO) {
        // Both checks throw MsgException instead of returning, so a failure here ends processer by
        // exception.
        String invoiceStatus = blueInvoiceDO.getString("invoicestatus");
        if (StringUtils.equals(invoiceStatus, "3")) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20037.getCode(),
                    EInvoiceErrCodeEnum.AllE_RED_20037.getMsg());
        }
        BigDecimal limitRed = blueInvoiceDO.getBigDecimal("remainredamount");
        BigDecimal invoiceAmount = blueInvoiceDO.getBigDecimal("invoiceamount");
        // A partly reversed invoice cannot be fully reversed. With 300 left of 1000 this throws,
        // and the message shows "300.00". A null or zero remainder passes this check, and so does
        // a remainder equal to the invoice amount.
        if (!MathUtils.isNullOrZero(limitRed) && limitRed.compareTo(invoiceAmount) < 0) {
            throw new MsgException(EInvoiceErrCodeEnum.AllE_RED_20019.getCode(),
                    String.format(ResManager.loadKDString("原蓝票已被部分红冲，不可进行全额红冲，剩余可红冲金额（不含税）为:%s",
                            "AllEQuickRedInvoiceServiceImpl_8",
                            "imc-sim-webapi", new Object[0]),
                            limitRed.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString()));
        }
    }

    /**
     * 运用确认单单号进行快捷红冲
     *
     * @param systemCode             系统来源
     * @param saleInfo               销方信息
     * @param allEQuickRedRequestDTO 请求参数
     * @param redConfirm             红字确认单
     * @param blueInvoiceDO          原蓝票
     * @return 处理结果
     */
    private ApiResult quickRedConfirmByNumber(String systemCode, SaleInfo saleInfo, AllEQuickRedRequestDTO allEQuickRedRequestDTO,
                                              DynamicObject redConfirm, DynamicObject blueInvoiceDO) {
        // An existing order number is kept, so a retry with the same confirmation reuses it. A new
        // one is generated only when none is stored.
        String orderNo = StringUtils.isEmpty(redConfirm.getString("orderno")) ? UUID.randomUUID() : redConfirm.getString("orderno");
        redConfirm.set("orderno", orderNo);
        log.info("流水号为：{}", orderNo);
        redConfirm.set("billno", allEQuickRedRequestDTO.getSerialNo());
        redConfirm.set("systemsource", systemCode);
        //接口编码
        redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getDrawer())) {
            redConfirm.set("drawer", allEQuickRedRequestDTO.getDrawer());
        }
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getAccount())) {
            redConfirm.set("account", allEQuickRedRequestDTO.getAccount());
        }
        // The confirmation is updated before the status and invoice-number checks below. The new
        // billno, system source, interface code, drawer and account are kept even when those
        // checks then refuse the request.
        SaveServiceHelper.update(new DynamicObject[]{redConfirm});
        String confirmStatus = redConfirm.getString("confirmstatus");


        //判断状态是否可以快捷红冲
        if (!RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus)) {
            // createReturnFail builds the failure from the confirmation itself when its status
            // does not allow issuing by number.
            return ApiRedService.createReturnFail(redConfirm);
        }
        //如果发票号码不为空，下面程序不执行
        if (StringUtils.isNotEmpty(redConfirm.getString("invoiceno"))) {
            // A confirmation that already carries an invoice number has been used. Refusing here
            // keeps a second red invoice from being issued against it.
            return ApiResult.fail(ResManager.loadKDString("该红字确认单已经开具发票，请检查数据",
                    "AllEQuickRedInvoiceServiceImpl_9",
                    "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
        }
        DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
        // The red invoice is built from the confirmation together with the request DTO. Its seller
        // tax number drives the permission and login checks that follow.
        DynamicObject redDynamicObject = new PartRedService().redConfirmToInvoice(org, redConfirm, allEQuickRedRequestDTO);
        //进行权限校验
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
        //判断企业权限，不存在则报错
        boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
        // Missing issuing permission throws instead of returning, so nothing is saved for the red
        // invoice in that case.
        if (!isExist) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), redDynamicObject.getString("salertaxno")));
        }

        //判断自然人用户是否登录
        ApiResult result = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), redConfirm.getString("account"));
        // Unlike the other login checks in this class, this one passes the confirmation's own
        // account, which was set from the request above when one was given.
        if (result != null) {
            throw new MsgException(result.getErrorCode(), result.getMessage());
        }
        // The red reason and the confirmation number (infocode) come from the confirmation, not
        // the request. For example, a request reason that differs from the stored one is ignored
        // on this path.
        redDynamicObject.set("redreason", redConfirm.getString("redreason"));
        redDynamicObject.set("infocode", redConfirm.getString("number"));
        redDynamicObject.set("buyertype", "3");
        // System code "XKQJ", compared ignoring case, stores the callback interface code in
        // datahash. Every other caller stores the open-API red interface code.
        if (StringUtils.equalsIgnoreCase(systemCode, "XKQJ")) {
            redDynamicObject.set("datahash", OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode());
        } else {
            redDynamicObject.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        }
        redDynamicObject.set("systemsource", systemCode);

        log.info("quickRedConfirmByNumber：{}", blueInvoiceDO.get("cardtype"));
        redDynamicObject.set("cardtype", blueInvoiceDO.get("cardtype"));
        // The red invoice is saved before the risk-control flow runs, so a risk-control rejection
        // returns with the invoice already stored but not submitted to the queue.
        ImcSaveServiceHelper.save(redDynamicObject);

        // 执行风控规则流（红冲）
        ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(redDynamicObject, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL);
        if (riskControlResult != null) {
            return riskControlResult;
        }

        // Submission to the issuing queue is the last step. The success message means the red
        // invoice was queued, not that it has already been issued.
        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});

        return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
    }

    /**
     * Does nothing when no blue invoice matches the code and number. Otherwise the fully loaded
     * blue invoice is passed to RedConfirmBillHelper to set traveler data on the confirmation.
     */
    private void dealGetTravelerDataMethod(String invoiceCode, String invoiceNum, DynamicObject redConfirm) {
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNum);
        // Only two fields are loaded to test whether the blue invoice exists. The full record is
        // loaded by primary key only when it does. The same applies in dealGetVesselShipDataMethod.
        DynamicObject blueInvoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "invoicestatus", "invoiceamount"), qFilter.toArray());
        if (null != blueInvoiceObject) {
            blueInvoiceObject = BusinessDataServiceHelper.loadSingle(blueInvoiceObject.getPkValue(), "sim_vatinvoice");
            RedConfirmBillHelper.dealGetTravlerDataMethod(redConfirm, blueInvoiceObject);
        }
    }

    /**
     * Same two-step load as the traveler variant. The full blue invoice is handed to
     * RedConfirmBillHelper for the vessel and ship data.
     */
    private void dealGetVesselShipDataMethod(String invoiceCode, String invoiceNum, DynamicObject redConfirm) {
        QFilter qFilter = InvoiceQFilterUtil.getInvoiceByCodeAndNo(invoiceCode, invoiceNum);
        DynamicObject blueInvoiceObject = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", String.join(",", "invoicestatus", "invoiceamount"), qFilter.toArray());
        if (null != blueInvoiceObject) {
            blueInvoiceObject = BusinessDataServiceHelper.loadSingle(blueInvoiceObject.getPkValue(), "sim_vatinvoice");
            RedConfirmBillHelper.dealGetVesselShipDataMethod(redConfirm, blueInvoiceObject);
        }
    }

    /**
     * 将红字确认单的旅客信息复制到红票
     *
     * @param redDynamicObject 红票
     * @param redConfirm       红字确认单
     */
    private void dealGetTravelerDataMethod(DynamicObject redDynamicObject, DynamicObject redConfirm) {
        String specialType = redConfirm.getString("specialtype");
        // Only confirmations whose special type equals the TRAVELER code are copied. Rows are
        // appended with addNew and never cleared first, so calling this twice for the same pair
        // duplicates every traveler row.
        if (InvoiceSpecialType.InvoiceSpecialTypeEnum.TRAVELER.getCode().equals(specialType)) {
            DynamicObjectCollection travelerCollection = redConfirm.getDynamicObjectCollection("travelers");
            if (travelerCollection == null || travelerCollection.isEmpty()) {
                return;
            }
            DynamicObjectCollection dynamicObjectCollection = redDynamicObject.getDynamicObjectCollection("travelers");
            for (DynamicObject travelObject : travelerCollection) {
                DynamicObject dynamicObject = dynamicObjectCollection.addNew();
                dynamicObject.set("traveler", travelObject.getString("traveler"));
                dynamicObject.set("travelercardno", travelObject.getString("travelercardno"));
                dynamicObject.set("travelercardtype", travelObject.getString("travelercardtype"));
                dynamicObject.set("travelertransporttype", travelObject.getString("travelertransporttype"));
                dynamicObject.set("travelerstartplace", travelObject.getString("travelerstartplace"));
                dynamicObject.set("travelerendplace", travelObject.getString("travelerendplace"));
                dynamicObject.set("traveldate", travelObject.getDate("traveldate"));
                dynamicObject.set("travelerseatclass", travelObject.getString("travelerseatclass"));
            }
        }
    }

    /**
     * 根据红字确认单单号进行快捷红冲
     *
     * @param systemCode             系统来源
     * @param saleInfo               销方信息
     * @param allEQuickRedRequestDTO 请求参数
     * @param blueInvoiceDO          原蓝票
     * @return 处理结果
     */
    private ApiResult quickRedConfirmByLqNo(String systemCode, SaleInfo saleInfo, AllEQuickRedRequestDTO allEQuickRedRequestDTO,
                                            DynamicObject blueInvoiceDO) {
        String redBillNo = allEQuickRedRequestDTO.getRedInfoBillNo();
        String billNo = allEQuickRedRequestDTO.getSerialNo();
        // 先请求获取到UUID，然后再根据UUID去获取红字确认单的明细信息
        RedConfirmDownloadHeadRequest downloadRequest = new RedConfirmDownloadHeadRequest();
        // The head query names the seller both as seller and as querying taxpayer, with the
        // confirmation number as the key. Its result only supplies the UUID needed for the detail
        // query below.
        downloadRequest.setYhjslx("0");
        downloadRequest.setXsfmc(saleInfo.getSaleName());
        downloadRequest.setXsfnsrsbh(saleInfo.getSaleTaxNo());
        downloadRequest.setHzfpxxqrdbh(redBillNo);
        downloadRequest.setNsrsbh(saleInfo.getSaleTaxNo());
        RedConfirmDownloadHeadResponse downloadResponse = RedConfirmBillHelper.queryRedConfirmListByLq(downloadRequest);
        List<RedConfirmDownloadHeadItem> list = downloadResponse.getList();
        // An empty list means the Leqi platform knows no confirmation with this number, and
        // nothing is saved locally.
        if (list == null || list.isEmpty()) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("通过编号未查询到红字确认单信息",
                    "AllEQuickRedInvoiceServiceImpl_11",
                    "imc-sim-webapi", new Object[0]));
        }
        RedConfirmDetailRequest detailRequest = new RedConfirmDetailRequest();
        detailRequest.setNsrsbh(saleInfo.getSaleTaxNo());
        detailRequest.setXsfnsrsbh(saleInfo.getSaleTaxNo());
        // Only the first listed item's UUID is used. Any further entries for the same number are
        // ignored.
        detailRequest.setUuid(list.get(0).getUuid());
        detailRequest.setHzqrdbh(redBillNo);
        RedConfirmDetailResponse detailResponse = RedConfirmBillHelper.queryRedConfirmDetailByLq(detailRequest);
        DynamicObject org = TaxUtils.getOrgDynamicObject(saleInfo.getOrgId());
        QFilter filter = new QFilter("number", "=", detailResponse.getHzfpxxqrdbh());
        // Loading with no fields only tests whether a local confirmation with the platform's
        // number exists. The full record is then loaded by primary key.
        DynamicObject redConfirm = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "", filter.toArray());
        if (redConfirm != null) {
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");

            String totalRemark = allEQuickRedRequestDTO.getRemark();
            if (StringUtils.isNotBlank(totalRemark)) {
                redConfirm.set("remark", totalRemark);
            }
            PartRedService.setAddrBankInfo(redConfirm, allEQuickRedRequestDTO);
            // Same billno rule as in processer: a blank billno takes the serial number, and a
            // different one is refused unless source is "4". The billno is overwritten with the
            // serial number again further down before saving.
            String redConfirmBillNo = redConfirm.getString("billno");
            if (StringUtils.isEmpty(redConfirmBillNo)) {
                redConfirm.set("billno", allEQuickRedRequestDTO.getSerialNo());
            } else if (!redConfirmBillNo.equals(allEQuickRedRequestDTO.getSerialNo())) {
                //来源不为4的确认单，流水号不一致时进行提示
                if (!"4".equals(redConfirm.getString("source"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
                }
            }
        } else {
            log.info(String.format("不存在的红字确认单数据：%s，新增红字确认单", detailResponse.getHzfpxxqrdbh()));
            // A confirmation missing locally is created from the detail response and marked with
            // source "4". That marking lets a later request with another serial number reuse it
            // past the billno checks.
            redConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
            DynamicObjectUtil.bean2DynamicObject(detailResponse, redConfirm);
            if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getRemark())) {
                redConfirm.set("remark", allEQuickRedRequestDTO.getRemark());
            }
            redConfirm.set("orderno", UUID.randomUUID());
            redConfirm.set("applicant", RedInfoConstant.ApplicantEnum.SALER.getCode());
            redConfirm.set("source", "4");
            redConfirm.set("enable", "1");
            redConfirm.set("status", BillStatusEnum.NO_APPROVAL_REQUIRED.getCode());
            redConfirm.set("creator", RequestContext.get().getUserId());
            // The total is the red amount plus the red tax from the response, for example -100
            // plus -13 gives -113.
            redConfirm.set("totalamount", detailResponse.getHzcxje().add(detailResponse.getHzcxse()));
            redConfirm.set("hsbz", "0");
            PartRedService.setAddrBankInfo(redConfirm, allEQuickRedRequestDTO);
            //是否已开红字发票标志：Y 已开红字发票；N 未开红字发票；
            if (StringUtils.equalsIgnoreCase(detailResponse.getYkjhzfpbz(), "Y")) {

                // The issue status depends only on whether the platform's flag equals "Y" ignoring
                // case. Any other value, including null, sets "2".
                redConfirm.set("issuestatus", "0");
            } else {
                redConfirm.set("issuestatus", "2");
            }
            if (StringUtils.isNotEmpty(detailResponse.getLzkprq())) {
                redConfirm.set("originalissuetime", DateUtils.handleDate(detailResponse.getLzkprq()));
            }
            redConfirm.set("org", org);
            redConfirm.set("useorg", org);
            redConfirm.set("createorg", org);
            redConfirm.set("ctrlstrategy", "7");
            redConfirm.set("billno", billNo);
            // The special type is mapped from the platform's code and stored as both the current
            // and the original special type.
            String specialType = InvoiceSpecialType.InvoiceSpecialTypeEnum.getCodeByLqCode(detailResponse.getLzfpTdyslxDm());
            redConfirm.set("specialtype", specialType);
            redConfirm.set("originalspecialtype", specialType);
            redConfirm.set("buyeremail", allEQuickRedRequestDTO.getBuyerRecipientMail());
            redConfirm.set("buyerphone", allEQuickRedRequestDTO.getBuyerRecipientPhone());
            // 填写明细
            DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");

            // Detail rows come from the bean mapping above. Each gets a 1-based sequence, a
            // tax-inclusive amount and, when the quantity is non-zero, a unit price at 8 decimals
            // rounded half-up. Amount -100, tax -13 and quantity -2 give -113 and 56.50000000,
            // while a null or zero quantity leaves the unit price unset.
            for (int i = 0; i < redConfirmItems.size(); i++) {
                DynamicObject redConfirmItem = redConfirmItems.get(i);
                redConfirmItem.set("seq", i + 1);
                // 计算含税金额
                BigDecimal amount = redConfirmItem.getBigDecimal("amount");
                BigDecimal tax = redConfirmItem.getBigDecimal("tax");
                BigDecimal taxAmount = amount.add(tax);
                redConfirmItem.set("taxamount", taxAmount);
                BigDecimal num = redConfirmItem.getBigDecimal("num");
                if (!MathUtils.isNullOrZero(num)) {
                    BigDecimal taxUnitPrice = taxAmount.divide(num, 8, BigDecimal.ROUND_HALF_UP);
                    redConfirmItem.set("taxunitprice", taxUnitPrice);
                }
                redConfirmItem.set("rowtype", "0");
                redConfirmItem.set("taxpremark", "0");
            }
        }

        // 根据原蓝票得到旅客运输信息和船舶段信息
        String invoiceCode = allEQuickRedRequestDTO.getInvoiceCode();
        // The null test here differs from processer's empty test. An empty but non-null invoiceNum
        // is still used as the number, whereas processer would have kept invoiceNo.
        String invoiceNum = allEQuickRedRequestDTO.getInvoiceNum() == null ? allEQuickRedRequestDTO.getInvoiceNo() : allEQuickRedRequestDTO.getInvoiceNum();
        dealGetTravelerDataMethod(invoiceCode, invoiceNum, redConfirm);
        dealGetVesselShipDataMethod(invoiceCode, invoiceNum, redConfirm);

        // 判断货物或者劳务名称是否相同
        List<RedConfirmDetailItemResponse> hzqrxxmxList = detailResponse.getHzqrxxmxList();
        boolean goodsNameIsSame = false;
        // goodsnamesame becomes "Y" as soon as any one line has getXmmc equal to getHwhyslwfwmc
        // and a blank getSpfwjc. A null getXmmc on any line checked before that match would throw.
        for (RedConfirmDetailItemResponse detail : hzqrxxmxList) {
            if (detail.getXmmc().equals(detail.getHwhyslwfwmc()) && StringUtils.isBlank(detail.getSpfwjc())) {
                goodsNameIsSame = true;
                break;
            }
        }
        // These fields are set for new and existing confirmations alike, so an existing local
        // confirmation always takes the platform's current status.
        redConfirm.set("goodsnamesame", goodsNameIsSame ? "Y" : "N");
        redConfirm.set("uploadstatus", "1");
        redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        redConfirm.set("systemsource", systemCode);
        redConfirm.set("confirmstatus", detailResponse.getHzqrxxztDm());
        InvoiceType invoiceTypeByLq = RedConfirmBillHelper.getInvoiceTypeByLq(detailResponse.getLzfphm(), detailResponse.getLzfppzDm(), detailResponse.getSfzzfpbz());
        // 根据蓝字发票信息匹配发票类型
        redConfirm.set("originalinvoicetype", invoiceTypeByLq.getTypeCode());
        // The red confirmation is a special invoice when the original type is a paper special or a
        // digital special invoice, and a normal one otherwise.
        if (!InvoiceUtils.isSpecialInvoice(invoiceTypeByLq.getTypeCode()) && !InvoiceUtils.isAllESpecialInvoice(invoiceTypeByLq.getTypeCode())) {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
        } else {
            redConfirm.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
        }
        if (StringUtils.isNotEmpty(detailResponse.getLrrq())) {
            redConfirm.set("uploaddate", DateUtils.handleDate(detailResponse.getLrrq()));
        }
        if (StringUtils.isNotEmpty(detailResponse.getHzkprq())) {
            redConfirm.set("issuetime", DateUtils.handleDate(detailResponse.getHzkprq()));
        }
        if (StringUtils.isNotEmpty(detailResponse.getQrrq())) {
            redConfirm.set("confirmdate", DateUtils.handleDate(detailResponse.getQrrq()));
        }
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getDrawer())) {
            redConfirm.set("drawer", allEQuickRedRequestDTO.getDrawer());
        }
        // billno is set once more so that even a reused source-"4" confirmation with a different
        // serial number is saved under this request's serial.
        redConfirm.set("billno", allEQuickRedRequestDTO.getSerialNo());
        // Saving runs the "save" operation, not a plain update. Its failure throws with the
        // operation's error message, and no red invoice is built.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                new DynamicObject[]{redConfirm}, null);
        if (!operationResult.isSuccess()) {
            throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
        }
        String confirmStatus = detailResponse.getHzqrxxztDm();
        //判断状态是否是不用确认或者确认
        if (RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus)) {
            // The status check uses the platform's status code. A confirmation that already has a
            // red invoice number on the platform is refused instead of being issued again.
            if (StringUtils.isEmpty(detailResponse.getHzfphm())) {
                // The red invoice is saved and queued directly, with no risk-control call as in
                // quickRedConfirmByNumber. Its red reason and confirmation number come from the
                // platform's detail response.
                DynamicObject redDynamicObject = new PartRedService().redConfirmToInvoice(org, redConfirm, allEQuickRedRequestDTO);
                //进行权限校验
                DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
                //判断企业权限，不存在则报错
                boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
                if (!isExist) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), redDynamicObject.getString("salertaxno")));
                }
                //判断自然人用户是否登录
                ApiResult result = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), "");
                if (result != null) {
                    throw new MsgException(result.getErrorCode(), result.getMessage());
                }
                //乐企返回红字原因代码
                redDynamicObject.set("redreason", detailResponse.getChyyDm());
                redDynamicObject.set("infocode", detailResponse.getHzfpxxqrdbh());

                redDynamicObject.set("buyertype", "3");
                redDynamicObject.set("cardtype", blueInvoiceDO.get("cardtype"));
                // The blue invoice's card type is copied before saving. The login check above used
                // an empty account, not the request's.
                ImcSaveServiceHelper.save(redDynamicObject);
                IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});
                return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
            } else {
                //如果发票号码不为空，下面程序不执行
                return ApiResult.fail(ResManager.loadKDString("该红字确认单已经开具发票，请检查数据",
                        "AllEQuickRedInvoiceServiceImpl_9",
                        "imc-sim-webapi", new Object[0]), ApiErrCodeEnum.NON_INV_CODE_NUM.getCode());
            }
        } else {
            return ApiRedService.createReturnFail(redConfirm);
        }

    }

    /**
     * 流水号已存在红票时的处理，未开具成功的重新提交
     *
     * @param billNo 流水号
     * @return 处理结果，不存在时为null
     */
    private ApiResult existWaitInvoice(String billNo) {

        // Only red invoices with this serial number are matched. loadSingle returns at most one
        // even if several share the number.
        QFilter filter = new QFilter("billno", "=", billNo);
        filter.and("issuetype", "=", IssueType.RED_INVOICE.getTypeCode());
        DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", false), filter.toArray());
        if (invoiceDO != null) {
            String issueStatus = invoiceDO.getString("issuestatus");
            String issueType = invoiceDO.getString("issuetype");
            //红票未开具成功时重新提交
            if (!StringUtils.equals(issueStatus, IssueStatusEnum.ok.getCode())) {

                // 执行风控规则流（红冲）
                ApiResult riskControlResult = BillRiskControlService.riskControlSingleApi(invoiceDO, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_REVERSAL);
                // An unfinished red invoice is resubmitted only after the risk-control flow and
                // the login check both pass. Either failure is returned and the invoice is left as
                // stored.
                if (riskControlResult != null) {
                    return riskControlResult;
                }
                //判断用户是否登录
                ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDO.getString("salertaxno"), "");
                if (result != null) {
                    return result;
                }


                // The stored invoice is queued again as it is. None of the new request's fields
                // are applied to it.
                IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDO});
                return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
            } else if (StringUtils.equals(issueType, IssueType.RED_INVOICE.getTypeCode())) {
                // A red invoice already issued with this serial number, whose issue type is the
                // red type the filter requires, ends the request as a duplicate.
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
            }
        }
        // Null tells processer that no red invoice uses this serial number yet, so validation
        // continues.
        return null;
    }


    /**
     * Builds a waiting red invoice from a confirmation and queues it, reporting failure only by
     * exception. It copies the address and bank fields (not phone or account) from the
     * confirmation and the card type from the blue invoice.
     */
    private void commitInvoice(String systemCode, DynamicObject redConfirm, AllEQuickRedRequestDTO allEQuickRedRequestDTO, DynamicObject blueInvoiceDO) {
        DynamicObject redDynamicObject = RedConfirmBillHelper.createWaitInvoice(redConfirm);
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getRemark())) {
            redDynamicObject.set("remark", allEQuickRedRequestDTO.getRemark());
        }
        log.info("quickRedConfirmByNumber：{}", blueInvoiceDO.get("cardtype"));
        redDynamicObject.set("cardtype", blueInvoiceDO.get("cardtype"));
        redDynamicObject.set("billno", allEQuickRedRequestDTO.getSerialNo());
        redDynamicObject.set("saleraddr", redConfirm.getString("saleraddr"));
        redDynamicObject.set("salerbank", redConfirm.getString("salerbank"));
        redDynamicObject.set("buyeraddr", redConfirm.getString("buyeraddr"));
        redDynamicObject.set("buyerbank", redConfirm.getString("buyerbank"));
        //红冲接口增加邮件手机号字段
        if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getBuyerRecipientMail()) || StringUtils.isNotBlank(allEQuickRedRequestDTO.getBuyerRecipientPhone())) {
            // When either contact value is present both are written, and trimToEmpty turns the
            // missing one into an empty string. With only an email, for example, buyerphone
            // becomes "".
            redDynamicObject.set("buyerphone", StringUtils.trimToEmpty(allEQuickRedRequestDTO.getBuyerRecipientPhone()));
            redDynamicObject.set("buyeremail", StringUtils.trimToEmpty(allEQuickRedRequestDTO.getBuyerRecipientMail()));
        }
        DynamicObject epInfo = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo", "", new QFilter("number", "=", redDynamicObject.getString("salertaxno")).toArray());
        //判断企业权限，不存在则报错
        boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);
        if (!isExist) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), redDynamicObject.getString("salertaxno")));
        }
        //判断自然人用户是否登录
        ApiResult result = ApiAllEHelper.alleLoginCheck(redDynamicObject.getString("salertaxno"), "");
        if (result != null) {
            throw new MsgException(result.getErrorCode(), result.getMessage());
        }
        // The red reason comes from the request, unlike quickRedConfirmByNumber, which takes it
        // from the confirmation.
        redDynamicObject.set("redreason", allEQuickRedRequestDTO.getRedReason());

        redDynamicObject.set("buyertype", "3");
        if (StringUtils.equalsIgnoreCase(systemCode, "XKQJ")) {
            redDynamicObject.set("datahash", OpenApiCallbackInterfaceCodeEnum.INVOICE_RED.getCode());
        } else {
            redDynamicObject.set("datahash", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
        }
        redDynamicObject.set("systemsource", systemCode);
        // The invoice is saved before it is queued, so a queueing failure leaves it stored without
        // having been submitted.
        ImcSaveServiceHelper.save(redDynamicObject);

        IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{redDynamicObject});

    }

    /**
     * 根据蓝票信息红冲
     *
     * @param systemCode             系统来源
     * @param allEQuickRedRequestDTO 请求参数
     * @param blueInvoiceDO          原蓝票
     * @return 处理结果
     */
    private ApiResult allEQuickRedInvoiceByInvoiceNo(String systemCode, AllEQuickRedRequestDTO allEQuickRedRequestDTO, DynamicObject blueInvoiceDO) {
        // Reuses or creates the confirmation whose billno is the request's serial number. It
        // submits the confirmation when needed and issues the red invoice only if the resulting
        // status allows issuing by number.
        log.info("根据原蓝票号码快捷红冲：{}", JSON.toJSONString(allEQuickRedRequestDTO));
        // 按照流水号获取已有的红字确认单，没有则生成
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", "", new QFilter("billno", "=", allEQuickRedRequestDTO.getSerialNo()).toArray());
        // More than one confirmation under one serial number is ambiguous, so the request is
        // refused without choosing one.
        if (redConfirms != null && redConfirms.length > 1) {
            return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_MORE_FAIL.getMsg(), allEQuickRedRequestDTO.getSerialNo()));
        }
        DynamicObject redConfirm;
        if (redConfirms != null && redConfirms.length == 1) {
            // 取用流水号已经存在的确认单
            redConfirm = redConfirms[0];
            // load was called with no fields, so the confirmation is reloaded in full by primary
            // key before it is changed.
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            String totalRemark = allEQuickRedRequestDTO.getRemark();
            if (StringUtils.isNotBlank(totalRemark)) {
                redConfirm.set("remark", totalRemark);
            }
            PartRedService.setAddrBankInfo(redConfirm, allEQuickRedRequestDTO);
            if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getDrawer())) {
                redConfirm.set("drawer", allEQuickRedRequestDTO.getDrawer());
            }
            // Since the confirmation was found by this billno, a stored value differing from the
            // serial number is not expected. The check mirrors the one in processer without the
            // source exception.
            String redConfirmBillNo = redConfirm.getString("billno");
            if (StringUtils.isEmpty(redConfirmBillNo)) {
                redConfirm.set("billno", allEQuickRedRequestDTO.getSerialNo());
            } else if (!redConfirmBillNo.equals(allEQuickRedRequestDTO.getSerialNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getCode(), String.format(ApiErrCodeEnum.REDCONFIRMBILL_BILLNO_FAIL.getMsg(), redConfirmBillNo));
            }
        } else {
            // billno and orderno are set on the blue invoice only in memory, as input to
            // formatRedConfirm. The new confirmation shares the generated order number.
            blueInvoiceDO.set("billno", allEQuickRedRequestDTO.getSerialNo());
            String orderNo = UUID.randomUUID();
            blueInvoiceDO.set("orderno", orderNo);
            //生成红字确认单(sim_red_confirm_bill)
            redConfirm = RedConfirmBillHelper.formatRedConfirm(allEQuickRedRequestDTO.getSerialNo(), orderNo, allEQuickRedRequestDTO.getRedReason(), blueInvoiceDO, allEQuickRedRequestDTO.getAccount());
            // The new confirmation takes its system source, remark, contacts, address and bank
            // data, interface code and drawer from the request, then is saved through the "save"
            // operation. A failed save throws.
            redConfirm.set("billno", allEQuickRedRequestDTO.getSerialNo());
            redConfirm.set("systemsource", systemCode);
            if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getRemark())) {
                redConfirm.set("remark", allEQuickRedRequestDTO.getRemark());
            }
            redConfirm.set("buyeremail", allEQuickRedRequestDTO.getBuyerRecipientMail());
            redConfirm.set("buyerphone", allEQuickRedRequestDTO.getBuyerRecipientPhone());
            PartRedService.setAddrBankInfo(redConfirm, allEQuickRedRequestDTO);
            redConfirm.set("interfacecode", OpenApiInterfaceCodeEnum.ALLE_INVOICE_RED.getCode());
            if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getDrawer())) {
                redConfirm.set("drawer", allEQuickRedRequestDTO.getDrawer());
            }
            OperationResult operationResult = OperationServiceHelper.executeOperate("save", "sim_red_confirm_bill",
                    new DynamicObject[]{redConfirm}, null);
            if (!operationResult.isSuccess()) {
                throw new MsgException(ApiErrCodeEnum.NON_INV_CODE_NUM.getCode(), OperationConstant.getErrorMsg(operationResult));
            }
        }
        // The confirmation is submitted when it was never uploaded ("1" marks uploaded) or when
        // its status is listed in validConfirmStatus. Otherwise the stored status is used as it
        // is.
        if (!"1".equals(redConfirm.getString("uploadstatus")) || RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
            if (StringUtils.isNotBlank(allEQuickRedRequestDTO.getAccount())) {
                redConfirm.set("account", allEQuickRedRequestDTO.getAccount());
            }
            ApiResult result = RedConfirmBillHelper.submit(redConfirm);
            if (result != null) {
                //提交失败的确认单进行删除处理
                DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType("sim_red_confirm_bill"), new Object[]{redConfirm.getPkValue()});
                // The delete above is not limited to newly created confirmations. A confirmation
                // reused from an earlier request with this serial number is deleted too when
                // submission fails.
                log.info(String.format("申请红字确认单返回：%s", JSON.toJSONString(result)));
                return result;
            }
        }
        // The status is read from the confirmation object after any submission above, so it
        // reflects what submit left on that object.
        String confirmStatus = redConfirm.getString("confirmstatus");
        //判断状态是否是不用确认或者确认
        if (RedConfirmStatusEnum.isQuickRedByNumber(confirmStatus)) {
            // The confirmation was accepted without further confirmation, so the red invoice is
            // built and queued right away. Errors from commitInvoice surface as exceptions.
            log.info("生成红字确认单，并且税局返回无需确认：{}", redConfirm.getString("number"));
            commitInvoice(systemCode, redConfirm, allEQuickRedRequestDTO, blueInvoiceDO);
            return ResponseVo.success(ResManager.loadKDString("提交红冲成功", "AllEQuickRedInvoiceServiceImpl_10", "imc-sim-webapi", new Object[0]));
        } else {
            // Any status that does not allow issuing yet returns the failure built from the
            // confirmation. The saved confirmation is kept for a later request.
            return ApiRedService.createReturnFail(redConfirm);
        }
    }

    /**
     * 获取发票的SaleInfo信息，真实税号，开票组织名称和组织id
     *
     * @param orgCode  组织code
     * @param taxNo    组织税号
     * @return 销方信息
     */
    private SaleInfo getSaleInfo(String orgCode, String taxNo) {
        // The org is resolved either by org code or by tax number, and the SaleInfo with the
        // seller tax number, name and org id comes from that org.
        DynamicObject orgDynamicObject;
        // A non-blank org code wins even when a tax number is also sent. The seller tax number
        // used later then comes from the org, not from the request.
        if (StringUtils.isNotBlank(orgCode)) {
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(orgCode);
        } else {
            // With neither identifier the method throws NON_SELLER_INFO instead of returning,
            // which ends processer by exception.
            if (StringUtils.isEmpty(taxNo)) {
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(),
                        ResManager.loadKDString("企业税号为空，请检查数据", "AllEQuickRedInvoiceServiceImpl_15",
                                "imc-sim-webapi", new Object[0]));
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(taxNo);
        }
        // The SaleInfo's tax number is what processer compares with the blue invoice's seller and
        // uses for the channel, login and Leqi queries.
        return TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
    }

}
