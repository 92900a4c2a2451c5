/*
 * Accepts a JSON batch of bills in the newer request format and stores each one as a
 * `sim_original_bill` record. Each `BillNewVo` is converted into the older `BillVo` by the
 * `dealConvert…` methods, then checked, matched and validated, and finally written through
 * `DynamicObjectUtil`. `processer` holds a distributed lock for the whole run and loops over the
 * bills twice. The first loop does cheap per-bill checks and detects re-pushed or discarded bills.
 * The second loop builds, validates and enriches the records to save. Two pieces of state are
 * shared: `billNewVoMap`, keyed by bill number, lets `dealSetFieldValueMethod` write the
 * new-format-only fields after the generic conversion; the `autoInvoice` and `autoMerge` sets
 * collect bills for automatic issuing once saving and risk control have run.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvoiceTypeNewEnum;
import kd.imc.bdm.common.dto.AgriculGoodsInfoVo;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailNewVo;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillNewVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.dto.EstateSaleCoBuyer;
import kd.imc.bdm.common.dto.EstateSaleInfo;
import kd.imc.bdm.common.dto.OriginInvoiceInfoVo;
import kd.imc.bdm.common.dto.allelespecial.BillEstateSaleInfoVo;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.OriginalBillValidateHelper;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Overrides only the entry point of `BillPushServiceImpl` and reuses its helpers, such as
 * `wrapOrgId`, `goodsMapping`, `wrapDataByAutoInvoice` and `executeAutoIssueInvoice`, so the rest
 * of the push pipeline stays the same for the new format.
 */
public class BillPushNewServiceImpl extends BillPushServiceImpl {

    private static final Log LOGGER = LogFactory.getLog(BillPushNewServiceImpl.class);

    /**
     * Every early return happens before anything is saved, so a rejected batch leaves no partial
     * records. Any exception is turned into a failed `ApiResult` rather than thrown, and the lock
     * is released in `finally` on every path.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        DLock lock = null;
        long startTime = System.currentTimeMillis();
        try {
            // Malformed JSON raises a `JSONException` here. The outer handler reports it with the
            // data-conversion message instead of the generic retry message.
            List<BillNewVo> billNewVos = JSON.parseArray(requestVo.getData(), BillNewVo.class);
            if (CollectionUtils.isEmpty(billNewVos)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(),
                        ResManager.loadKDString("单据数据未传入", "BillPushServiceImpl_0", "imc-sim-webapi"));
            }
            LOGGER.info("BillPushNewServiceImpl, 接收到订单数量:{}", billNewVos.size());
            // 公共校验
            ApiResult errorResult = OriginalBillValidateHelper.dealValidateBillNewVoMethod(billNewVos);
            if (errorResult != null) {
                return errorResult;
            }
            // Conversion adds exactly one `BillVo` per `BillNewVo`, in the same order, so `bills`
            // is non-empty whenever `billNewVos` was non-empty.
            List<BillVo> bills = new ArrayList<>(billNewVos.size());
            // 转换为老的BillVo对象
            dealConvertBillVoMethod(bills, billNewVos);
            // 分组方便后面取值
            Map<String, BillNewVo> billNewVoMap = new HashMap<>(billNewVos.size());
            // Keyed by bill number so `dealSetFieldValueMethod` can find the source request object
            // for each built record. If a bill number appears twice, the later entry wins.
            dealGroupBillNewVoMethod(billNewVoMap, billNewVos);

            // Handed to `validBillSeller` as the seller invoice setting; it is not assigned
            // anywhere else in this method.
            DynamicObject sellerInvoiceSetting = null;
            // Filled by wrapDataByAutoInvoice and passed to executeAutoIssueInvoice.
            Set<Object> autoInvoice = new HashSet<>(bills.size());
            Set<Object> autoMerge = new HashSet<>(bills.size());
            Set<String> billNos = new HashSet<>(bills.size());
            // `updateList` holds stored records returned for discarded bills, and `updateNo` holds
            // their bill numbers. These bills are updated instead of inserted and skip the second
            // loop's building and validation.
            ArrayList<DynamicObject> updateList = Lists.newArrayList();
            ArrayList<DynamicObject> saveList = Lists.newArrayList();
            ArrayList<String> updateNo = Lists.newArrayList();
            // Bill numbers whose validation message says they were already pushed; the second loop
            // skips them entirely.
            ArrayList<String> alreadyPushNo = Lists.newArrayList();
            Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(bills.size());
            // The first bill stands in for the whole batch: it supplies the lock key, the org used
            // for title settings, invoice-type management and drawer strategies, and the
            // `condition` flag for goods matching.
            BillVo billVo = bills.get(0);
            if (StringUtils.isEmpty(billVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }
            // 判断有权限的组织
            Set<Long> hasPermOrgs = new HashSet<>(bills.size());
            // The lock key is the first bill's seller tax number followed by its bill number.
            // `tryLock` waits up to 1000 ms; if another request holds the key, the call returns
            // the "being handled" error without touching data.
            lock = DLock.create("BILL_PUSH_" + billVo.getSellerTaxpayerId() + billVo.getBillNo());
            if (!lock.tryLock(1000L)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }
            for (BillVo bill : bills) {
                // Normalises the buyer tax number in place: null becomes empty, every space is
                // removed and letters are upper-cased. For example " 91ab 12 " becomes "91AB12".
                // The length limit of 20 is checked on the normalised value.
                bill.setBuyerTaxpayerId(StringUtils.defaultString(bill.getBuyerTaxpayerId()).replaceAll(" ", "").toUpperCase());
                if (bill.getBuyerTaxpayerId().length() > 20) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(),
                            ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
                }
                // 此时的银行和账号处于粘连的状态，需取出来进行分割校验
                String buyerBankAndAccount = bill.getBuyerBankAndAccount();
                if (StringUtils.isNotBlank(buyerBankAndAccount)) {
                    // Bank name and account arrive joined together, built that way by
                    // `dealSetSellerBuyerFieldMethod`. The helper splits them, and the pair's
                    // value is treated as the account number, which is rejected above 50
                    // characters.
                    Pair<String, String> bankAndAccount = AddressSplitHelper.splitBankAndName(buyerBankAndAccount);
                    String buyerBankNo = bankAndAccount.getValue();
                    if (kd.bos.dataentity.utils.StringUtils.isNotBlank(buyerBankNo)
                            && buyerBankNo.length() > 50) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(),
                                ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
                    }
                }
                if (bill.getBillDetail() == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(),
                            ResManager.loadKDString("传入明细为空或明细格式不是billDetail", "BillPushServiceImpl_2", "imc-sim-webapi"));
                }

                // The detail-row limit is checked before any lookup, so an oversized bill fails
                // quickly and the message reports both the bill number and the configured maximum.
                if (!ApiConfig.checkDetailLimit(bill.getBillDetail().size())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s 明细推送超过处理最大值，当前最大值：%2$s。如需调整请，前往发票云开票设置页面进行配置。",
                                            "BillPushServiceImpl_3", "imc-sim-webapi"),
                                    bill.getBillNo(), ApiConfig.getDetailLimit()));
                }
                // 设置单据组织
                wrapOrgId(bill, requestVo.getBusinessSystemCode());
                try {
                    // `hasPermOrgs` remembers orgs already handled in this request, so the
                    // permission parameter and check run at most once per org. The org is added
                    // even when the parameter is off, which skips the parameter lookup for later
                    // bills of the same org.
                    if (!hasPermOrgs.contains(bill.getOrgId()) && SystemParameterHelper.getSimParameterBoolean(bill.getOrgId(), "billpush_check_perm")) {
                        PermissionHelper.checkPermission("sim", "sim_original_bill", bill.getOrgId(), ImcPermItemEnum.ITEM_NEW);
                    }
                } catch (KDBizException e) {
                    // A failed permission check becomes error code "19999" carrying the helper's
                    // message, instead of reaching the generic handler.
                    return ResponseVo.fail("19999", e.getMessage());
                }
                hasPermOrgs.add(bill.getOrgId());
                String sellerTaxNo = bill.getSellerTaxpayerId();
                String invoiceType = bill.getInvoiceType();
                // 设置单据电子纸质标识
                if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    bill.setIsElePaper("1");
                }
                //校验是不是废弃重推的申请单
                ApiResult apiResult = BillValidResultController.handleValidResult(bill);
                if (!apiResult.getSuccess()) {
                    return apiResult;
                }
                String msg = ResManager.loadKDString("开票申请单推送成功", "BillValidResultController_3", "imc-sim-service");
                // An already-pushed bill is recognised only by comparing the result message with
                // the same localized success text. A change to that resource text would stop the
                // bill from being skipped.
                if (msg.equals(apiResult.getMessage())) {
                    alreadyPushNo.add(bill.getBillNo());
                }
                //如果是废弃单据，则需要更新原单
                if (apiResult.getData() != null
                        && kd.bos.dataentity.utils.StringUtils.isNotBlank(apiResult.getData())) {
                    updateList.add((DynamicObject) apiResult.getData());
                    updateNo.add(bill.getBillNo());
                }
            }
            // The `finally` block makes sure the material cache filled during goods matching is
            // cleared even when matching or title setup throws.
            try {
                DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(billVo.getOrgId());
                // Title mapping applies only when the org has a title setting and its bill-push
                // mapping flag is on. A missing setting counts as off, but it is still passed to
                // `matchInvTitle`.
                boolean isOpenTitleMapping = invTitleSetting != null
                        && invTitleSetting.getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
                InvTitleMatchHelper.setAsstactInfo(bills, isOpenTitleMapping);
                InvTitleMatchHelper.matchInvTitle(bills, isOpenTitleMapping, invTitleSetting);
                BillValidaterHelper.setSaleInfoByTaxNo(bills);
                // With `condition` set, the material helper is primed for the whole bill list.
                // Otherwise goods info is loaded only when `getLoadTag` says a pushed material
                // needs it, and the empty map from above is used when it doesn't.
                if (billVo.getCondition()) {
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    // 按需加载推送物料对应的商品信息
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);
                    if (isLoad) {
                        // 查询物料
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                    }
                }
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());
                // Maps details to goods and tax codes using the first bill's org config for every
                // bill. `billNos` is passed in, so the matcher sees the same set that validation
                // later grows.
                goodsMapping(bills, billNos, pushGoodsInfoData, billVo.getCondition(), bills.get(0).getOrgId(), invItemConfig);
                // 优惠政策标识为空时默认为0
                bills.stream().flatMap(bill -> bill.getBillDetail().stream()).forEach(detailVo -> {
                    if (kd.bos.dataentity.utils.StringUtils.isBlank(detailVo.getPrivilegeFlag())) {
                        detailVo.setPrivilegeFlag(0);
                    }
                });
            } finally {
                MaterialInfoUtil.clear();
            }
            long goodsMatchTime = System.currentTimeMillis();
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - startTime));
            boolean billFromScan = false;
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Invoice-type rules are loaded once for the batch, limited to `sourcetype` "0". They
            // are ordered by ascending priority, then descending control strategy, which is the
            // order `matchInvoiceType` receives them in.
            QFilter qFilter = ImcBaseDataHelper.getInvoiceTypeManage(billVo.getOrgId())
                    .and("sourcetype", "=", "0");
            DynamicObject[] invoiceTypeManage = BusinessDataServiceHelper.load("bdm_invoicetype_manage",
                    String.join(",", "filter_tag", "invoicetype"), qFilter.toArray(),
                    String.format("%s asc, %s desc", "priority", "ctrlstrategy"));
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(billVo.getOrgId());
            // An unsaved strategy object with drawer strategy "1,1,1". It is passed to
            // `matchDrawer` with the org's strategies on every bill.
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
            // Shared across all bills so `RedInfoHelper.checkInfoCode` can compare info codes
            // between bills of the same request.
            HashMap<String, String> infoCodeMap = Maps.newHashMapWithExpectedSize(bills.size());
            for (BillVo bill : bills) {
                // Already-pushed bills produce nothing to save or update, and they are not added
                // to the auto-issue sets.
                if (alreadyPushNo.contains(bill.getBillNo())) {
                    continue;
                }
                // 记录原始购方信息
                bill.setOriBuyerName(bill.getBuyerName());
                bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
                bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
                bill.setSystemSource(requestVo.getBusinessSystemCode());
                // 单据来源为空默认为 '2'
                if (StringUtils.isBlank(bill.getBillSource())) {
                    // Bills with no source are stored with source "2".
                    bill.setBillSource("2");
                    // 特殊单据来源设定避免自开
                } else if ("5".equals(bill.getBillSource())
                        || "7".equals(bill.getBillSource())) {
                    // Sources "5" and "7" turn off automatic issuing for the bill. They also set
                    // `billFromScan`, which makes the end of the method return a scan link instead
                    // of auto-issuing anything in the batch.
                    bill.setAutoInvoice(0);
                    billFromScan = true;
                }
                saveOriginalItemData(bill);
                // For a discarded bill, only the stored record with the same bill number is
                // registered for auto-issuing. No validation or field building runs for it.
                if (updateNo.contains(bill.getBillNo())) {
                    for (DynamicObject dynamicObject : updateList) {
                        if (dynamicObject.getString("billno").equals(bill.getBillNo())) {
                            wrapDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicObject);
                        }
                    }
                } else {
                    // The seller must exist as an enterprise record keyed by its tax number. This
                    // record is also passed to `validBillSeller` below.
                    DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                            PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                            new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());
                    if (null == enterpriseBaseInfoDynamicObject) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                                String.format(
                                        ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "BillPushServiceImpl_4",
                                                "imc-sim-webapi"),
                                        bill.getBillNo(), bill.getSellerTaxpayerId()));
                    }
                    String originalDrawer = bill.getDrawer();
                    // A temporary record built only so the matcher can work on a `DynamicObject`.
                    // It is never saved; only its `drawer`, `payee` and `reviewer` values are read
                    // back.
                    DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(bill,
                            BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                    boolean isEtaxInvoice = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
                    // The account-based drawer lookup is used only for fully electronic or
                    // electronic-paper invoices with an account, on sellers outside the channel
                    // that `isLqptChannel` detects. In every other case the strategy matcher picks
                    // the drawer.
                    if (StringUtils.isNotBlank(bill.getAccount()) && isEtaxInvoice
                            && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                        // 使用account匹配开票人
                        bill.setDrawer(AllEleAuthHelper.getDrawerByAccount(bill.getSellerTaxpayerId(), bill.getAccount()));
                    } else {
                        // 按开票人策略匹配开票人
                        billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
                        bill.setDrawer(originalBill.getString("drawer"));
                    }
                    // `payee` and `reviewer` come from the temporary record in both branches. In
                    // the account branch they are the values converted from the request.
                    bill.setPayee(originalBill.getString("payee"));
                    bill.setReviewer(originalBill.getString("reviewer"));
                    // If neither matcher found a drawer, the drawer sent in the request is
                    // restored, so a supplied drawer is never lost to an empty match.
                    if (StringUtils.isBlank(bill.getDrawer())) {
                        LOGGER.info("drawerMatchNobody未匹配到开票人用接口推入的开票人");
                        bill.setDrawer(originalDrawer);
                    }
                    // 根据发票类型管理配置匹配发票类型
                    billMatchHelper.matchInvoiceType(bill, invoiceTypeManage);
                    // 验证部分
                    BillCheckProcessDto process = new BillCheckProcessDto(bill.getAutoInvoice() == 1);
                    // `billNos` holds the numbers of bills already accepted earlier in this loop
                    // and is passed to the common validation. The first failing validation ends
                    // the whole batch with its result.
                    ApiResult validResult = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, process);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    validResult = BillValidaterHelper.validAllEDeduction(bill, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    // Unlike the surrounding checks, these two calls return nothing here. They can
                    // only stop the push by throwing, which the outer handlers turn into a
                    // failure.
                    BillValidaterHelper.validSpecialType(bill);
                    BillValidaterHelper.checkReductionTaxType(bill);
                    validResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    validResult = BillValidaterHelper.validBillSeller(bill, enterpriseBaseInfoDynamicObject, sellerInvoiceSetting, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    validResult = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }

                    // The deduction checks run only when the header deduction is non-zero.
                    // Example: a total of 100 with a deduction of 120 fails, because the absolute
                    // total must not be smaller than the absolute deduction.
                    if (bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
                        if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                                    String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillPushServiceImpl_5", "imc-sim-webapi"),
                                            bill.getBillNo()));
                        }
                        // Lines with `lineProperty` 1 are left out. Among the rest, deductions
                        // must be all empty or all filled: deductions of 10 and null on two lines
                        // fail, while all null passes.
                        List<BillDetailVo> details = bill.getBillDetail().stream()
                                .filter(detail -> 1 != detail.getLineProperty())
                                .collect(Collectors.toList());
                        if (details.stream().anyMatch(detail -> MathUtils.isNullOrZero(detail.getDeduction()))
                                && details.stream().anyMatch(
                                detail -> !MathUtils.isNullOrZero(detail.getDeduction()))) {
                            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(),
                                    String.format(
                                            ResManager.loadKDString("单据编号[%s]多行明细扣除额时，必须每行都填写扣除额",
                                                    "BillPushServiceImpl_6", "imc-sim-webapi"),
                                            bill.getBillNo()));
                        }
                    }

                    // A zero total counts as a blue bill (1); only a negative total gives -1. That
                    // value later decides the default red reason.
                    if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                        bill.setBillProperty(1);
                    } else {
                        bill.setBillProperty(-1);
                    }
                    processBillAllDiscount(bill);
                    // The header tax rate is copied from the first detail line after discount
                    // processing.
                    bill.setTaxRate(bill.getBillDetail().get(0).getTaxRate());
                    if (StringUtils.isBlank(bill.getSpecialType())) {
                        // Blank becomes "00" so the `specialtype` switch below always gets a
                        // non-null value.
                        bill.setSpecialType("00");
                    }
                    validResult = BillValidaterHelper.validAllESpecial(bill);
                    if (!validResult.getSuccess()) {
                        return validResult;
                    }
                    // The record is built only after every change to the `BillVo` above.
                    // `itemcount` is set from the converted item rows here, but
                    // `dealOriginalBillInfo` replaces it later with the request's total row count.
                    DynamicObject dynamicBill = DynamicObjectUtil.bean2DynamicObject(bill,
                            BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                    dynamicBill.set("itemcount",
                            dynamicBill.getDynamicObjectCollection("sim_original_bill_item").size());
                    dynamicBill.set("id", DBServiceHelper.genGlobalLongId());
                    // 补充数据
                    setExtJsonData(bill, dynamicBill);

                    // Each special type keeps the collections that belong to it and clears the
                    // others, so entries copied from the bean don't stay on an unrelated type.
                    // Type "E09" keeps everything.
                    switch (dynamicBill.getString("specialtype")) {
                        case "E06":
                            DynamicObjectUtil.bean2DynamicObject(bill.getEstateLeaseInfo(), dynamicBill);
                            break;
                        case "E09":
                            break;
                        case "E03":
                            DynamicObjectUtil.bean2DynamicObject(bill.getBuildInfo(), dynamicBill);
                            break;
                        case "E05":
                            // When no co-buyer flag came through, any co-buyer rows are dropped
                            // and the flag is set to "0".
                            if (StringUtils.isEmpty(dynamicBill.getString("cobuyerflag"))) {
                                dynamicBill.getDynamicObjectCollection("cobuyers").clear();
                                dynamicBill.set("cobuyerflag", "0");
                            }
                            DynamicObjectCollection estateSales = dynamicBill.getDynamicObjectCollection("estatesales");
                            // Estate sale and co-buyer rows are renumbered from 1 in list order.
                            // For example, three co-buyers get `seq` 1, 2 and 3.
                            for (int i = 0; i < estateSales.size(); i++) {
                                estateSales.get(i).set("seq", i + 1);
                            }
                            // 处理共同购买方的序号
                            DynamicObjectCollection cobuyers = dynamicBill.getDynamicObjectCollection("cobuyers");
                            for (int i = 0; i < cobuyers.size(); i++) {
                                cobuyers.get(i).set("seq", i + 1);
                            }
                            break;
                        case "E04":
                            dynamicBill.getDynamicObjectCollection("travelers").clear();
                            dynamicBill.getDynamicObjectCollection("vehichevesselships").clear();
                            break;
                        case "E07":
                            // For this type the raw request JSON is checked again for vessel and
                            // ship periods before the period dates are set on the record.
                            BillValidaterHelper.dealCheckVessalShipPeriodMethod(requestVo.getInterfaceCode(), requestVo.getData());
                            // 处理期间日期
                            BillValidaterHelper.dealSetPeriodDateMethod(dynamicBill);
                            dynamicBill.getDynamicObjectCollection("travelers").clear();
                            dynamicBill.getDynamicObjectCollection("freights").clear();
                            break;
                        default:
                            dynamicBill.getDynamicObjectCollection("vehichevesselships").clear();
                            dynamicBill.getDynamicObjectCollection("travelers").clear();
                            dynamicBill.getDynamicObjectCollection("freights").clear();
                            break;
                    }
                    dealClearSpecialItemsMethod(dynamicBill);
                    // A non-null result means the bill date check failed, and the batch stops with
                    // that result.
                    ApiResult billErrorResult = checkBillDate(bill,dynamicBill);
                    if (billErrorResult != null) {
                        return billErrorResult;
                    }
                    String redConfirmBillName = ResManager.loadKDString("红字确认单", "BillPushNewServiceImpl_1", "imc-sim-webapi");
                    String redInfoTableName = ResManager.loadKDString("红字信息表", "BillPushNewServiceImpl_2", "imc-sim-webapi");
                    // Messages use the red confirmation bill name for invoice types `isEtcInvoice`
                    // accepts or for electronic-paper bills, and the red info table name
                    // otherwise.
                    String billName = !InvoiceUtils.isEtcInvoice(bill.getInvoiceType())
                            && !AllEleAuthHelper.isElePaper(bill.getIsElePaper()) ? redInfoTableName : redConfirmBillName;
                    // 设置红字信息编码
                    setInfoCode(bill);
                    DynamicObject redInfoOrRedConfirmBill = RedInfoHelper.checkInfoCode(bill, bill.getOrgId(),
                            infoCodeMap, billName);
                    // When a red record is found for a fully electronic invoice, the original
                    // invoice number, issue time, type and red reason are taken from that record
                    // instead of the request.
                    if (null != redInfoOrRedConfirmBill && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        dynamicBill.set("salerorbuyer", getSalerOrBuyer(redInfoOrRedConfirmBill));
                        String originalinvoiceno = redInfoOrRedConfirmBill.getString("originalinvoiceno");
                        // If the pushed blue invoice number differs from the record's, a
                        // `KDBizException` is thrown. The outer handler reports it with the
                        // generic error code.
                        if (StringUtils.isNotBlank(bill.getBlueinvoiceNo())
                                && !originalinvoiceno.equals(bill.getBlueinvoiceNo())) {
                            throw new KDBizException(
                                    String.format(ResManager.loadKDString(
                                                    "%1$s的待红冲发票号码与红字信息表%2$s的待红冲发票号码不一致",
                                                    "BillPushServiceImpl_7", "imc-sim-webapi"),
                                            bill.getBillNo(), bill.getInfoCode()));
                        }
                        dynamicBill.set("blueinvoiceno", originalinvoiceno);
                        dynamicBill.set("originalissuetime", redInfoOrRedConfirmBill.get("originalissuetime"));
                        dynamicBill.set("blueinvoicetype", redInfoOrRedConfirmBill.getString("originalinvoicetype"));
                        String redreason = redInfoOrRedConfirmBill.getString("redreason");
                        dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redreason));
                        // 红字确认单编号
                        dynamicBill.set("infocode", bill.getInfoCode());
                    } else {
                        // 设置蓝字发票代码及号码
                        dynamicBill.set("blueinvoicecode", bill.getBlueinvoiceCode());
                        dynamicBill.set("blueinvoiceno", bill.getBlueinvoiceNo());
                        // For fully electronic invoices without a red record, blank fields get
                        // defaults: `salerorbuyer` becomes "0", and a negative bill
                        // (`billProperty` -1) with no red reason gets the invoice-error reason.
                        if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                            if (StringUtils.isBlank(dynamicBill.getString("salerorbuyer"))) {
                                dynamicBill.set("salerorbuyer", "0");
                            }
                            if (bill.getBillProperty() == -1
                                    && StringUtils.isBlank(dynamicBill.getString("redreason"))) {
                                dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                            }
                        }
                    }
                    // 蓝字信息补充
                    String blueInvoiceCode = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoicecode"));
                    String blueInvoiceNo = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoiceno"));
                    // With a blue invoice number present, the stored invoice is looked up by code
                    // and number. Its type, issue time, buyer address and buyer bank fill only the
                    // fields that are still blank, so values from the request or the red record
                    // win.
                    if (StringUtils.isNotEmpty(blueInvoiceNo)) {
                        QFilter blueInvoiceFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode,
                                blueInvoiceNo);
                        DynamicObject invoice = BusinessDataServiceHelper.loadSingle(
                                "sim_vatinvoice", "invoicetype,issuetime,buyeraddr,buyerbank",
                                blueInvoiceFilter.toArray());
                        if (invoice != null) {
                            if (kd.bos.dataentity.utils.StringUtils
                                    .isBlank(dynamicBill.get("blueinvoicetype"))) {
                                dynamicBill.set("blueinvoicetype", invoice.get("invoicetype"));
                            }
                            if (kd.bos.dataentity.utils.StringUtils
                                    .isBlank(dynamicBill.get("originalissuetime"))) {
                                dynamicBill.set("originalissuetime", invoice.get("issuetime"));
                            }
                            if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.get("buyeraddr"))) {
                                dynamicBill.set("buyeraddr", invoice.get("buyeraddr"));
                            }
                            if (kd.bos.dataentity.utils.StringUtils.isBlank(dynamicBill.get("buyerbank"))) {
                                dynamicBill.set("buyerbank", invoice.get("buyerbank"));
                            }
                        }
                    }

                    // 清除重复推送单据缓存
                    CacheHelper.remove("sim_repeat_push_bill_id_" + bill.getBillNo());

                    // 设置旧单据主键
                    BillValidResultController.setOldPk(dynamicBill);

                    IssuePolicyHelper.setBizControl(bill.getIssueBizType(), dynamicBill);
                    // A non-null result is an error and stops the batch. Otherwise the bill may
                    // have been added to `autoInvoice` or `autoMerge`.
                    billErrorResult = wrapDataByAutoInvoice(autoInvoice, autoMerge, bill,dynamicBill);
                    if (billErrorResult != null) {
                        return billErrorResult;
                    }
                    dynamicBill.set("createdate", new Date());
                    // A new bill starts with its whole invoice amount and tax still outstanding.
                    dynamicBill.set("surplusamount", dynamicBill.get("invoiceamount"));
                    dynamicBill.set("surplustax", dynamicBill.get("totaltax"));
                    // `billstatus` set here is replaced later by `dealOriginalBillInfo` with "D"
                    // or "A", depending on the request's audit type.
                    dynamicBill.set("billstatus",
                            BillHelper.getBillStatusByTableName("sim_original_bill", "2"));
                    dynamicBill.set("billsourcetype", "A");
                    // `dealOriginalBillInfo` later writes both display flags straight from the
                    // new-format request, so the values computed here are replaced.
                    dynamicBill.set("showbuyerbank",
                            getShowBank(bill.getOrgId(), bill.getShowBuyerBank(), "showbuyerbank"));
                    dynamicBill.set("showsalerbank",
                            getShowBank(bill.getOrgId(), bill.getShowSalerBank(), "showsalerbank"));
                    String productType = dynamicBill.getString("producttype");
                    if (StringUtils.isBlank(productType)) {
                        dynamicBill.set("producttype", "1");
                    }
                    setMatchStatus(dynamicBill);
                    setCreator(bill, dynamicBill);
                    // 如果存在多个税务机构，处理税务机构字段值
                    IssueInvoiceService.updateTaxOrg(dynamicBill);
                    // Must run last before the record is queued. It overwrites several fields set
                    // above (item count, status, bank display flags, co-buyer flag), and its
                    // values are the ones that get saved.
                    dealSetFieldValueMethod(dynamicBill,billNewVoMap);
                    saveList.add(dynamicBill);
                    // Recorded after validation, so later bills in this batch are validated
                    // against numbers already accepted.
                    billNos.add(bill.getBillNo());
                }
            }
            // Null entries are removed before the sets are used for risk filtering and issuing.
            autoInvoice.removeIf(Objects::isNull);
            autoMerge.removeIf(Objects::isNull);
            // Called even when `saveList` is empty. New records are matched and saved together,
            // and discarded bills' records are updated in a separate call.
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[0]));
            if (CollectionUtils.isNotEmpty(saveList)) {
                billMatchHelper.matchAll(saveList, "0");
                ImcSaveServiceHelper.save(saveList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                ImcSaveServiceHelper.update(updateList);
            }
            Set<String> dataBizKeySet = null;
            JSONObject dataBizJson = null;
            try {
                // Risk control sees both new and updated records. If it throws, the error is
                // logged and the push goes on with no risk data.
                ArrayList<DynamicObject> dataList = new ArrayList<>(saveList);
                dataList.addAll(updateList);
                JSONObject riskResult = BillRiskControlService.riskControl(dataList,
                        "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.
                                EXECUTE_ACTION_ISSUE);
                dataBizJson = riskResult.getJSONObject("DATA_BIZ_NO_MAP");
                dataBizKeySet = (Set<String>) riskResult.get("DATA_BIZ_KEY_ARR");
            } catch (Exception e) {
                LOGGER.error("risk control exception", e);
            }
            if (CollectionUtils.isNotEmpty(dataBizKeySet)) {
                // Keys reported by risk control are removed from `autoInvoice`, so those bills are
                // not issued automatically. `autoMerge` is not filtered here.
                autoInvoice.removeAll(dataBizKeySet);
            }
            LOGGER.info("autoInvoice size:" + autoInvoice.size());
            // 扫码来源的单据获取微信扫码链接
            if (billFromScan) {
                MsgResponse msgResponse = ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[0]), requestVo);
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    if ("2".equals(requestVo.getVersion())) {
                        return ResponseVo.success(
                                ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"),
                                jsonObject.toJSONString());
                    } else {
                        return ResponseVo.success(
                                ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"),
                                jsonObject.getString("url_link"));
                    }
                } else if (CollectionUtils.isNotEmpty(saveList)) {
                    return ResponseVo.fail(msgResponse.getErrorCode(), msgResponse.getErrorMsg());
                }
            } else {
                executeAutoIssueInvoice(autoInvoice, autoMerge);
            }
            // Reached only if the scan branch did not return. A non-null result from risk control
            // replaces the plain success response.
            ApiResult riskControlResult = BillRiskControlService.getApiResult(dataBizJson);
            if (riskControlResult != null) {
                return riskControlResult;
            }
            // 释放内存
            billNewVoMap.clear();
            LOGGER.info("开票申请单推送成功");
            return ResponseVo.success(
                    ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"), null);
        } catch (KDBizException bizException) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), bizException.getMessage());
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            String errorMsg = String.format(
                    ResManager.loadKDString("推送异常，请稍后重试 %s", "BillPushServiceImpl_10", "imc-sim-webapi"),
                    e.getMessage());
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s",
                        "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            } else if (e instanceof NumberFormatException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s",
                        "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        } finally {
            // Runs on every exit path, including the early returns inside the loops.
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    // 按单据编号分组
    private void dealGroupBillNewVoMethod(Map<String, BillNewVo> billNewVoMap, List<BillNewVo> billNewVos) {
        for (BillNewVo billNewVo : billNewVos) {
            billNewVoMap.put(billNewVo.getBillNo(), billNewVo);
        }
    }

    /**
     * Writes the fields that exist only in the new format onto a built record, after the generic
     * bean conversion. If no source object matches the record's bill number, it logs and leaves
     * the record unchanged.
     */
    private void dealSetFieldValueMethod(DynamicObject dynamicBill, Map<String, BillNewVo> billNewVoMap) {
        // 设置新接口字段的值
        String billNo = dynamicBill.getString("billno");
        BillNewVo billNewVo = billNewVoMap.get(billNo);
        if (billNewVo == null) {
            LOGGER.error("dealSetFieldValueMethod, billNo:{}, 对应的billNewVo对象不存在！", billNo);
            return;
        }
        // 设置原票据单信息
        dealOriginalBillInfo(dynamicBill, billNewVo);
        // 设置原明细信息
        dealOriginalItemInfo(dynamicBill, billNewVo);
        // 设置扣税确认
        dealOriginalAgriculGoodsConfirm(dynamicBill, billNewVo);
        // 设置房地产信息
        dealOriginalEstateSaleInfo(dynamicBill, billNewVo);

        LOGGER.info("设置字段内容完成！");
    }

    /**
     * Fills header fields from the new-format request, overriding values the generic conversion
     * may have set.
     */
    private void dealOriginalBillInfo(DynamicObject dynamicBill, BillNewVo billNewVo) {
        // 业务系统编码
        dynamicBill.set("systemsource", billNewVo.getBusinessSystemCode());
        // 批次号
        dynamicBill.set("batchbelong", billNewVo.getBatchNo());
        // 申请机构编码
        String applyOrgCode = billNewVo.getApplyOrgCode();
        // The apply org and currency are looked up by number. If no match is found, the lookup
        // result is stored as is.
        DynamicObject orgObject = BusinessDataServiceHelper.loadSingle("bos_org", new QFilter("number", "=", applyOrgCode).toArray());
        dynamicBill.set("applyorgid", orgObject);
        // 总行数
        dynamicBill.set("itemcount", billNewVo.getTotalRows());
        // 币种
        String billCurrency = billNewVo.getBillCurrency();
        if (StringUtils.isBlank(billCurrency)) {
            // A blank currency is treated as "CNY" before the lookup.
            billCurrency = "CNY";
        }
        DynamicObject currencyObject = BusinessDataServiceHelper.loadSingle("bd_currency", new QFilter("number", "=", billCurrency).toArray());
        dynamicBill.set("fromcurr", currencyObject);
        // 审核模式,是否先需要审核
        String auditType = billNewVo.getAuditType();
        // A blank or "0" audit type gives status "D"; any other value, such as "1", gives "A".
        if (StringUtils.isBlank(auditType) || "0".equals(auditType)) {
            dynamicBill.set("billstatus", "D");
        } else {
            // 设置为待审核
            dynamicBill.set("billstatus", "A");
        }
        // 红字确认单UUID 红字确认日期
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        if (originInvoiceInfo != null) {
            // 红字确认单UUID
            dynamicBill.set("redconfirmuuid", originInvoiceInfo.getRedConfirmNo());
            // 红字确认日期
            dynamicBill.set("redconfirmdate", originInvoiceInfo.getRedConfirmDate());
        }
        // 是否显示卖方地址和电话
        String showSellerAddressTel = billNewVo.getShowSellerAddressTel();
        // Only blank or an exact "N" gives "0"; every other value gives "1". The check is
        // case-sensitive, so "n" and "Y" both give "1".
        if (StringUtils.isBlank(showSellerAddressTel) || "N".equals(showSellerAddressTel)) {
            showSellerAddressTel = "0";
        } else {
            showSellerAddressTel = "1";
        }
        dynamicBill.set("showsaleraddrtel", showSellerAddressTel);
        // 是否显示卖方银行账号
        dynamicBill.set("showsalerbank", billNewVo.getShowSalerBank());
        // 是否显示买方地址和电话
        String showBuyerAddressTel = billNewVo.getShowBuyerAddressTel();
        if (StringUtils.isBlank(showBuyerAddressTel) || "N".equals(showBuyerAddressTel)) {
            showBuyerAddressTel = "0";
        } else {
            showBuyerAddressTel = "1";
        }
        dynamicBill.set("showbuyeraddrtel", showBuyerAddressTel);
        // 是否显示买方银行账号
        dynamicBill.set("showbuyerbank", billNewVo.getShowBuyerCard());
    }

    /**
     * Pairs stored item rows with the request's line details by position. Row i takes line i's
     * values and its `seq` becomes that line's `lineid`, so the item collection must keep the
     * order of `billLineDetail`.
     */
    private void dealOriginalItemInfo(DynamicObject dynamicBill, BillNewVo billNewVo) {
        DynamicObjectCollection itemObjectCollection = dynamicBill.getDynamicObjectCollection("sim_original_bill_item");
        // If there are no stored items or no request lines, nothing is written and the converted
        // values stay.
        if (itemObjectCollection == null || itemObjectCollection.size() == 0) {
            return;
        }
        // 明细信息
        List<BillDetailNewVo> billDetailNewVoList = billNewVo.getBillLineDetail();
        if (billDetailNewVoList == null || billDetailNewVoList.size() == 0) {
            return;
        }
        for (int i = 0; i < itemObjectCollection.size(); i++) {
            DynamicObject itemObject = itemObjectCollection.get(i);
            BillDetailNewVo billDetailNewVo = billDetailNewVoList.get(i);
            // 行号
            itemObject.set("seq", billDetailNewVo.getLineid());
            // 免税类型/不征税类型
            itemObject.set("taxfreetype", billDetailNewVo.getTaxFreeType());
            // 原发票代码
            itemObject.set("originalinvoicecode", billDetailNewVo.getOriginalInvoiceCode());
            // 原发票号码
            itemObject.set("originalinvoiceno", billDetailNewVo.getOriginalInvoiceNo());
            // 原发票日期
            itemObject.set("originalinvoicedate", billDetailNewVo.getOriginalInvoiceDate());
            // 原发票类型
            itemObject.set("originalinvoicetype", billDetailNewVo.getOriginalInvoiceType());
            // 红字确认单中的红字原因
            itemObject.set("itemredreason", billDetailNewVo.getRedReason());
            // 表单/申请单编号(明细)
            itemObject.set("itemapplicant", billDetailNewVo.getApplicant());
            // 红字确认单编号(明细)
            itemObject.set("itemredconfirmno", billDetailNewVo.getRedConfirmNo());
            // 红字确认单UUID(明细)
            itemObject.set("itemredconfirmuuid", billDetailNewVo.getRedConfirmUUID());
            // 红字确认单开立日期(明细)
            itemObject.set("itemredconfirmdate", billDetailNewVo.getRedConfirmDate());
        }
    }

    /**
     * Only the confirmation number is copied here. The card type from the same object was already
     * set on the `BillVo` during conversion.
     */
    private void dealOriginalAgriculGoodsConfirm(DynamicObject dynamicBill, BillNewVo billNewVo) {
        // 扣税确认
        if (billNewVo.getAgriculGoodsInfo() != null) {
            // 扣税确认编号
            dynamicBill.set("agriculgoodsconfirm", billNewVo.getAgriculGoodsInfo().getAgriculGoodsConfirm());
        }
    }

    /**
     * Sets the co-buyer flag from the request and appends one co-buyer row per request entry,
     * after rows the bean conversion may already have added.
     */
    private void dealOriginalEstateSaleInfo(DynamicObject dynamicBill, BillNewVo billNewVo) {
        // 房地产信息
        if (billNewVo.getEstateSaleInfoV2() != null) {
            // 共同购买方标识
            dynamicBill.set("cobuyerflag", billNewVo.getEstateSaleInfoV2().getEstateSaleCoFlag());
            List<EstateSaleCoBuyer> estateSaleCoBuyerList = billNewVo.getEstateSaleInfoV2().getEstateSaleCoBuyer();
            // With no co-buyer list, existing rows are left as they are and only the flag is
            // updated.
            if (CollectionUtils.isNotEmpty(estateSaleCoBuyerList)) {
                DynamicObjectCollection saleCoBuyerCollection = dynamicBill.getDynamicObjectCollection("cobuyers");
                for (EstateSaleCoBuyer estateSaleCoBuyer : estateSaleCoBuyerList) {
                    DynamicObject saleCoBuyerItem = saleCoBuyerCollection.addNew();
                    // 共同购买方姓名
                    saleCoBuyerItem.set("cobuyer", estateSaleCoBuyer.getCoBuyerName());
                    // 共同购买方证件类型
                    saleCoBuyerItem.set("cobuyercardtype", estateSaleCoBuyer.getIdCardType());
                    // 共同购买方证件号码
                    saleCoBuyerItem.set("cobuyercardno", estateSaleCoBuyer.getIdCardNumber());
                }
            }
        }
    }

    // 转换为老的BillVo类型
    private void dealConvertBillVoMethod(List<BillVo> bills, List<BillNewVo> billNewVos) throws Exception {
        for (BillNewVo billNewVo : billNewVos) {
            BillVo billVo = new BillVo();
            // 处理单头信息
            dealConvertBillInfoMethod(billVo, billNewVo);
            // 处理单体信息
            dealConvertBillDetailMethod(billVo, billNewVo);
            // 扣税申请单（新增）
            dealConvertAgriculGoodsInfoMethod(billVo, billNewVo);
            // 房地产销售（新增）
            dealConvertEstateSaleInfoV2Method(billVo, billNewVo);
            bills.add(billVo);
        }
    }

    // 处理单头信息
    private void dealConvertBillInfoMethod(BillVo billVo, BillNewVo billNewVo) throws Exception {
        // Copies every same-named readable and writable property from the request object onto the
        // `BillVo`. The explicit setters below then cover fields whose names differ, overwriting
        // any copied value.
        BeanUtils.copyProperties(billVo, billNewVo);
        // 处理属性名称不一样的字段
        // 开票机构
        billVo.setOrgCode(billNewVo.getInvoiceOrgCode());
        // 销方税号
        billVo.setSellerTaxpayerId(billNewVo.getSellerTaxNo());
        // 购货方税号
        billVo.setBuyerTaxpayerId(billNewVo.getBuyerTaxNo());
        // 购买方企业属性
        billVo.setBuyerProperty(billNewVo.getPersonFlag());
        // 单头的开票人
        billVo.setDrawer(billNewVo.getIssuer());
        // 单头的收款人
        billVo.setPayee(billNewVo.getCashier());
        // 扣除额
        billVo.setDeduction(billNewVo.getTotalDeduction());
        // 特殊业务类型
        billVo.setSpecialType(billNewVo.getSpecialBussinessFlag());
        // 征收方式
        billVo.setTaxationStyle(billNewVo.getTaxMethod());
        // 全电开票账号
        billVo.setAccount(billNewVo.getEtaxationIssueInvAccount());
        // 是否自动开票
        int autoIssue = billNewVo.getAutoIssue();
        // 2 按 0 处理
        if (autoIssue == 2) {
            autoIssue = 0;
        }
        billVo.setAutoInvoice(autoIssue);
        // 税编匹配规则
        billVo.setPushMatchRules(billNewVo.getTaxcodeMatchRules());
        // 填值规则
        billVo.setFillValueRule(billNewVo.getGoodsDiscriptMatchRules());
        // 处理属性名称不一样的字段
        dealSetSellerBuyerFieldMethod(billVo, billNewVo);
        dealSetOriginInvoiceFieldMethod(billVo, billNewVo);
        // 发票类型转化
        String invoiceType = InvoiceTypeNewEnum.getInvoiceTypeOldCode(billNewVo.getInvoiceType());
        billVo.setInvoiceType(invoiceType);
    }

    // 处理单体信息
    private void dealConvertBillDetailMethod(BillVo billVo, BillNewVo billNewVo) throws Exception {
        // Builds one `BillDetailVo` per request line, in order. Each line is bean-copied first,
        // then the four renamed fields are set explicitly.
        List<BillDetailNewVo> billLineDetail = billNewVo.getBillLineDetail();
        List<BillDetailVo> billDetailVoList = new ArrayList<>(billLineDetail.size());
        for (BillDetailNewVo billDetailNewVo : billLineDetail) {
            BillDetailVo billDetailVo =  new BillDetailVo();
            BeanUtils.copyProperties(billDetailVo, billDetailNewVo);
            // 物料编码
            billDetailVo.setGoodsCode(billDetailNewVo.getGoodsDiscriptCode());
            // 物料名称
            billDetailVo.setGoodsName(billDetailNewVo.getGoodsDiscript());
            // 开票项目编码
            billDetailVo.setRevenueCode(billDetailNewVo.getTaxCode());
            // 含税金额
            billDetailVo.setAmount(billDetailNewVo.getLineAmount());
            billDetailVoList.add(billDetailVo);
        }
        billVo.setBillDetail(billDetailVoList);
    }

    // 房地产销售（新增）
    private void dealConvertEstateSaleInfoV2Method(BillVo billVo, BillNewVo billNewVo) {
        // When several estate sale entries are sent, only the first becomes the bill's estate sale
        // info. An empty or missing list leaves it unset.
        EstateSaleInfo estateSaleInfoV2 = billNewVo.getEstateSaleInfoV2();
        if (estateSaleInfoV2 != null) {
            // 只取第一条
            List<BillEstateSaleInfoVo> detailList = estateSaleInfoV2.getDetailList();
            if (CollectionUtils.isNotEmpty(detailList)) {
                billVo.setEstateSaleInfo(detailList.get(0));
            }
        }
    }

    // 扣税申请单（新增）
    private void dealConvertAgriculGoodsInfoMethod(BillVo billVo, BillNewVo billNewVo) {
        // Only the card type is carried into the `BillVo`. The confirmation number is written
        // later by `dealOriginalAgriculGoodsConfirm`.
        AgriculGoodsInfoVo agriculGoodsInfoVo = billNewVo.getAgriculGoodsInfo();
        if (agriculGoodsInfoVo != null) {
            billVo.setCardType(billNewVo.getAgriculGoodsInfo().getCardType());
        }
    }

    // 设置原发票信息
    private void dealSetOriginInvoiceFieldMethod(BillVo billVo, BillNewVo billNewVo) {
        // Copies the data of the invoice being reversed into the `BillVo` fields used by
        // red-invoice matching. With no original invoice info, those fields keep whatever the bean
        // copy set.
        OriginInvoiceInfoVo originInvoiceInfo = billNewVo.getOriginInvoiceInfo();
        if (originInvoiceInfo != null) {
            // 待红冲发票代码
            billVo.setBlueinvoiceCode(originInvoiceInfo.getOriginalInvoiceCode());
            // 待红冲发票号码
            billVo.setBlueinvoiceNo(originInvoiceInfo.getOriginalInvoiceNo());
            // 待红冲发票类型
            billVo.setBlueInvoiceType(InvoiceTypeNewEnum.getInvoiceTypeOldCode(originInvoiceInfo.getOriginalInvoiceType()));
            // 待红冲发票开票日期
            billVo.setOriginalIssueTime(originInvoiceInfo.getOriginalInvoiceDate());
            // 待红冲全电发票号码
            String originalEtaxInvoiceNo = originInvoiceInfo.getOriginalEtaxInvoiceNo();
            // A non-blank fully-electronic invoice number replaces the ordinary one. Example:
            // original number "123" with electronic number "456" stores "456".
            if (StringUtils.isNotBlank(originalEtaxInvoiceNo)) {
                billVo.setBlueinvoiceNo(originalEtaxInvoiceNo);
            }
            // 红字确认单编号
            billVo.setInfoCode(originInvoiceInfo.getRedConfirmNo());
            // 红字原因
            billVo.setRedReason(originInvoiceInfo.getRedReason());
            // 申请单/表单编号
            billVo.setApplicant(originInvoiceInfo.getApplicant());
        }
    }

    /**
     * Joins the split address, phone, bank and account fields into the combined fields the
     * `BillVo` uses. If only one part is present it is used alone; if neither is, the field is
     * left untouched.
     */
    private void dealSetSellerBuyerFieldMethod(BillVo billVo, BillNewVo billNewVo) {
        // 销方地址、电话
        if (StringUtils.isNotBlank(billNewVo.getSellerAddress())
                && StringUtils.isNotBlank(billNewVo.getSellerTelephone())) {
            // Address and phone are joined with ", ". For example "Road 1" and "0101" give "Road
            // 1, 0101".
            billVo.setSellerAddressAndTel(billNewVo.getSellerAddress() + ", " + billNewVo.getSellerTelephone());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerAddress())) {
            billVo.setSellerAddressAndTel(billNewVo.getSellerAddress());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerTelephone())) {
            billVo.setSellerAddressAndTel(billNewVo.getSellerTelephone());
        }
        if (StringUtils.isNotBlank(billNewVo.getSellerBankAccount())
                && StringUtils.isNotBlank(billNewVo.getSellerAccountNumber())) {
            // Bank and account are joined with no separator, for example "Bank" and "6222" give
            // "Bank6222". `processer` later splits the buyer's combined value again to check the
            // account length.
            billVo.setSellerBankAndAccount(billNewVo.getSellerBankAccount() + billNewVo.getSellerAccountNumber());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerBankAccount())) {
            billVo.setSellerBankAndAccount(billNewVo.getSellerBankAccount());
        } else if (StringUtils.isNotBlank(billNewVo.getSellerAccountNumber())) {
            billVo.setSellerBankAndAccount(billNewVo.getSellerAccountNumber());
        }
        // 买方地址、电话
        if (StringUtils.isNotBlank(billNewVo.getBuyerAddress()) && StringUtils.isNotBlank(billNewVo.getBuyerTelephone())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerAddress() + ", " + billNewVo.getBuyerTelephone());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerAddress())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerAddress());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerTelephone())) {
            billVo.setBuyerAddressAndTel(billNewVo.getBuyerTelephone());
        }
        // 买方账号开户行
        if (StringUtils.isNotBlank(billNewVo.getBuyerBankAccount())
                && StringUtils.isNotBlank(billNewVo.getBuyerAccountNumber())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerBankAccount() + billNewVo.getBuyerAccountNumber());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerBankAccount())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerBankAccount());
        } else if (StringUtils.isNotBlank(billNewVo.getBuyerAccountNumber())) {
            billVo.setBuyerBankAndAccount(billNewVo.getBuyerAccountNumber());
        }
    }

}
