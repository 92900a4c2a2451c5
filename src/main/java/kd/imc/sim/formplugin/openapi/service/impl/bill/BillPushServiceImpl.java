/*
 * Receives a batch of pushed invoice-request bills as JSON. It validates and enriches each one,
 * saves them as sim_original_bill records and, where a bill is flagged for it, issues invoices
 * straight away. processer does all of this under a distributed lock. A first pass normalises and
 * checks each BillVo and resolves its organisation and device through wrapOrgId; shared steps then
 * fill data from red confirmations and match goods codes; a second pass converts each bill to a
 * DynamicObject, applies defaults and red-invoice rules and collects it for saving. Bills that
 * BillValidResultController.handleValidResult returns as existing records go to an update list
 * instead of being rebuilt. The autoInvoice and autoMerge key sets, filled by
 * wrapDataByAutoInvoice, carry primary keys from the second pass to risk control and then to
 * executeAutoIssueInvoice or the scan-link path.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DBServiceHelper;
import kd.imc.bdm.common.constant.ApiConfig;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.ImcPermItemEnum;
import kd.imc.bdm.common.constant.InvItemSettingConstant;
import kd.imc.bdm.common.constant.table.BdmIssueInvSettingConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.constant.table.RedInfoConstant;
import kd.imc.bdm.common.dto.BillCheckProcessDto;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AddressSplitHelper;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.BotpHelper;
import kd.imc.bdm.common.helper.DrawerStrategyHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.InvItemConfigHelper;
import kd.imc.bdm.common.helper.InvTitleSettingHelper;
import kd.imc.bdm.common.helper.IssueInvSettingHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.PermissionHelper;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceQueryUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.MaterialInfoUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.bdm.common.util.UUID;
import kd.imc.bdm.helper.ThirdOrgHelper;
import kd.imc.sim.billcenter.sys.ExternalApprovalService;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.constant.RedConfirmStatusEnum;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.constant.table.MatchBillConstant;
import kd.imc.sim.common.helper.BillHelper;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.InvTitleMatchHelper;
import kd.imc.sim.common.helper.MaterialToGoodsInfoHelp;
import kd.imc.sim.common.helper.RedInfoHelper;
import kd.imc.sim.common.helper.cache.GoodsInfoCacheHelper;
import kd.imc.sim.common.helper.goodsinfo.UnitConversionHelp;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleIssueInvoiceImpl;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.bill.splitMerge.helper.BillValidResultController;
import kd.imc.sim.formplugin.issuing.helper.IssueInvoiceControlHelper;
import kd.imc.sim.formplugin.match.BillMatchHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;
import kd.imc.sim.scan.ImacScanService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Implements OpenApiService for the bill-push interface and holds no instance state, so everything
 * a call needs travels through processer's locals and the helpers' parameters. Many helpers are
 * protected, so a subclass can replace single steps such as date parsing, creator lookup or org
 * resolution while processer keeps the order in which they run.
 */
public class BillPushServiceImpl implements OpenApiService {
    private static final Log LOGGER = LogFactory.getLog(BillPushServiceImpl.class);
    /**
     * Fields read from sim_vatinvoice when a pushed red bill names a blue invoice. Only blue
     * invoice type, issue time, buyer address and buyer bank are copied, and each one only into a
     * field the record still has blank.
     */
    protected static final String TYPE_TIME_SELECT_PROPERTIES = "invoicetype,issuetime,buyeraddr,buyerbank";

    /**
     * Returns the first failing ApiResult as soon as any bill fails a check, so one bad bill
     * rejects the whole request, and this method saves no bill when the failure comes before the
     * save calls. A KDBizException thrown anywhere inside ends as a generic ERROR response
     * carrying only its message. A MsgException keeps its own error code when it has one. Every
     * other exception is logged and reported with a retry message. The lock taken below is
     * released in the finally block on each exit path.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {

        DLock lock = null;
        long startTime = System.currentTimeMillis();
        String errorMsg;
        try {
            // A JSONException from parseArray is caught by the outer handler and reported with the
            // data-conversion message rather than the retry text. A null or empty parse result
            // gives the no-data failure.
            List<BillVo> bills = JSON.parseArray(requestVo.getData(), BillVo.class);
            if (CollectionUtils.isEmpty(bills)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_DATA.getCode(), ResManager.loadKDString("单据数据未传入", "BillPushServiceImpl_0", "imc-sim-webapi"));
            }
            // 单次推送最大处理条数校验
            if (!ApiConfig.checkDisposeLimit(bills.size())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_EXCEED_BATCH_LIMIT.getCode(),
                        String.format(ResManager.loadKDString("单批次推送超过超过处理最大值，当前最大值：%s。如需调整请，前往发票云开票设置页面进行配置。", "BillPushServiceImpl_1", "imc-sim-webapi"),
                        ApiConfig.getDisposeLimit()));
            }
            // Stays null for the whole call and is passed as-is to validBillSeller, so that check
            // runs without a preloaded seller invoice setting.
            DynamicObject sellerInvoiceSetting = null;
            //自动开票
            Set<Object> autoInvoice = new HashSet<>(bills.size());
            // Primary keys of bills to be issued through the merging path, while autoInvoice just
            // above holds bills to be issued one by one. Both are filled by wrapDataByAutoInvoice,
            // and null entries are removed after the second pass, before either set is used.
            Set<Object> autoMerge = new HashSet<>(bills.size());
            // 当前批次中已推送的单据编号
            Set<String> billNos = new HashSet<>(bills.size());
            // Records handed back by handleValidResult in the first pass. They skip conversion in
            // the second pass and are written with ImcSaveServiceHelper.update instead of save.
            // updateNo keeps their bill numbers in step so the second pass can recognise them.
            ArrayList<DynamicObject> updateList = Lists.newArrayList();
            ArrayList<DynamicObject> saveList = Lists.newArrayList();
            // 用于存放需要更新的单据编号
            ArrayList<String> updateNo = Lists.newArrayList();
            // Starts empty. It is replaced by a preloaded goods-info map only when the batch takes
            // the non-condition path and MaterialToGoodsInfoHelp.getLoadTag asks for loading;
            // goodsMapping reads it for material matching.
            Map<String, DynamicObject> pushGoodsInfoData = Maps.newHashMapWithExpectedSize(bills.size());
            // The first bill stands for the whole batch in several places. Its seller tax number
            // and bill number form the lock key, and its org id and condition flag steer the
            // batch-wide title, material, invoice-type and drawer lookups. Only its bill number is
            // checked for emptiness here.
            BillVo billVo = bills.get(0);
            if (StringUtils.isEmpty(billVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.FIND_ORDER_NO.getCode(), ApiErrCodeEnum.FIND_ORDER_NO.getMsg());
            }

            // Org ids whose permission has already been handled in this call, so the parameter
            // lookup and permission check run once per org rather than once per bill.
            Set<Long> hasPermOrgs = new HashSet<>(bills.size());

            // The lock name joins the seller tax number and bill number of the first bill only.
            // For example, seller A1 with bill B7 gives BILL_PUSH_A1B7. A concurrent push whose
            // first bill has the same pair is refused with the in-progress code.
            lock = DLock.create("BILL_PUSH_" + billVo.getSellerTaxpayerId() + billVo.getBillNo());
            // tryLock waits up to 1000 ms before the request is refused.
            if (!lock.tryLock(1000L)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }

            // Caches IssueInvSettingHelper results per org id so that checkInputItemPrice can
            // reuse them across the batch.
            HashMap<Long, DynamicObject> issueConfigMap = new HashMap<>();
            // First pass. It normalises and checks each bill, resolves its org and device, and
            // asks handleValidResult whether the bill is new or an update. Any failure returns at
            // once, before goods matching or saving.
            for (BillVo bill : bills) {

                // 买方纳税人识别号去除所有空格并转大写
                bill.setBuyerTaxpayerId(Objects.toString(bill.getBuyerTaxpayerId(), "").replaceAll(" ", "").toUpperCase());

                //校验购买方税号长度
                if (bill.getBuyerTaxpayerId().length() > 20) {
                    // The length is measured after all spaces were removed and letters
                    // upper-cased, so ' 91ab 12 ' counts as 6 characters, not 9. A missing buyer
                    // id becomes an empty string and passes this check.
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERID_CHECK.getMsg());
                }

                //校验银行账号长度
                String buyerBankAndAccount = bill.getBuyerBankAndAccount();
                // Only the value part of the pair returned by AddressSplitHelper.splitBankAndName
                // is length-checked, and it is taken as the account number. An account longer than
                // 50 characters fails the bill, and a blank bank field skips the check.
                if (StringUtils.isNotBlank(buyerBankAndAccount)) {
                    Pair<String, String> bankAndAccount = AddressSplitHelper.splitBankAndName(buyerBankAndAccount);

                    String buyerBankNo = bankAndAccount.getValue();

                    if (StringUtils.isNotBlank(buyerBankNo) && buyerBankNo.length() > 50) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getCode(), ApiErrCodeEnum.INVOICE_OPEN_BUYERACCOUNT_CHECK.getMsg());
                    }
                }

                // Only a null detail list is rejected. An empty list passes, and when the bill is
                // the only one naming its red confirmation number, fillInfoFromRedConfirm later
                // builds the lines from that confirmation.
                if (bill.getBillDetail() == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_NO_ITEM_DATA.getCode(), ResManager.loadKDString("传入明细为空或明细格式不是billDetail", "BillPushServiceImpl_2", "imc-sim-webapi"));
                }

                // 明细推送条数限制
                if (!ApiConfig.checkDetailLimit(bill.getBillDetail().size())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_DETAIL_LIMIT.getCode(),
                            String.format(ResManager.loadKDString("单据编号%1$s 明细推送超过处理最大值，当前最大值：%2$s。如需调整请，前往发票云开票设置页面进行配置。", "BillPushServiceImpl_3", "imc-sim-webapi"),
                            bill.getBillNo(), ApiConfig.getDetailLimit()));
                }

                // wrapOrgId sets orgId, which the permission check and checkInputItemPrice below
                // both read, so it must run first. A MsgException it throws ends the whole request
                // through the outer catch.
                wrapOrgId(bill, requestVo.getBusinessSystemCode());
                try {
                    // 按参数开关进行权限判断
                    if (!hasPermOrgs.contains(bill.getOrgId())) {
                        if (SystemParameterHelper.getSimParameterBoolean(bill.getOrgId(), "billpush_check_perm")) {
                            PermissionHelper.checkPermission("sim", "sim_original_bill", bill.getOrgId(), ImcPermItemEnum.ITEM_NEW);
                        }
                    }
                } catch (KDBizException e) {
                    // A failed permission check returns code 19999 with the exception message,
                    // instead of reaching the outer KDBizException handler with its generic ERROR
                    // code.
                    return ResponseVo.fail("19999", e.getMessage());
                }

                // The org is recorded whether or not the permission parameter is on, so later
                // bills of the same org skip both the parameter lookup and the check.
                hasPermOrgs.add(bill.getOrgId());

                // 按销方税号和发票类型判断是否为数电纸质发票
                String sellerTaxNo = bill.getSellerTaxpayerId();
                String invoiceType = bill.getInvoiceType();
                // Marks the bill as paper-form digital (isElePaper '1'). Later steps treat such
                // bills like all-electronic ones when choosing the drawer, calling the price
                // helpers and converting units.
                if (AllEleAuthHelper.elePaperSetValue(sellerTaxNo, invoiceType)) {
                    bill.setIsElePaper("1");
                }

                // handleValidResult either rejects the bill, or succeeds and carries a
                // DynamicObject in its data for a bill that is to be updated rather than created.
                // That record is collected here and is not rebuilt in the second pass.
                ApiResult apiResult = BillValidResultController.handleValidResult(bill);
                if (!apiResult.getSuccess()) {
                    return apiResult;
                }
                if (apiResult.getData() != null && StringUtils.isNotBlank(apiResult.getData())) {
                    updateList.add((DynamicObject) apiResult.getData());
                    updateNo.add(bill.getBillNo());
                }
                // Runs after wrapOrgId because the setting is looked up by the bill's org id. It
                // can rewrite detail prices in place before goods matching sees them.
                checkInputItemPrice(issueConfigMap, bill);
            }
            // 商品编码匹配，结束后清除物料缓存
            try {
                // Title mapping is read from the first bill's org and applied to all bills.
                // setAsstactInfo and matchInvTitle receive the same flag, and a missing setting
                // turns mapping off.
                DynamicObject invTitleSetting = InvTitleSettingHelper.getInvTitleSetting(billVo.getOrgId());
                boolean isOpenTitleMapping = invTitleSetting != null
                        && invTitleSetting
                        .getBoolean(InvTitleSettingHelper.InvTitleMappingEnum.TIT_MAPP_BILL_PUSH.getCode());
                InvTitleMatchHelper.setAsstactInfo(bills, isOpenTitleMapping);
                InvTitleMatchHelper.matchInvTitle(bills, isOpenTitleMapping, invTitleSetting);
                // 根据销方税号设置销方信息
                BillValidaterHelper.setSaleInfoByTaxNo(bills);

                // 从红字确认单补充信息
                fillInfoFromRedConfirm(bills);

                // Runs after fillInfoFromRedConfirm, so lines copied from a red confirmation also
                // take part in matching. With the condition flag set, material info is prepared
                // for the bill list and goodsMapping later looks up material per detail. Otherwise
                // goods info may be preloaded once into pushGoodsInfoData.
                if (billVo.getCondition()) {
                    MaterialToGoodsInfoHelp.instanceMaterialInfoUtilByBillList(bills, bills.get(0).getOrgId(), false);
                } else {
                    boolean isLoad = MaterialToGoodsInfoHelp.getLoadTag(bills);

                    if (isLoad) {
                        // 一次性加载物料关联的商品信息
                        pushGoodsInfoData = MaterialToGoodsInfoHelp.loadPushGoodsInfoData(bills.get(0).getOrgId(), bills);
                    }
                }

                // 开票项配置
                Map<String, Object> invItemConfig = InvItemConfigHelper.getInvItemConfig(bills.get(0).getOrgId());
                // 商品编码匹配
                goodsMapping(bills, billNos, pushGoodsInfoData, billVo.getCondition(), bills.get(0).getOrgId(), invItemConfig);
                //优惠标识为空时给默认值
                bills.stream().flatMap(bill ->
                        bill.getBillDetail().stream()).forEach(detailVo -> {
                    // Gives a blank privilege flag the value 0 on each detail of each bill,
                    // including lines added from red confirmations. It is inside the try, so it
                    // does not run if matching throws.
                    if (StringUtils.isBlank(detailVo.getPrivilegeFlag())) {
                        detailVo.setPrivilegeFlag(0);
                    }
                });
            } finally {
                // In finally, so the material cache is cleared after matching whether or not
                // matching throws.
                MaterialInfoUtil.clear();
            }

            long goodsMatchTime = System.currentTimeMillis();
            // Logs the milliseconds spent from the start of the call through goods matching.
            LOGGER.info("goodsMatchTime " + (goodsMatchTime - startTime));

            // 批次处理
            int serialNo = 1000;
            // Set as soon as any bill has source '5' or '7'. It switches the whole batch to the
            // scan-link response instead of automatic issuing.
            boolean billFromScan = false;
            // Each newly created bill gets originbillseq = batchNumber + serialNo, where serialNo
            // counts up from 1000 for each created bill, giving 100_X_1000, 100_X_1001 and so on
            // with X the UUID batch number. Bills sent to the update list take no serial number.
            String batchNumber = "100_" + UUID.getBatchNumber() + '_';
            BillMatchHelper billMatchHelper = new BillMatchHelper();
            // Invoice-type rules for the first bill's org with sourcetype '0', ordered by priority
            // ascending and then ctrlstrategy descending. matchInvoiceType receives this same
            // ordered array for every bill.
            QFilter qFilter = ImcBaseDataHelper.getInvoiceTypeManage(billVo.getOrgId()).and("sourcetype", "=", "0");
            DynamicObject[] invoiceTypeManage = BusinessDataServiceHelper.load("bdm_invoicetype_manage",
                    String.join(",", "filter_tag", "invoicetype"),
                    qFilter.toArray(),
                    String.format("%s asc, %s desc", "priority", "ctrlstrategy"));
            // The org's drawer strategies plus a default strategy object whose drawerstrategy is
            // '1,1,1'. Both are passed to matchDrawer for each bill that does not take its drawer
            // from an account.
            DynamicObject[] drawerStrategyArr = DrawerStrategyHelper.queryDrawerStrategyByOrg(billVo.getOrgId());
            DynamicObject defaultDrawerStrategy = BusinessDataServiceHelper.newDynamicObject("bdm_drawer_strategy");
            defaultDrawerStrategy.set("drawerstrategy", "1,1,1");
            // 请求批次中红字信息编码
            HashMap<String, String> infoCodeMap = Maps.newHashMapWithExpectedSize(bills.size());
            // Second pass. Each bill not queued for update is validated in full, converted to a
            // sim_original_bill DynamicObject, enriched and added to saveList. Any failing check
            // returns before anything is saved.
            for (BillVo bill : bills) {
                // Copied here so the ori fields hold the buyer data as it stands at the start of
                // the second pass, before the validations below can change it.
                bill.setOriBuyerName(bill.getBuyerName());
                bill.setOriBuyerAddr(bill.getBuyerAddressAndTel());
                bill.setOriBuyerBank(bill.getBuyerBankAndAccount());
                bill.setSystemSource(requestVo.getBusinessSystemCode());
                // 未填写单据来源的默认为第三方接口
                if (StringUtils.isBlank(bill.getBillSource())) {
                    bill.setBillSource("2");
                } else if ("5".equals(bill.getBillSource()) || "7".equals(bill.getBillSource())) {
                    // Sources '5' and '7' switch off auto invoicing for the bill and move the
                    // batch to scan handling.
                    bill.setAutoInvoice(0);
                    billFromScan = true;
                }
                // Runs for each bill, including those bound for the update list, and after
                // goodsMapping. So the original goods name is taken after matching but before
                // special characters are removed, and the original quantity, unit and price are
                // taken after normalisation.
                saveOriginalItemData(bill);

                // Bills queued for update only have their auto-invoice flags applied to the
                // existing record with the same bill number. They skip seller lookup, validation
                // and conversion.
                if (updateNo.contains(bill.getBillNo())) {
                    // 已存在的单据按自动开票标识处理
                    for (DynamicObject dynamicObject : updateList) {
                        if (dynamicObject.getString("billno").equals(bill.getBillNo())) {
                            wrapDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicObject);
                        }
                    }
                    continue;
                }
                // 查询纳税主体信息
                DynamicObject enterpriseBaseInfoDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                        PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"),
                        new QFilter("number", "=", bill.getSellerTaxpayerId()).toArray());

                // The seller tax number must exist in bdm_enterprise_baseinfo. The loaded record
                // is passed to validBillSeller below.
                if (null == enterpriseBaseInfoDynamicObject) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                            String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护", "BillPushServiceImpl_4", "imc-sim-webapi"),
                                    bill.getBillNo(), bill.getSellerTaxpayerId()));
                }

                // 未匹配到开票人时使用接口传入的开票人
                String originalDrawer = bill.getDrawer();

                // billVo 转 DynamicObject
                DynamicObject originalBill = DynamicObjectUtil.bean2DynamicObject(bill, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                // 判断是否为数电发票
                boolean isEtaxInvoice = (InvoiceUtils.isAllEInvoice(bill.getInvoiceType()))
                    || "1".equals(bill.getIsElePaper());
                // 传入开票人账号时取账号对应的开票人
                if (StringUtils.isNotBlank(bill.getAccount()) && isEtaxInvoice
                    && !EnterpriseHelper.isLqptChannel(bill.getSellerTaxpayerId())) {
                    // For a digital invoice that has an account and whose seller channel
                    // isLqptChannel does not report, the drawer comes from the account. Otherwise
                    // matchDrawer runs on originalBill, a DynamicObject copy of the bill made only
                    // for this matching, and the drawer it leaves is copied back.
                    bill.setDrawer(AllEleAuthHelper.getDrawerByAccount(bill.getSellerTaxpayerId(), bill.getAccount()));
                } else {
                    // 开票人匹配策略
                    billMatchHelper.matchDrawer(originalBill, drawerStrategyArr, defaultDrawerStrategy);
                    bill.setDrawer(originalBill.getString("drawer"));
                }

                // Payee and reviewer come from originalBill in both branches. When the drawer came
                // from the account, matchDrawer did not run, so they keep the pushed values.
                bill.setPayee(originalBill.getString("payee"));
                bill.setReviewer(originalBill.getString("reviewer"));
                // If neither path produced a drawer, the drawer pushed in the request is put back.
                if (StringUtils.isBlank(bill.getDrawer())) {
                    LOGGER.info("drawerMatchNobody未匹配到开票人用接口推入的开票人");
                    bill.setDrawer(originalDrawer);
                }
                // 发票类型匹配
                billMatchHelper.matchInvoiceType(bill, invoiceTypeManage);
                // The process object records whether the bill auto-invoices. billNos passes the
                // bill numbers accepted earlier in this request to validBillCommon.
                BillCheckProcessDto process = new BillCheckProcessDto(bill.getAutoInvoice() == 1);
                ApiResult validResult = BillValidaterHelper.validBillCommon(bill, billNos, ValidTypeEnum.BILL, true, process);
                if (!validResult.getSuccess()) {
                    //校验不通过直接返回
                    return validResult;
                }
                // 校验数电差额扣除
                validResult = BillValidaterHelper.validAllEDeduction(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //校验特殊业务类型
                BillValidaterHelper.validSpecialType(bill);
                // 校验减按征税类型
                BillValidaterHelper.checkReductionTaxType(bill);
                // 校验购方信息
                validResult = BillValidaterHelper.validBillBuyer(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // 校验销方信息
                validResult = BillValidaterHelper.validBillSeller(bill, enterpriseBaseInfoDynamicObject, sellerInvoiceSetting, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                //校验明细
                validResult = BillValidaterHelper.validBillDetailEntrance(bill, ValidTypeEnum.BILL);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // With a non-zero bill deduction, its absolute value may not exceed the absolute
                // total, so a total of 100 with a deduction of 120 fails. Among non-discount lines
                // (lineProperty other than 1), deductions must be all zero or all non-zero: lines
                // with 5 and 0 fail, while 5 and 3 pass.
                if (bill.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
                    if (bill.getTotalAmount().abs().compareTo(bill.getDeduction().abs()) < 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]差额大于发票金额", "BillPushServiceImpl_5", "imc-sim-webapi"), bill.getBillNo()));
                    }
                    List<BillDetailVo> details = bill.getBillDetail().stream().filter(detail -> 1 != detail.getLineProperty()).collect(Collectors.toList());
                    if (details.stream().anyMatch(detail -> MathUtils.isNullOrZero(detail.getDeduction())) && details.stream().anyMatch(detail -> !MathUtils.isNullOrZero(detail.getDeduction()))) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_ITEM_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%s]多行明细扣除额时，必须每行都填写扣除额", "BillPushServiceImpl_6", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }

                // 发票属性
                if (bill.getTotalAmount().compareTo(BigDecimal.ZERO) >= 0) {
                    // A zero total counts as positive (property 1); only a negative total gives
                    // -1. The value -1 later rejects whole-bill discounts, lets setInfoCode create
                    // red confirmations and triggers the red checks in wrapDataByAutoInvoice.
                    bill.setBillProperty(1);
                } else {
                    bill.setBillProperty(-1);
                }
                //处理整单折扣
                processBillAllDiscount(bill);
                //用第一行明细的税率作为单据税率
                bill.setTaxRate(bill.getBillDetail().get(0).getTaxRate());
                // A blank special type becomes '00'. That falls into the default branch of the
                // switch below, which clears the traveler, freight and vehicle/vessel entries.
                if (StringUtils.isBlank(bill.getSpecialType())) {
                    // 特殊业务类型为空时默认为00
                    bill.setSpecialType("00");
                }
                //数电特殊业务校验
                validResult = BillValidaterHelper.validAllESpecial(bill);
                if (!validResult.getSuccess()) {
                    return validResult;
                }
                // Converted a second time, now from the fully adjusted bill including inserted
                // discount lines; the tax rate set above came from the first detail, which
                // discount insertion never moves. setExtJsonData below pairs the i-th BillDetailVo
                // with the i-th sim_original_bill_item entry, so it relies on this conversion
                // keeping one entry per detail in the same order.
                DynamicObject dynamicBill = DynamicObjectUtil.bean2DynamicObject(bill, BusinessDataServiceHelper.newDynamicObject("sim_original_bill"));
                dynamicBill.set("itemcount", dynamicBill.getDynamicObjectCollection("sim_original_bill_item").size());
                // The global id is assigned before saving because wrapDataByAutoInvoice puts this
                // primary key into the auto-issue sets.
                dynamicBill.set("id", DBServiceHelper.genGlobalLongId());

                // 将报文中的扩展字段数据写入对应数据包
                setExtJsonData(bill, dynamicBill);

                // 按特殊业务类型处理对应分录，清除其他特殊业务的分录
                switch (dynamicBill.getString("specialtype")) {
                    // Each special type keeps the entry data it uses and clears some of the
                    // others. E06 and E03 map their info objects from the bill onto the record,
                    // and dealClearSpecialItemsMethod afterwards clears what this switch leaves
                    // behind.
                    case "E06": { // 不动产租赁
                        DynamicObjectUtil.bean2DynamicObject(bill.getEstateLeaseInfo(), dynamicBill);
                        break;
                    }
                    case "E03": { // 建筑服务
                        DynamicObjectUtil.bean2DynamicObject(bill.getBuildInfo(), dynamicBill);
                        break;
                    }
                    case "E05": { // 不动产销售
                        // For a real-estate sale, an empty co-buyer flag means there are no
                        // co-buyers: the co-buyer collection is cleared and the flag set to '0'.
                        // The sale and co-buyer entries are then renumbered so seq runs 1, 2, 3 in
                        // list order.
                        if (StringUtils.isEmpty(dynamicBill.getString("cobuyerflag"))) {
                            dynamicBill.getDynamicObjectCollection("cobuyers").clear();
                            dynamicBill.set("cobuyerflag", "0");
                        }
                        DynamicObjectCollection estateSales = dynamicBill.getDynamicObjectCollection("estatesales");
                        for (int i = 0; i < estateSales.size(); i++) {
                            estateSales.get(i).set("seq", i + 1);
                        }
                        DynamicObjectCollection cobuyers = dynamicBill.getDynamicObjectCollection("cobuyers");
                        for (int i = 0; i < cobuyers.size(); i++) {
                            cobuyers.get(i).set("seq", i + 1);
                        }

                        break;
                    }
                    // Freight keeps freights, E09 keeps travelers and E07 keeps vehicle and vessel
                    // entries; the default branch clears all three.
                    case "E04": // 货物运输
                        dynamicBill.getDynamicObjectCollection("travelers").clear();
                        dynamicBill.getDynamicObjectCollection("vehichevesselships").clear();
                        break;
                    case "E09": // 旅客运输
                        dynamicBill.getDynamicObjectCollection("freights").clear();
                        dynamicBill.getDynamicObjectCollection("vehichevesselships").clear();
                        break;
                    case "E07":
                        // Checks the vessel-ship period against the raw request data of the whole
                        // call rather than this bill alone. dealSetPeriodDateMethod then fills a
                        // default period on the record.
                        BillValidaterHelper.dealCheckVessalShipPeriodMethod(requestVo.getInterfaceCode(), requestVo.getData());
                        //设置默认期限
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

                //不符合业务类型的特殊内容进行清除
                dealClearSpecialItemsMethod(dynamicBill);
                //校验单据日期
                ApiResult errorResult = checkBillDate(bill, dynamicBill);
                // checkBillDate returns null on success and a failure result for the first date it
                // cannot parse. It also sets billdate to the current time when none was pushed.
                if (null != errorResult) {
                    return errorResult;
                }
                // The label chosen here (red information table or red confirmation bill) is passed
                // to RedInfoHelper.checkInfoCode together with infoCodeMap, which is shared by all
                // bills of this request.
                String billName = !InvoiceUtils.isEtcInvoice(bill.getInvoiceType()) && !AllEleAuthHelper.isElePaper(bill.getIsElePaper()) ?
                        ResManager.loadKDString("红字信息表", "BillPushServiceImpl_57", "imc-sim-webapi")
                        : ResManager.loadKDString("红字确认单", "BillPushServiceImpl_56", "imc-sim-webapi");
                // 为红冲业务设置信息编码
                setInfoCode(bill);
                // setInfoCode on the line above may find or create a red confirmation and set the
                // bill's info code, so checkInfoCode sees that code. For an all-electronic
                // invoice, the record it returns supplies the blue invoice data below.
                DynamicObject redInfoOrRedConfirmBill = RedInfoHelper.checkInfoCode(bill, bill.getOrgId(), infoCodeMap, billName);

                if (null != redInfoOrRedConfirmBill && InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                    dynamicBill.set("salerorbuyer", getSalerOrBuyer(redInfoOrRedConfirmBill));
                    // A pushed blue number that differs from the record's original invoice number
                    // throws KDBizException, which becomes an ERROR response in the outer catch. A
                    // blank pushed number is instead overwritten from the record.
                    String originalinvoiceno = redInfoOrRedConfirmBill.getString("originalinvoiceno");

                    // 对应的信息表待红冲发票号码与本次推送的蓝字发票号码不相等，则校验不通过
                    if (StringUtils.isNotBlank(bill.getBlueinvoiceNo())
                            && !originalinvoiceno.equals(bill.getBlueinvoiceNo())) {
                        throw new KDBizException(String.format(ResManager.loadKDString("%1$s的待红冲发票号码与红字信息表%2$s的待红冲发票号码不一致", "BillPushServiceImpl_7", "imc-sim-webapi"),
                                bill.getBillNo(), bill.getInfoCode()));
                    }

                    dynamicBill.set("blueinvoiceno", originalinvoiceno);
                    dynamicBill.set("originalissuetime", redInfoOrRedConfirmBill.get("originalissuetime"));
                    dynamicBill.set("blueinvoicetype", redInfoOrRedConfirmBill.getString("originalinvoicetype"));
                    String redReason = redInfoOrRedConfirmBill.getString("redreason");
                    // The record's red reason code is translated to the bill's own code through
                    // RedConfirmBillRedReasonEnum.
                    dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.getBillCodeByCode(redReason));
                    //设置信息编码
                    dynamicBill.set("infocode", bill.getInfoCode());
                } else {
                    // Without a red record, the pushed blue code and number are used. For
                    // all-electronic invoices, salerorbuyer defaults to '0', and a negative bill
                    // with no red reason gets the INVOICE_ERR bill code.
                    dynamicBill.set("blueinvoicecode", bill.getBlueinvoiceCode());
                    dynamicBill.set("blueinvoiceno", bill.getBlueinvoiceNo());
                    if (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        //salerorbuyer为空时默认为0
                        if (StringUtils.isBlank(dynamicBill.getString("salerorbuyer"))){
                          dynamicBill.set("salerorbuyer", "0");
                        }
                        //负数单据未传红冲原因时默认为开票有误
                        if (bill.getBillProperty() == -1
                                && StringUtils.isBlank(dynamicBill.getString("redreason"))) {
                            dynamicBill.set("redreason", RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode());
                        }
                    }
                }
                //蓝票存在时补全蓝票相关信息
                String blueInvoiceCode = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoicecode"));
                String blueInvoiceNo = StringUtils.trimToEmpty(dynamicBill.getString("blueinvoiceno"));
                // Only a blue number is needed to look up the blue invoice; the code may be empty.
                // Fields are copied from sim_vatinvoice only where the record is still blank, so
                // values from the red record or the push take precedence.
                if (StringUtils.isNotEmpty(blueInvoiceNo)) {
                    QFilter blueInvoiceFilter = InvoiceUtils.getInvoiceFilter(blueInvoiceCode, blueInvoiceNo);
                    DynamicObject invoice = BusinessDataServiceHelper.loadSingle(
                            "sim_vatinvoice",
                            TYPE_TIME_SELECT_PROPERTIES,
                            blueInvoiceFilter.toArray());
                    if (invoice != null) {
                        if (StringUtils.isBlank(dynamicBill.get("blueinvoicetype"))) {
                            dynamicBill.set("blueinvoicetype",
                                invoice.get("invoicetype"));
                        }
                        if (StringUtils.isBlank(dynamicBill.get("originalissuetime"))) {
                            dynamicBill.set("originalissuetime",
                                invoice.get("issuetime"));
                        }
                        if (StringUtils.isBlank(dynamicBill.get("buyeraddr"))) {
                            dynamicBill.set("buyeraddr", invoice.get("buyeraddr"));
                        }
                        if (StringUtils.isBlank(dynamicBill.get("buyerbank"))) {
                            dynamicBill.set("buyerbank", invoice.get("buyerbank"));
                        }
                    }
                }

                // 清除重复推送的单据缓存
                CacheHelper.remove("sim_repeat_push_bill_id_" + bill.getBillNo());
                // 设置 oldPk
                BillValidResultController.setOldPk(dynamicBill);
                // 设置控制策略
                IssuePolicyHelper.setBizControl(bill.getIssueBizType(), dynamicBill);

                // Must run after the primary key is assigned and after setInfoCode. It checks the
                // info code of negative special invoices, stores getPkValue in the auto sets and
                // may prefix the remark on dynamicBill.
                errorResult = wrapDataByAutoInvoice(autoInvoice, autoMerge, bill, dynamicBill);
                if (errorResult != null) {
                    return errorResult;
                }

                dynamicBill.set("createdate", new Date());
                //批次号 + 流水号
                dynamicBill.set("originbillseq", batchNumber + serialNo);
                // surplusamount and surplustax start equal to invoiceamount and totaltax.
                // billstatus comes from BillHelper for status '2', and comprehensivestatus is
                // derived from that status.
                dynamicBill.set("surplusamount", dynamicBill.get("invoiceamount"));
                dynamicBill.set("surplustax", dynamicBill.get("totaltax"));
                dynamicBill.set("billstatus", BillHelper.getBillStatusByTableName("sim_original_bill", "2"));
                dynamicBill.set("comprehensivestatus", BillHelper.getComprehensiveStatusByBillStatus(dynamicBill.getString("billstatus")));
                dynamicBill.set("billsourcetype", "A");
                // showbuyerbank and showsalerbank use the pushed flag when one is given; otherwise
                // they use the org's bdm parameter of the same name, as decided in getShowBank.
                dynamicBill.set("showbuyerbank", getShowBank(bill.getOrgId(), bill.getShowBuyerBank(), "showbuyerbank"));
                dynamicBill.set("showsalerbank", getShowBank(bill.getOrgId(), bill.getShowSalerBank(), "showsalerbank"));
                String productType = dynamicBill.getString("producttype");
                // A blank product type defaults to '1'.
                if (StringUtils.isBlank(productType)) {
                    dynamicBill.set("producttype", "1");
                }

                // setMatchStatus reads billproperties from the record. setCreator throws
                // MsgException for an unknown creator name, which ends the whole request.
                setMatchStatus(dynamicBill);
                setCreator(bill, dynamicBill);

                // 更新税务组织信息
                IssueInvoiceService.updateTaxOrg(dynamicBill);

                // serialNo and billNos advance together here, so the next bill's validBillCommon
                // sees this bill's number as already accepted.
                saveList.add(dynamicBill);
                serialNo++;
                billNos.add(bill.getBillNo());
            }

            // Null entries are dropped from both sets before they are used to load records for
            // issuing.
            autoInvoice.removeIf(Objects::isNull);
            autoMerge.removeIf(Objects::isNull);
            // 处理下推应收相关字段
            BotpHelper.dealPushArFields(saveList.toArray(new DynamicObject[0]));
            // matchAll runs on the new records just before they are saved. Records in updateList
            // are written separately with update.
            if (CollectionUtils.isNotEmpty(saveList)) {
                billMatchHelper.matchAll(saveList, "0");
                ImcSaveServiceHelper.save(saveList);
            }
            if (CollectionUtils.isNotEmpty(updateList)) {
                ImcSaveServiceHelper.update(updateList);
            }

            // Risk control covers both new and updated records. An exception inside it is only
            // logged, which leaves dataBizJson and dataBizKeySet null, so no key is removed from
            // autoInvoice.
            Set<String> dataBizKeySet = null;
            JSONObject dataBizJson = null;
            // 风控校验处理
            try {
                ArrayList<DynamicObject> dataList = new ArrayList<>(saveList);
                dataList.addAll(updateList);
                JSONObject riskResult = BillRiskControlService.riskControl(dataList, "sim_original_bill", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                dataBizJson = riskResult.getJSONObject("DATA_BIZ_NO_MAP");
                dataBizKeySet = (Set<String>) riskResult.get("DATA_BIZ_KEY_ARR");
            } catch (Exception e) {
                LOGGER.error("risk control exception", e);
            }
            // Keys that risk control returns are removed from autoInvoice only; the autoMerge set
            // is not filtered here.
            if (CollectionUtils.isNotEmpty(dataBizKeySet)) {
                autoInvoice.removeAll(dataBizKeySet);
            }

            LOGGER.info("autoInvoice size:" + autoInvoice.size());
            // Scan-sourced batches skip automatic issuing and request a scan link for the new
            // records. Version '2' callers receive the whole response JSON, others only its
            // url_link. A scan failure is returned only when records were created; otherwise the
            // call goes on to the risk-control and success responses.
            if (billFromScan) {
                // 扫码开票获取链接
                MsgResponse msgResponse = ImacScanService.getWeChatScanUrl(saveList.toArray(new DynamicObject[0]), requestVo);
                if (ErrorType.SUCCESS.getCode().equalsIgnoreCase(msgResponse.getErrorCode())) {
                    JSONObject jsonObject = JSON.parseObject(msgResponse.getRespData());
                    if ("2".equals(requestVo.getVersion())) {
                        return  ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"), jsonObject.toJSONString());
                    } else {
                        return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"), jsonObject.getString("url_link"));
                    }
                } else if (CollectionUtils.isNotEmpty(saveList)) {
                    return ResponseVo.fail(msgResponse.getErrorCode(), msgResponse.getErrorMsg());
                }
            } else {
                // A detail without a goods code makes this throw MsgException, which is reported
                // through the outer catch after the save calls above have already run.
                executeAutoIssueInvoice(autoInvoice, autoMerge);
            }

            // When BillRiskControlService builds a response from dataBizJson, it replaces the
            // success message. It is checked only after issuing has run.
            ApiResult riskControlResult = BillRiskControlService.getApiResult(dataBizJson);
            if (riskControlResult != null) {
                return riskControlResult;
            }
            LOGGER.info("开票申请单推送成功");
            return ResponseVo.success(ResManager.loadKDString("开票申请单推送成功", "BillPushServiceImpl_8", "imc-sim-webapi"), null);
        } catch (MsgException msgException) {
            LOGGER.error("开票申请单推送异常MsgException ", msgException);
            // The tax-control tail-difference code gets a message naming the bills. An empty error
            // code falls back to the generic ERROR code.
            if ("singleMoreThanTaxControl".equals(msgException.getErrorCode())) {
                errorMsg = String.format(ResManager.loadKDString("%s 单据存在明细超过税控尾差，请调整数据后开票。","BillPushServiceImpl_9","imc-sim-webapi"),msgException.getErrorMsg());
            } else {
                errorMsg = msgException.getErrorMsg();
            }
            return ResponseVo.fail(StringUtils.isEmpty(msgException.getErrorCode()) ? ApiErrCodeEnum.ERROR.getCode() : msgException.getErrorCode(), errorMsg);
        } catch (KDBizException e) {
            // Not logged here. Only the message is kept, and it is returned with the generic ERROR
            // code after the finally block.
            errorMsg = e.getMessage();
        } catch (Exception e) {
            LOGGER.error("开票申请单推送异常Exception ", e);
            errorMsg = String.format(ResManager.loadKDString("推送异常，请稍后重试 %s", "BillPushServiceImpl_10", "imc-sim-webapi"), e.getMessage());
            // JSONException and NumberFormatException get the data-conversion message in place of
            // the retry text.
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            } else if (e instanceof NumberFormatException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi"), e.getMessage());
            }
        } finally {
            // Runs on every exit from the try, including the early returns.
            if (lock != null) {
                lock.unlock();
            }
        }

        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
    }

    /**
     * Looks up the org's issue-invoice setting in issueConfigMap and loads and caches it on a
     * miss. An org with no setting is looked up again for each of its bills, because a cached null
     * reads as a miss. When fieldtolong equals the split value, each price for which
     * BigDecimalUtil.compareZero is false is replaced by PriceHelper.getValue; when it equals the
     * hint value, PriceHelper.checkPriceLegal checks it. Both calls are told whether the invoice
     * is all-electronic or paper-digital.
     */
    private void checkInputItemPrice(HashMap<Long, DynamicObject> issueConfigMap, BillVo bill) {
        Long orgid = bill.getOrgId();
        DynamicObject issueInvSetting = issueConfigMap.get(orgid);
        if (null == issueInvSetting) {
            issueInvSetting = IssueInvSettingHelper.getIssueInvSetting(orgid);
            issueConfigMap.put(orgid, issueInvSetting);
        }
        if (null != issueInvSetting) {
            // 单价过长校验
            // 是否拆分
            boolean isSplit = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_SPLIT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"));
            // 是否提示
            boolean isHint = BdmIssueInvSettingConstant.FieldToLongValueEnum.TO_LONG_HINT.getValue()
                .equals(issueInvSetting.getString("fieldtolong"));

            List<BillDetailVo> billDetails = bill.getBillDetail();
            if (null != billDetails && billDetails.size() > 0) {
                boolean isEle =
                    (InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) || "1".equals(bill.getIsElePaper());
                for (BillDetailVo billDetail : billDetails) {
                    String price = billDetail.getPrice();
                    BigDecimal priceValue = BigDecimal.ZERO;
                    // A null or unparsable price such as 'abc' is treated as BigDecimal.ZERO
                    // instead of failing the bill.
                    try {
                        priceValue = new BigDecimal(price);
                    } catch (Exception e) {
                        // 单价无法解析时按0处理
                    }
                    if (isSplit && !BigDecimalUtil.compareZero(priceValue)) {
                        BigDecimal newPriceValue = PriceHelper.getValue(priceValue, isEle);
                        billDetail.setPrice(newPriceValue.toPlainString());
                    }
                    if (isHint && !BigDecimalUtil.compareZero(priceValue)) {
                        PriceHelper.checkPriceLegal(priceValue, "单价", isEle);
                    }

                }
            }

        }
    }

    // 从红字确认单补充单据信息
    private void fillInfoFromRedConfirm(List<BillVo> bills) {
        // 获取红字确认单号码
        Set<String> redConfirmNumbers = bills.stream()
                .map(o -> o.getInfoCode())
                .filter(o -> StringUtils.isNotBlank(o))
                .collect(Collectors.toSet());

        // 没有红字确认单号码，则退出
        if (redConfirmNumbers.size() == 0) {
            // Bills without an info code are left untouched, and with no info code in the batch no
            // query is made.
            return;
        }

        // 根据红字确认单号码，获取对应的推送单据
        HashMap<String, List<BillVo>> redConfirmBillNoBillVos = new HashMap<>();
        // Groups the bills by info code so that a code named by several bills can be recognised.
        // Such shared codes are still checked for existence, but their bills are not filled.
        for (BillVo bill : bills) {
            String infoCode = bill.getInfoCode();
            if (StringUtils.isNotBlank(infoCode)) {
                List<BillVo> billVos = redConfirmBillNoBillVos.computeIfAbsent(infoCode, k -> new ArrayList<>());
                billVos.add(bill);
            }
        }

        // The seller tax numbers of all bills restrict the lookup. When the first bill's special
        // type is E12, the whole batch matches them against the confirmation's buyer tax number
        // instead of its seller tax number.
        Set<String> sellerTaxpayerIds = bills.stream().map(BillVo::getSellerTaxpayerId).collect(Collectors.toSet());
        boolean isFarmSale = "E12".equals(bills.get(0).getSpecialType());
        QFilter baseFilter = new QFilter("salertaxno", "in", sellerTaxpayerIds);
        if (isFarmSale) {
            baseFilter = new QFilter("buyertaxno", "in", sellerTaxpayerIds);
        }

        // 加载红字确认信息
        QFilter redConfirmFilter = new QFilter("number", "in", redConfirmNumbers)
                .and(baseFilter);

        DynamicObject[] redConfirms = BusinessDataServiceHelper.load(
                "sim_red_confirm_bill",
                PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                redConfirmFilter.toArray()
        );

        // 有填写红字确认单的，但是未找到对应的红字确认单，则报错
        Map<String, DynamicObject> redConfirmBillNoMap = Arrays.stream(redConfirms)
                .collect(Collectors.toMap(o -> o.getString("number"), o -> o));
        // Every info code must match a loaded confirmation, or the request fails. toMap above
        // throws IllegalStateException if two loaded confirmations share a number, and the outer
        // generic catch reports that with the retry message.
        for (Map.Entry<String, List<BillVo>> entry : redConfirmBillNoBillVos.entrySet()) {
            String redConfirmBillNo = entry.getKey();
            List<BillVo> billVos = entry.getValue();
            if (null == redConfirmBillNoMap.get(redConfirmBillNo)) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的红字确认单%2$s在发票云不存在，请先下载至发票云", "BillPushServiceImpl_75", "imc-sim-webapi"), billVos.get(0).getBillNo(), redConfirmBillNo));
            }
        }
        if (redConfirms.length == 0) {
            return;
        }

        // 对于每一个推送的单据，如果没有 item 数据，则从红字确认获取
        for (Map.Entry<String, List<BillVo>> entry : redConfirmBillNoBillVos.entrySet()) {
            String redConfirmBillNo = entry.getKey();
            List<BillVo> value = entry.getValue();
            // Only a code named by exactly one bill is used for filling. With two bills on one
            // confirmation, neither gets amounts, lines or buyer data from it.
            if (value.size() > 1) {
                // 多张单据对应同一红字确认单时不处理
                continue;
            }

            BillVo billVo = value.get(0);
            DynamicObject redConfirm = redConfirmBillNoMap.get(redConfirmBillNo);

            // Detail amounts and taxes are summed with nulls counted as zero, so amounts 10, null
            // and 5 give 15, and the sums are passed on to setTotalAmountInfo.
            BigDecimal totalAmount = billVo.getTotalAmount();
            BigDecimal totalTaxAmount = billVo.getTotalTaxAmount();
            int includeTaxFlag = billVo.getIncludeTaxFlag();
            List<BillDetailVo> billDetails = billVo.getBillDetail();
            BigDecimal totalItemAmount = BigDecimal.ZERO;
            BigDecimal totalItemTax = BigDecimal.ZERO;
            if (null != billDetails && billDetails.size() > 0) {
                for (BillDetailVo billDetail : billDetails) {
                    BigDecimal billDetailAmount = billDetail.getAmount();
                    if (null == billDetailAmount) {
                        billDetailAmount = BigDecimal.ZERO;
                    }
                    totalItemAmount = totalItemAmount.add(billDetailAmount);

                    BigDecimal taxAmount = billDetail.getTaxAmount();
                    if (null == taxAmount) {
                        taxAmount = BigDecimal.ZERO;
                    }
                    totalItemTax = totalItemTax.add(taxAmount);
                }
            }

            // 校验原蓝票信息，未传入时不校验
            if (StringUtils.isNotBlank(billVo.getBlueinvoiceCode())
                    && !Objects.equals(billVo.getBlueinvoiceCode(), redConfirm.getString("originalinvoicecode"))) {
                // A pushed blue code or number must equal the confirmation's original one. A blank
                // pushed value skips the check and is filled from the confirmation below.
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的原蓝票代码号码信息和红字确认单%2$s的原蓝票代码号码信息不一致，请检查", "BillPushServiceImpl_74", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }
            if (StringUtils.isNotBlank(billVo.getBlueinvoiceNo())
                    && !Objects.equals(billVo.getBlueinvoiceNo(), redConfirm.getString("originalinvoiceno"))) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的原蓝票代码号码信息和红字确认单%2$s的原蓝票代码号码信息不一致，请检查", "BillPushServiceImpl_74", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }

            // 金额信息补全
            setTotalAmountInfo(billVo, redConfirm, totalAmount, totalTaxAmount, includeTaxFlag,
                    totalItemAmount, totalItemTax);

            // 从 redConfirm 补全明细行数据
            addItemFromRedConfirm(billVo, redConfirm);

            // 补全 购买方名称
            if (StringUtils.isBlank(billVo.getBuyerName())) {
                // Buyer name, tax number, phone, e-mail and original issue time are copied only
                // when blank. Blue number, code and type are overwritten whenever the confirmation
                // has them.
                billVo.setBuyerName(redConfirm.getString("buyername"));
            }

            // 补全 购买方税号
            if (StringUtils.isBlank(billVo.getBuyerTaxpayerId())) {
                billVo.setBuyerTaxpayerId(redConfirm.getString("buyertaxno"));
            }

            // 补全 原蓝票信息
            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoiceno"))) {
                billVo.setBlueinvoiceNo(redConfirm.getString("originalinvoiceno"));
            }

            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicecode"))) {
                billVo.setBlueinvoiceCode(redConfirm.getString("originalinvoicecode"));
            }

            if (StringUtils.isNotBlank(redConfirm.getString("originalinvoicetype"))) {
                billVo.setBlueInvoiceType(redConfirm.getString("originalinvoicetype"));
            }

            if (StringUtils.isBlank(billVo.getOriginalIssueTime())) {
                // Formatted as yyyy-MM-dd HH:mm:ss. checkBillDate later parses this string with
                // yyyy-MM-dd, and SimpleDateFormat.parse reads the leading date and ignores the
                // rest.
                billVo.setOriginalIssueTime(DateUtils.format(redConfirm.getDate("originalissuetime"), "yyyy-MM-dd HH:mm:ss"));
            }

            // 补全联系电话和邮箱
            if (StringUtils.isBlank(billVo.getBuyerRecipientPhone())) {
                billVo.setBuyerRecipientPhone(redConfirm.getString("buyerphone"));
            }
            if (StringUtils.isBlank(billVo.getBuyerRecipientMail())) {
                billVo.setBuyerRecipientMail(redConfirm.getString("buyeremail"));
            }

            // The applicant is copied as-is. ApplicantEnum.SALER's code gives salerOrBuyer '0';
            // any other value, blank included, gives '1'.
            billVo.setApplicant(redConfirm.getString("applicant"));
            // 补全开票方
            if (RedInfoConstant.ApplicantEnum.SALER.getCode().equals(redConfirm.getString("applicant"))) {
                billVo.setSalerOrBuyer("0");
            } else {
                billVo.setSalerOrBuyer("1");
            }
        }
    }

    /**
     * Builds detail lines from the confirmation's items only when the bill has none. It uses
     * tax-inclusive unit price and amount when includeTaxFlag is 1 and the exclusive ones
     * otherwise. Each line gets lineProperty 2 and keeps the confirmation's originseq. The new
     * list is attached to the bill before it is filled.
     */
    private void addItemFromRedConfirm(BillVo billVo, DynamicObject redConfirm) {
        List<BillDetailVo> billDetails = billVo.getBillDetail();
        if (null != billDetails && billDetails.size() > 0) {
            return;
        }

        // 填充明细行
        int includeTaxFlag = billVo.getIncludeTaxFlag();
        boolean isIncludeTax = 1 == includeTaxFlag;
        ArrayList<BillDetailVo> billDetailVos = new ArrayList<>();
        billVo.setBillDetail(billDetailVos);

        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject redConfirmItem : redConfirmItems) {
            BillDetailVo billDetailVo = new BillDetailVo();
            billDetailVos.add(billDetailVo);

            billDetailVo.setRevenueCode(redConfirmItem.getString("goodscode"));
            String goodsName = redConfirmItem.getString("goodsname");
            // 去掉名称前的 *分类简称* 部分
            if (goodsName.charAt(0) == '*') {
                // A name such as '*abc*name' loses its starred prefix: subValue is 'abc*nam', its
                // star is at index 3, so the cut starts at 3 + 2 = 5 and leaves 'name'.
                String subValue = goodsName.substring(1, goodsName.length() - 1);
                int i = subValue.indexOf('*') + 2;
                goodsName = goodsName.substring(i, goodsName.length());
            }

            billDetailVo.setGoodsName(goodsName);

            billDetailVo.setTaxRate(redConfirmItem.getString("taxrate"));
            // Quantity and price are read as BigDecimal and written as plain strings, so a value
            // of 1E+2 becomes '100'.
            billDetailVo.setQuantity(redConfirmItem.getBigDecimal("num").toPlainString());
            if (isIncludeTax) {
                billDetailVo.setPrice(redConfirmItem.getBigDecimal("taxunitprice").toPlainString());
                billDetailVo.setAmount(redConfirmItem.getBigDecimal("taxamount"));
            } else {
                billDetailVo.setPrice(redConfirmItem.getBigDecimal("unitprice").toPlainString());
                billDetailVo.setAmount(redConfirmItem.getBigDecimal("amount"));
            }
            billDetailVo.setLineProperty(2);
            billDetailVo.setUnits(redConfirmItem.getString("unit"));
            billDetailVo.setSpecification(redConfirmItem.getString("specification"));
            billDetailVo.setPrivilegeContent(redConfirmItem.getString("zzstsgl"));
            // taxpremark becomes the privilege flag only when it is non-blank. A non-numeric value
            // throws NumberFormatException, which the outer catch reports as a data-conversion
            // error.
            if (StringUtils.isNotBlank(redConfirmItem.getString("taxpremark"))) {
                billDetailVo.setPrivilegeFlag(Integer.parseInt(redConfirmItem.getString("taxpremark")));
            }
            billDetailVo.setOriginalSeq(redConfirmItem.getInt("originseq"));
        }
    }

    /**
     * Fills and checks the bill totals against the confirmation. With includeTaxFlag 0 the total
     * is compared with invoiceamount, otherwise with totalamount, and in both cases the tax is
     * compared with totaltax. A pushed total or tax flagged by BigDecimalUtil.compareZero is first
     * replaced from the confirmation. compareTo ignores scale, so 100.00 equals 100, while a
     * pushed 90 against 100 throws.
     */
    private void setTotalAmountInfo(BillVo billVo, DynamicObject redConfirm,
                                    BigDecimal totalAmount,
                                    BigDecimal totalTaxAmount,
                                    int includeTaxFlag,
                                    BigDecimal totalItemAmount,
                                    BigDecimal totalItemTax) {
        if (0 == includeTaxFlag) {

            if (BigDecimalUtil.compareZero(totalAmount)) {
                billVo.setTotalAmount(redConfirm.getBigDecimal("invoiceamount"));
            }
            if (BigDecimalUtil.compareZero(totalTaxAmount)) {
                billVo.setTotalTaxAmount(redConfirm.getBigDecimal("totaltax"));
            }

            // 检查传入金额和红字确认单金额
            if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的金额和红字确认单%2$s的金额不一致，请检查", "BillPushServiceImpl_71", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }
        } else {
            if (BigDecimalUtil.compareZero(totalAmount)) {
                billVo.setTotalAmount(redConfirm.getBigDecimal("totalamount"));
            }
            if (BigDecimalUtil.compareZero(totalTaxAmount)) {
                billVo.setTotalTaxAmount(redConfirm.getBigDecimal("totaltax"));
            }

            // 检查传入金额和红字确认单价税合计
            if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("totalamount")) != 0) {
                throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的金额和红字确认单%2$s的价税合计不一致，请检查", "BillPushServiceImpl_72", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
            }
        }

        // 校验税额
        if (billVo.getTotalTaxAmount().compareTo(redConfirm.getBigDecimal("totaltax")) != 0) {
            throw new KDBizException(String.format(ResManager.loadKDString("单据：%1$s传入的税额和红字确认单%2$s的税额不一致，请检查", "BillPushServiceImpl_73", "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("number")));
        }
    }

    // 红字匹配状态填充
    protected void setMatchStatus(DynamicObject dynamicBill) {
        // Only a negative record (billproperties '-1') from system source KINGDEE_FI with no blue
        // code, blue number or info code is marked UN_PROCESS. Every other record keeps its
        // matchstatus.
        if ("-1".equals(dynamicBill.getString("billproperties"))) {
            String blueInvoiceCode = dynamicBill.getString("blueinvoicecode");
            String blueInvoiceNo = dynamicBill.getString("blueinvoiceno");
            String infoCode = dynamicBill.getString("infocode");
            String systemSource = dynamicBill.getString("systemsource");
            if (StringUtils.isBlank(blueInvoiceCode) && StringUtils.isBlank(blueInvoiceNo)
                    && StringUtils.isBlank(infoCode)
                    && "KINGDEE_FI".equals(systemSource)) {
                dynamicBill.set("matchstatus", MatchBillConstant.MatchStatusEnum.UN_PROCESS.getCode());
            }
        }
    }

    /**
     * For negative, auto-issued, all-electronic bills without an info code, finds or creates a red
     * confirmation and stores its number as the info code. processer calls it just before
     * RedInfoHelper.checkInfoCode. Any other bill returns at once.
     */
    protected void setInfoCode(BillVo billVo) {
        if(billVo.getBillProperty() != -1){
            return;
        }
        if (billVo.getAutoInvoice() != 1) {
            //非自动开票的不处理
            return;
        }
        if (!InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            //仅处理数电发票
            return;
        }
        if (StringUtils.isNotEmpty(billVo.getInfoCode())) {
            //已有信息编码的不校验了
            return;
        }
        // A blue invoice number is required. It and the code are trimmed and looked up in
        // sim_vatinvoice, which must contain the blue invoice.
        if (StringUtils.isEmpty(billVo.getBlueinvoiceNo())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票信息必填，否则无法开票", "BillPushServiceImpl_11", "imc-sim-webapi"),
                            billVo.getBillNo()));
        }
        String blueInvoiceCode = org.apache.commons.lang3.StringUtils.trimToEmpty(billVo.getBlueinvoiceCode());
        String blueInvoiceNo = org.apache.commons.lang3.StringUtils.trimToEmpty(billVo.getBlueinvoiceNo());

        //查询蓝票信息
        QFilter blueFilter = InvoiceQueryUtil.getInvoiceByCodeAndNo(blueInvoiceCode, blueInvoiceNo);
        DynamicObject blueInvoiceObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true), blueFilter.toArray());

        if (null == blueInvoiceObj) {
            throw new KDBizException(String.format(ResManager.loadKDString(
                    "开票申请单：%1$s,原蓝票在发票云不存在，请先将原蓝票下载至发票云", "BillPushServiceImpl_47", "imc-sim-webapi"),
                    billVo.getBillNo()));
        }
        Boolean isPartRed = Boolean.FALSE;
        DynamicObject redConfirmObj;
        // Partial red applies when the absolute total is below the blue invoice amount, so -40
        // against 100 is partial. -100 against 100 is a full red, which looks for an existing
        // confirmation by original code and number.
        if (billVo.getTotalAmount().abs().compareTo(blueInvoiceObj.getBigDecimal("invoiceamount")) < 0) {
            // 部分红冲
            redConfirmObj = doPartRed(billVo);
            isPartRed = Boolean.TRUE;
        } else {
            //查找红字确认单
            QFilter redConfirmFilter = new QFilter("originalinvoicecode", "=",
                    StringUtils.trimToEmpty(billVo.getBlueinvoiceCode()));
            redConfirmFilter.and("originalinvoiceno", "=", StringUtils.trimToEmpty(billVo.getBlueinvoiceNo()));
            redConfirmObj = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill",
                    String.join(",", "issuestatus", "source", "number"), redConfirmFilter.toArray());
        }

        // An existing confirmation can be reused only if its issuestatus is none and its source is
        // neither '5' nor '10'; otherwise the caller must push its number. A null result,
        // including one from doPartRed, creates a new confirmation from the blue invoice with a
        // random id and the partial flag.
        if (redConfirmObj != null) {
            //已存在红字确认单时，校验开具状态和来源
            String source = redConfirmObj.getString("source");
            if (!IssueStatusEnum.none.getCode().equals(redConfirmObj.getString("issuestatus"))
                    || "5".equals(source)
                    || "10".equals(source)
            ) {
                throw new KDBizException(String.format(
                        ResManager.loadKDString("开票申请单：%1$s,原蓝票发票代码号码：%2$s，已经生成了红字确认单，请填写确认单编号", "BillPushServiceImpl_12", "imc-sim-webapi"),
                        billVo.getBillNo(), billVo.getBlueinvoiceNo()));
            }
        } else {
            //生成红字确认单
            redConfirmObj = RedConfirmBillHelper.createRedConfirmByBlue(billVo, UUID.randomUUID(), blueInvoiceObj, isPartRed);
        }
        billVo.setInfoCode(redConfirmObj.getString("number"));
    }

    /**
     * Only for equipment type '8': a bill without a terminal number whose device number equals the
     * seller's default device gets the default terminal. A pushed terminal number is kept.
     */
    private void setDefaultTerminalNo(BillVo billVo, SaleInfo saleInfo, DynamicObject equipmentDynamicObject) {
        //仅处理设备类型为8的设备
        if (!"8".equals(equipmentDynamicObject.getString("equipmenttype"))) {
            return;
        }

        String terminalNo = billVo.getTerminalNo();
        if (StringUtils.isBlank(terminalNo)) {
            //推送单据没有填终端号，设备号也与默认设备号一致，就取默认设备的终端号
            if( saleInfo.getDefaultDev().equals(billVo.getDeviceNo())){
                billVo.setTerminalNo(saleInfo.getDefaultTerminal());
            }
        }
    }

    //处理整单折扣
    public void processBillAllDiscount(BillVo bill) {
        // Spreads a whole-bill discount over the lines that have no discount line of their own, by
        // inserting a discount line after each of them, and then recomputes the bill totals.
        // Negative bills are rejected, and a positive discount amount is negated first, so 30 and
        // -30 behave alike. Each share is the line's base over the eligible base times the
        // discount, truncated at two decimals. The remainder is taken from the inserted lines in
        // steps of InvoiceConstant.DIFF_01 until the whole discount is used.
        if (MathUtils.isZero(bill.getBillDiscountAmount())) {
            //整单折扣金额为 0 的情况不处理
            return;
        }
        if (bill.getBillProperty() == -1) {
            throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("负数单据不能有整单折扣行", "BillPushServiceImpl_13", "imc-sim-webapi"));
        }
        //价格不含税
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        BigDecimal includeTaxAmount = BigDecimal.ZERO;
        //排除 折扣行(lineProperty = 1) 以及 下一行为折扣行的被折扣行(lineProperty = 2)的金额
        BigDecimal billTotalAmount = BigDecimal.ZERO;
        BigDecimal billIncludeTaxAmount = BigDecimal.ZERO;
        if (!MathUtils.bigDecimalIsNegativeValue(bill.getBillDiscountAmount())) {
            //传入的整单折扣金额为正
            bill.setBillDiscountAmount(bill.getBillDiscountAmount().negate());
        }
        BigDecimal surplusAllDiscountAmount = bill.getBillDiscountAmount();

        // The eligible base skips discount lines (lineProperty 1) and the lines directly followed
        // by one. For lines [2:100, 1:-10, 2:50], only 50 counts.
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            //下一行是否为折扣行
            boolean hasZKItem = i < (bill.getBillDetail().size() - 1) && (bill.getBillDetail().get(i + 1) != null && 1 == bill.getBillDetail().get(i + 1).getLineProperty() );
            if ((detail.getLineProperty() == 1) || (detail.getLineProperty() == 2 && hasZKItem)) {
                continue;
            } else {
                billTotalAmount = detail.getAmount().add(billTotalAmount);
                billIncludeTaxAmount = detail.getIncludeTaxAmount().add(billIncludeTaxAmount);
            }
        }

        // If every line is already discounted or the eligible amounts sum to zero, there is
        // nothing to spread and the bill fails.
        if (MathUtils.isZero(billTotalAmount)) {
            throw new MsgException( ResManager.loadKDString("整单折扣金额填写有误，明细已有折扣行，无法整单折扣", "BillPushServiceImpl_14", "imc-sim-webapi"));
        }

        //校验折扣金额是否比实际金额大
        if (bill.getIncludeTaxFlag() == 0) {
            // The discount must stay below the eligible base after the bill deduction is
            // subtracted, using amounts when includeTaxFlag is 0 and tax-inclusive amounts
            // otherwise. With a base of 300 and a deduction of 50, a discount of 250 fails and
            // 249.99 passes.
            if (!MathUtils.isZero(bill.getDeduction())) {
                //扣除金额非零时，可开票总额需要减去扣除金额
                billTotalAmount = billTotalAmount.subtract(bill.getDeduction());
            }
            if (bill.getBillDiscountAmount().negate().compareTo(billTotalAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s", "BillPushServiceImpl_15", "imc-sim-webapi") , bill.getBillNo(), billTotalAmount));
            }
        } else {
            if (!MathUtils.isZero(bill.getDeduction())) {
                //扣除金额非零时，可开票总额需要减去扣除金额
                billIncludeTaxAmount = billIncludeTaxAmount.subtract(bill.getDeduction());
            }
            if (bill.getBillDiscountAmount().negate().compareTo(billIncludeTaxAmount) >= 0) {
                throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString("单据编号 %1$s 整单折扣金额不能大于等于%2$s", "BillPushServiceImpl_15", "imc-sim-webapi"), bill.getBillNo(), billIncludeTaxAmount));
            }
        }

        Map<Integer, BillDetailVo> discountItems = new HashMap<>();
        for (int i = 0; i < bill.getBillDetail().size(); i++) {
            BillDetailVo detail = bill.getBillDetail().get(i);
            // detailRowNo is set on each line as it is visited, so lines after an insertion get
            // their new position.
            detail.setDetailRowNo(i);
            //下一行是否为折扣行
            boolean hasZKItem = i < (bill.getBillDetail().size() - 1) && (bill.getBillDetail().get(i + 1) != null && 1 == bill.getBillDetail().get(i + 1).getLineProperty() );
            // The running totals add every line rounded half-up to two decimals, skipped lines
            // included, plus each inserted discount line.
            totalAmount = totalAmount.add(detail.getAmount().setScale(2,  RoundingMode.HALF_UP));
            totalTaxAmount = totalTaxAmount.add(detail.getTaxAmount().setScale(2,  RoundingMode.HALF_UP));
            includeTaxAmount = includeTaxAmount.add(detail.getIncludeTaxAmount().setScale(2,  RoundingMode.HALF_UP));
            // Only lineProperty 2 lines not followed by a discount line get a share.
            if (detail.getLineProperty() != 2 || hasZKItem) {
                //只对没有折扣行的正常行分摊折扣
                continue;
            }

            BillDetailVo discountLine;
            String itemTaxRate = detail.getTaxRate();
            //含税
            if (bill.getIncludeTaxFlag() == 1) {
                BigDecimal includeBigDecimal = detail.getIncludeTaxAmount();
                // With a line deduction, the base becomes the tax-inclusive amount minus
                // MathUtils.notIncludeTaxConvertToHs applied to (amount minus deduction) at the
                // line's rate.
                if (!MathUtils.isZero(detail.getDeduction())) {
                    // 扣除额存在，计算折扣金额的时候，需要减去扣除金额
                    BigDecimal deductedIncludeTaxAmount = MathUtils.notIncludeTaxConvertToHs(detail.getAmount().subtract(detail.getDeduction()), new BigDecimal(detail.getTaxRate()));
                    includeBigDecimal = includeBigDecimal.subtract(deductedIncludeTaxAmount);
                }
                //含税金额除以折扣基数总金额
                BigDecimal discountTaxAmount = includeBigDecimal.divide(billIncludeTaxAmount, 100, RoundingMode.HALF_UP).multiply(bill.getBillDiscountAmount()).setScale(2, RoundingMode.DOWN);
                // Example: tax-inclusive lines of 100 and 200 with a discount of -30 get -10.00
                // and -20.00. The division runs at scale 100 and is truncated toward zero at two
                // decimals, so three lines of 100 with -10 get -3.33 each, leaving -0.01 for the
                // loop below. The exclusive part is the share divided by (1 + rate), rounded
                // half-up, and the tax is the difference.
                surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountTaxAmount);
                //根据含税金额计算不含税金额及税额
                BigDecimal discountAmount = discountTaxAmount.divide(BigDecimal.ONE.add(new BigDecimal(itemTaxRate)), 2, RoundingMode.HALF_UP);
                BigDecimal discountTax = discountTaxAmount.subtract(discountAmount);
                discountLine = new BillDetailVo(detail.getGoodsName(), discountTaxAmount, detail.getTaxRate(), discountTax, detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(),detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
            } else {
                BigDecimal amount = detail.getAmount();
                if (!MathUtils.isZero(detail.getDeduction())) {
                    // 扣除额存在，计算折扣金额的时候，需要减去扣除金额
                    amount = amount.subtract(detail.getDeduction());
                }
                // Tax-exclusive share: (amount minus any line deduction) / billTotalAmount ×
                // discount, truncated as above. The tax is share × line rate rounded half-up, so
                // -10.00 at rate 0.13 gives -1.30.
                BigDecimal discountAmount = amount.divide(billTotalAmount, 100, RoundingMode.HALF_UP).multiply(bill.getBillDiscountAmount()).setScale(2, RoundingMode.DOWN);
                surplusAllDiscountAmount = surplusAllDiscountAmount.subtract(discountAmount);
                BigDecimal discountTax = discountAmount.multiply(new BigDecimal(itemTaxRate)).setScale(2, RoundingMode.HALF_UP);
                discountLine = new BillDetailVo(detail.getGoodsName(), discountAmount, detail.getTaxRate(), discountTax, detail.getRevenueCode(), detail.getRevenueName(), detail.getPrivilegeFlag(), detail.getPrivilegeContent(), bill.getIncludeTaxFlag());
            }
            //折扣行分摊后插入到被折扣行之后
            discountItems.put(i + 1, discountLine);
            // The map key records where the discount line sits. Insertion happens only after the
            // current line, and i then skips past the new line, so keys recorded earlier keep
            // pointing at their discount lines.
            discountLine.setDetailRowNo(i + 1);
            bill.getBillDetail().add(i + 1, discountLine);
            i++;
            totalAmount = totalAmount.add(discountLine.getAmount());
            totalTaxAmount = totalTaxAmount.add(discountLine.getTaxAmount());
            includeTaxAmount = includeTaxAmount.add(discountLine.getIncludeTaxAmount());
        }

        // 处理剩余折扣金额分摊
        while (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) != 0) {
            // Each pass moves InvoiceConstant.DIFF_01 from the amount and tax-inclusive amount of
            // discount lines into the remainder, in the map's iteration order, until the remainder
            // reaches zero. Tax amounts and the tax total are not touched, and remainAmount
            // follows the adjusted amount.
            final List<BillDetailVo> billDetails = bill.getBillDetail();
            for (Map.Entry<Integer, BillDetailVo> entry : discountItems.entrySet()) {
                final BillDetailVo billDetailVo = billDetails.get(entry.getKey());
                billDetailVo.setIncludeTaxAmount(billDetailVo.getIncludeTaxAmount().subtract(InvoiceConstant.DIFF_01));
                billDetailVo.setAmount(billDetailVo.getAmount().subtract(InvoiceConstant.DIFF_01));
                billDetailVo.setRemainAmount(bill.getIncludeTaxFlag() == 1 ? billDetailVo.getIncludeTaxAmount() : billDetailVo.getAmount());
                includeTaxAmount = includeTaxAmount.subtract(InvoiceConstant.DIFF_01);
                totalAmount = totalAmount.subtract(InvoiceConstant.DIFF_01);
                surplusAllDiscountAmount = surplusAllDiscountAmount.add(InvoiceConstant.DIFF_01);
                if (surplusAllDiscountAmount.compareTo(BigDecimal.ZERO) == 0) {
                    break;
                }
            }
        }
        // The original tax-inclusive amount is reset to the new total, so it includes the
        // discount.
        bill.setIncludeTaxAmount(includeTaxAmount);
        bill.setTotalAmount(totalAmount);
        bill.setTotalTaxAmount(totalTaxAmount);
        bill.setOriginalIncludeTaxAmount(includeTaxAmount);
    }

    /**
     * A pushed creator is looked up by user name in bos_user, and its id is stored. An unknown
     * name ends the request with MsgException. Without a name, the current request user becomes
     * the creator.
     */
    protected void setCreator(BillVo billVo, DynamicObject dynamicBill) {
        if (!StringUtils.isEmpty(billVo.getCreator())) {
            // 根据 制单人（创建人）名称查询有无此用户
            DynamicObject user = BusinessDataServiceHelper.loadSingle("bos_user", "id", new QFilter("name", "=", billVo.getCreator()).toArray());
            if (user == null) {
                throw new MsgException(String.format(ResManager.loadKDString("创建人(制单人) %s 不存在，请前往'基础服务'-'人员管理'中新增", "BillPushServiceImpl_16", "imc-sim-webapi"), billVo.getCreator()));
            }
            dynamicBill.set("creator", user.getPkValue());
        } else {
            // 创建人默认为当前登录用户
            dynamicBill.set("creator", RequestContext.get().getUserId());
        }
    }

    /**
     * Loads all auto-invoice and auto-merge records together and checks each item for a goods code
     * before issuing any, so one missing code stops issuing for the whole request. Single bills go
     * through dealOpenApprovalWorkFlowMethod; merge bills go straight to
     * IssueInvoiceControlHelper.issueInvoice with its last argument true.
     */
    @SuppressWarnings("deprecation")
    public void executeAutoIssueInvoice(Set<Object> autoInvoice, Set<Object> autoMerge) {
        ArrayList<Object> pkValueList = new ArrayList<>(autoInvoice);
        pkValueList.addAll(autoMerge);
        final DynamicObject[] bills = BusinessDataServiceHelper.load(pkValueList.toArray(), EntityMetadataCache.getDataEntityType("sim_original_bill"));
        for (DynamicObject bill : bills) {
            final DynamicObjectCollection billItems = bill.getDynamicObjectCollection("sim_original_bill_item");
            for (DynamicObject billItem : billItems) {
                if (StringUtils.isBlank(billItem.getString("goodscode"))) {
                    throw new MsgException(ResManager.loadKDString("税收分类编码不能为空，或开票名称未能匹配到开票项", "BillPushServiceImpl_17", "imc-sim-webapi"));
                }
            }
            // itemcount is refreshed from the loaded entries before issuing.
            bill.set("itemcount", billItems.size());
        }
        LOGGER.info("BillPush bills length:" + bills.length);
        if (autoInvoice.size() > 0) {
            dealOpenApprovalWorkFlowMethod(Arrays.stream(bills).filter(b -> autoInvoice.contains(b.getPkValue())).toArray(DynamicObject[]::new));
        }
        //自动开票合并
        if (autoMerge.size() > 0) {
            IssueInvoiceControlHelper.issueInvoice(Arrays.stream(bills).filter(b -> autoMerge.contains(b.getPkValue())).toArray(DynamicObject[]::new), 1, false, true);
        }
    }

    //开启审批流程单据逻辑处理
    private void dealOpenApprovalWorkFlowMethod(DynamicObject[] originalBillList) {
        // The approval switch decides the path: blank or any value other than 'Y' issues at once.
        // 'Y' sets validstate '0' on each record, updates them, and hands them to the
        // ExternalApprovalService class named in configuration. A blank class name, a class that
        // cannot be loaded or created, or one that is not an ExternalApprovalService ends in
        // KDBizException.
        String approval_switch_cfg = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigType(),
                CacheKeyEnum.APPROVAL_WORK_FLOW_SWITCH.getConfigKey());
        if(StringUtils.isBlank(approval_switch_cfg)) {
            // 未获取到参数配置，直接开票
            IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, false, false);
        } else {
            if("Y".equals(approval_switch_cfg)) {
                for (DynamicObject originalBillObject : originalBillList) {
                    // 审批流不能立刻开票，需要等待审批结果
                    originalBillObject.set("validstate", "0");
                }
                ImcSaveServiceHelper.update(originalBillList);
                String sub_work_flow_class = ImcConfigUtil.getValue(CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigType(),
                        CacheKeyEnum.APPROVAL_WORK_FLOW_CLASS.getConfigKey());

                if(StringUtils.isBlank(sub_work_flow_class)) {
                    throw new KDBizException(ResManager.loadKDString("开启工作流失败，原因是：未配置相关的实现子类！", "BillCreateServiceImpl_11", "imc-sim-webapi"));
                }
                try {
                    Class<ExternalApprovalService> clazz = (Class<ExternalApprovalService>) Class.forName(sub_work_flow_class);
                    // newInstance needs an accessible no-argument constructor. The records are
                    // handed over with an empty JSONObject.
                    ExternalApprovalService externalApprovalService = clazz.newInstance();
                    externalApprovalService.dealOpenApprovalWorkFlowMethod(new JSONObject(), originalBillList);
                } catch (ReflectiveOperationException | ClassCastException e) {
                    throw new KDBizException(ResManager.loadKDString("开启工作流失败，原因是：未匹配到相关的实现子类！", "BillCreateServiceImpl_12", "imc-sim-webapi"));
                }
            } else {
                IssueInvoiceControlHelper.issueInvoice(originalBillList, 1, false, false);
            }
        }
    }

    /**
     * Parses the pushed bill, contract, exchange, original issue and lease dates with yyyy-MM-dd
     * into the record. It returns a failure naming the first field that cannot be parsed, or null
     * when all parse. A blank bill date becomes the current time, and other blank dates are left
     * unset.
     */
    protected ApiResult checkBillDate(BillVo bill, DynamicObject dynamicBill) {
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
        if (StringUtils.isNotBlank(bill.getBillDate())) {
            try {
                dynamicBill.set("billdate", simpleDateFormat.parse(bill.getBillDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应单据日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_18", "imc-sim-webapi"), bill.getBillNo(), bill.getBillDate()));
            }
        } else {
            dynamicBill.set("billdate", new Date());
        }

        if (StringUtils.isNotBlank(bill.getContractDate())) {
            try {
                dynamicBill.set("contractdate", simpleDateFormat.parse(bill.getContractDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应合同日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_19", "imc-sim-webapi"), bill.getBillNo(), bill.getContractDate()));
            }
        }
        if (StringUtils.isNotBlank(bill.getExchangeDate())) {
            try {
                dynamicBill.set("exchangedate", simpleDateFormat.parse(bill.getExchangeDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应汇率日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_20", "imc-sim-webapi"), bill.getBillNo(), bill.getExchangeDate()));
            }
        }
        // 原蓝票开票日期格式化
        if (StringUtils.isNotBlank(bill.getOriginalIssueTime())) {
            try {
                dynamicBill.set("originalissuetime", simpleDateFormat.parse(bill.getOriginalIssueTime()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应待冲蓝票日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_21", "imc-sim-webapi"), bill.getBillNo(), bill.getOriginalIssueTime()));
            }
        }
        // 处理不动产租赁特有业务属性字段日期格式化
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getStartLeaseDate())) {
            try {
                dynamicBill.set("startleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getStartLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]租赁期起日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_22", "imc-sim-webapi"), bill.getBillNo(), bill.getEstateLeaseInfo().getStartLeaseDate()));
            }
        }
        if (bill.getEstateLeaseInfo() != null && StringUtils.isNotBlank(bill.getEstateLeaseInfo().getEndLeaseDate())) {
            try {
                dynamicBill.set("endleasedate", simpleDateFormat.parse(bill.getEstateLeaseInfo().getEndLeaseDate()));
            } catch (ParseException e) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]租赁期止日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_23", "imc-sim-webapi"), bill.getBillNo(), bill.getEstateLeaseInfo().getEndLeaseDate()));
            }
        }
        // Traveler dates already on the record are formatted and parsed back with yyyy-MM-dd,
        // which drops their time of day.
        DynamicObjectCollection travelerCollection = dynamicBill.getDynamicObjectCollection("travelers");
        for (DynamicObject travelerItem : travelerCollection) {
            Date travelerDate = travelerItem.getDate("traveldate");
            if (travelerDate != null) {
                String traveler_date = simpleDateFormat.format(travelerDate);
                try {
                    travelerItem.set("traveldate", simpleDateFormat.parse(traveler_date));
                } catch (ParseException e) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]对应旅客运输分录中出行日期[%2$s]格式不正确(yyyy-MM-dd)", "BillPushServiceImpl_45", "imc-sim-webapi"), bill.getBillNo(), traveler_date));
                }
            }
        }
        return null;
    }

    /**
     * Decides whether a bill's key goes to autoMerge, autoInvoice or neither, and returns a
     * failure or null. Unless SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH is '1', auto-merge requires
     * auto-invoice. Auto-invoice bills with a source other than '5' join a set according to their
     * merge flag. Negative ones must first carry red data, and the blue invoice reference is put
     * in front of their remark.
     */
    protected ApiResult wrapDataByAutoInvoice(Set<Object> autoInvoice, Set<Object> autoMerge, BillVo bill, DynamicObject dynamicBill) {
        // 自动开票 && 自动合并 处理
        boolean allowPush = "1".equals(ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_AUTO_MERGE_1_ALLOW_PUSH));
        if (!allowPush && bill.getAutoMerge() == 1 && bill.getAutoInvoice() != 1) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_IS_AUTO.getCode(), String.format(ResManager.loadKDString("单据编号[%s]的自动合并标志为合并时，自动开票标记需标记为自动开票状态", "BillPushServiceImpl_24", "imc-sim-webapi"), bill.getBillNo()));
        }
        if (bill.getAutoInvoice() == 1 && !"5".equals(bill.getBillSource())) {
            if (bill.getAutoInvoice() == 1 && bill.getBillProperty() == -1) {
                // 根据发票种类校验红冲所需数据
                if (InvoiceUtils.isSpecialInvoice(bill.getInvoiceType())) {
                    // Special invoices need an info code, blue code and blue number unless the
                    // applicant is the seller. Other types need a blue code and number unless they
                    // are all-electronic.
                    if (!RedInfoConstant.ApplicantEnum.SALER.getCode().equals(bill.getApplicant())) {
                        if (StringUtils.isBlank(bill.getInfoCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]负数专用发票红字信息表为空，不能自动开票", "BillPushServiceImpl_25", "imc-sim-webapi"), bill.getBillNo()));
                        }
                        if (StringUtils.isBlank(bill.getBlueinvoiceCode())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票代码为空，不能自动开票", "BillPushServiceImpl_26", "imc-sim-webapi"), bill.getBillNo()));
                        }
                        if (StringUtils.isBlank(bill.getBlueinvoiceNo())) {
                            return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]负数专用发票原蓝票号码为空，不能自动开票", "BillPushServiceImpl_27", "imc-sim-webapi"), bill.getBillNo()));
                        }
                    }
                } else {
                    if (StringUtils.isBlank(bill.getBlueinvoiceCode()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICECODE.getCode(), String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票代码为空", "BillPushServiceImpl_28", "imc-sim-webapi"), bill.getBillNo()));
                    }
                    if (StringUtils.isBlank(bill.getBlueinvoiceNo()) && !InvoiceUtils.isAllEInvoice(bill.getInvoiceType())) {
                        return ResponseVo.fail(ApiErrCodeEnum.INVOICE_CANCEL_NO_INVOICENUMBER.getCode(), String.format(ResManager.loadKDString("单据编号[%s]自动开票原发票号码为空", "BillPushServiceImpl_29", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }

                // 从发票云检查是否存在该发票
                QFilter filter = new QFilter("invoicecode", "=", bill.getBlueinvoiceCode()).and("invoiceno", "=", bill.getBlueinvoiceNo());
                String selFields = PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true);
                DynamicObject vatObj = BusinessDataServiceHelper.loadSingle("sim_vatinvoice", selFields, filter.toArray());
                // When the blue invoice is found, the bill's absolute total and tax may not exceed
                // its remainredamount and canredtaxamount, so -60 against 50 remaining fails. An
                // unknown invoice skips these checks.
                if (null != vatObj) {
                    // 冲红金额大于发票可红冲金额直接退回
                    if (bill.getTotalAmount().abs().compareTo(vatObj.getBigDecimal("remainredamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(), String.format(ResManager.loadKDString("单据编号[%s]金额大于发票可红冲金额", "BillPushServiceImpl_30", "imc-sim-webapi"), bill.getBillNo()));
                    }
                    // 校验税额
                    if (bill.getTotalTaxAmount().abs().compareTo(vatObj.getBigDecimal("canredtaxamount").abs()) > 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.OVER_CANRED_AMOUNT.getCode(), String.format(ResManager.loadKDString("单据编号[%s]税额大于发票可冲红税额", "BillPushServiceImpl_31", "imc-sim-webapi"), bill.getBillNo()));
                    }
                }

                String firstRemark = String.format(ResManager.loadKDString("对应正数发票代码:%1$s号码:%2$s", "BillPushServiceImpl_32", "imc-sim-webapi"), bill.getBlueinvoiceCode(), bill.getBlueinvoiceNo());
                // The remark becomes the blue-reference prefix followed by any pushed remark. The
                // combined GBK length may not exceed 230, and the message reports the room left
                // for the pushed part, so a prefix of GBK length 40 leaves 190.
                if (StringUtils.isBlank(bill.getRemark())) {
                    bill.setRemark(firstRemark);
                } else {
                    bill.setRemark(firstRemark.concat(bill.getRemark()));
                    // 检查红字发票备注长度
                    if (GBKUtils.getGBKLength(bill.getRemark()) > 230) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_REMARK_OVER.getCode(), String.format(ResManager.loadKDString("单据编号[%1$s]红字发票备注长度超限,最大长度为%2$s", "BillPushServiceImpl_33", "imc-sim-webapi"), bill.getBillNo(), 230 - GBKUtils.getGBKLength(firstRemark)));
                    }
                }
                dynamicBill.set("remark", bill.getRemark());
            }
            // A bill that passes is added by primary key, so the key must already exist on
            // dynamicBill.
            if (bill.getAutoMerge() == 1) {
                autoMerge.add(dynamicBill.getPkValue());
            } else {
                autoInvoice.add(dynamicBill.getPkValue());
            }
        } else {
            // Bills that are not auto-issued, or that come from source '5', get an empty split
            // rule and join no set.
            dynamicBill.set("splitrule", "");
        }
        return null;
    }

    /**
     * Resolves the selling org and, for invoices that are not all-electronic, the device. With an
     * org code (translated from a third-party number for KINGDEECLOUD), the org's seller tax
     * number and name fill blank values or must match the pushed ones. Without an org code, the
     * seller tax number is required and the org is found by it. orgId is set before the
     * all-electronic return, so those bills get it too.
     */
    protected void wrapOrgId(BillVo billVo, String businessSystemCode) {
        DynamicObject orgDynamicObject;
        SaleInfo saleInfo;
        DynamicObject equipmentDynamicObject = null;

        if (StringUtils.isNotBlank(billVo.getOrgCode())) {
            if ("KINGDEECLOUD".equals(businessSystemCode)) {
                billVo.setOrgCode(ThirdOrgHelper.getOrgNumberByThirdOrgNumber(billVo.getOrgCode()));
            }

            orgDynamicObject = TaxUtils.getOrgDynamicObjectByOrgNumber(billVo.getOrgCode());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);

            // 校验 orgCode 对应的 SaleTaxNo 与传入 SaleTaxNo 一致
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                billVo.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
            } else if (!saleInfo.getSaleTaxNo().equals(billVo.getSellerTaxpayerId())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号%s与传入的销方税号不匹配", "BillPushServiceImpl_34", "imc-sim-webapi"), billVo.getOrgCode()));
            }

            // 校验 orgCode 对应的 saleName 与传入 saleName
            if (StringUtils.isEmpty(billVo.getSellerName())) {
                billVo.setSellerName(saleInfo.getSaleName());
            } else if (!saleInfo.getSaleName().equals(billVo.getSellerName())) {
                throw new MsgException(String.format(ResManager.loadKDString("组织编号%s与传入的销方名称不匹配", "BillPushServiceImpl_44", "imc-sim-webapi"), billVo.getOrgCode()));
            }

        } else {
            if (StringUtils.isEmpty(billVo.getSellerTaxpayerId())) {
                throw new MsgException(ApiErrCodeEnum.NON_SELLER_INFO.getCode(), ApiErrCodeEnum.NON_SELLER_INFO.getMsg());
            }
            orgDynamicObject = TaxUtils.getOrgDynamicObjectByTaxNo(billVo.getSellerTaxpayerId());
            saleInfo = TaxUtils.getSaleInfoByOrgDynamicObject(orgDynamicObject);
        }

        LOGGER.info(String.format("BillPush 传入的税号是：%s,orgCode是：%s,设备编号是：%s", billVo.getSellerTaxpayerId(), billVo.getOrgCode(), billVo.getDeviceNo()));

        billVo.setOrgId(orgDynamicObject.getLong("id"));
        if (InvoiceUtils.isAllEInvoice(billVo.getInvoiceType())) {
            // 全电发票无设备编号
            return;
        }

        // A pushed device must exist for the seller and, for auto-invoice bills, must not have
        // disen '0'.
        if (StringUtils.isNotBlank(billVo.getDeviceNo())) {
            equipmentDynamicObject = EquipmentUtil.getEquipmentDynamicObjectByDevNo(billVo.getDeviceNo(), billVo.getSellerTaxpayerId());

            if (equipmentDynamicObject == null) {
                throw new MsgException(ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getCode(), ApiErrCodeEnum.FIND_EQINFO_NOTFINDEQ.getMsg());
            } else if (billVo.getAutoInvoice() == 1 && "0".equalsIgnoreCase(equipmentDynamicObject.getString("disen"))) {
                // 自动开票时设备已被禁用，则不进行后续处理
                throw new MsgException(String.format(ResManager.loadKDString("单据%1$s对应的设备%2$s已经被禁用", "BillPushServiceImpl_35", "imc-sim-webapi"), billVo.getBillNo(), billVo.getDeviceNo()));
            }
        } else {
            //未传入设备号，则按分配规则进行分配
            String randomEq = ImcConfigUtil.getValue(CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT);
            // Without a device number, SIM_BILL_RANDOM_EQUIPMENT decides. Its default value means
            // the default device, and 'ALL' picks a random active device of any type. Any other
            // value is read as JSON keyed by business system code, so {"ERP":"X"} gives type X for
            // ERP pushes. Unparsable JSON or a missing key falls back to the default device, while
            // a chosen type with no active device leaves none.
            String eqType = null;
            if (!CacheKeyEnum.SIM_BILL_RANDOM_EQUIPMENT.getDefaultValue().equals(randomEq)) {
                if ("ALL".equalsIgnoreCase(randomEq)) {
                    eqType = "ALL";
                } else {
                    try {
                        JSONObject json = JSONObject.parseObject(randomEq);
                        eqType = json.getString(businessSystemCode);
                    } catch (Exception e) {
                        // 配置无法解析时不按规则分配
                    }
                }
                if (eqType != null) {
                    //分配规则不等于默认的情况下才会走 分配逻辑
                    equipmentDynamicObject = EquipmentUtil.getRandomActiveEquipmentByOrgDynamicObject(orgDynamicObject, eqType, billVo.getInvoiceType());
                }
            }
            //未按规则分配时取默认设备
            if (eqType == null && equipmentDynamicObject == null) {
                equipmentDynamicObject = EquipmentUtil.getDefaultEquipmentByOrgDynamicObject(orgDynamicObject);
            }
            // Auto-invoice bills without any device fail. Otherwise a found device number is
            // written back and the default terminal rule applied.
            if (equipmentDynamicObject == null && billVo.getAutoInvoice() == 1) {
                //自动开票时必须有设备信息
                throw new MsgException(ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getCode(), ApiErrCodeEnum.INV_STOCK_NON_DEVICE.getMsg());
            }
            if (equipmentDynamicObject != null) {
                //设置匹配到的设备号
                billVo.setDeviceNo(equipmentDynamicObject.getString("equipmentno"));
                //设置默认终端号
                setDefaultTerminalNo(billVo, saleInfo, equipmentDynamicObject);
            }
        }
    }


    // 开票项映射
    protected static void goodsMapping(List<BillVo> bills, Set<String> billNos, Map<String, DynamicObject> pushGoodsInfoData, boolean isCondition, long orgId, Map<String, Object> invItemConfig) {
        // 是否补全开票项
        boolean completion = MaterialToGoodsInfoHelp.getCompletion(orgId);
        // 开票项配置（新建单据流程）
        if (null != invItemConfig && Boolean.parseBoolean(String.valueOf(invItemConfig.get(InvItemSettingConstant.BusTypeEnum.ORGINAL_BILL_NEW.getValue())))) {
            //按单据中的名称和编码加载开票项，避免查询全部开票项
            Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            // With the org's new-bill goods setting on, each detail is matched in turn. Under the
            // GOODS_INFO rule or the condition flag, it is first filled from goods items and kept
            // if its code or name is a known key. Otherwise a goods item is taken from material,
            // looked up per bill when isCondition is set or from pushGoodsInfoData when it is not,
            // and copied using the bill's fill rule.
            UnitConversionHelp unitConversionHelp = new UnitConversionHelp();
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    // A blank material type is set to null before matching.
                    if (StringUtils.isBlank(detail.getMaterialType())) {
                        detail.setMaterialType(null);
                    }
                    if (GoodsInfoConstant.PushMatchRulesEnum.GOODS_INFO.getCode().equals(bill.getPushMatchRules()) || isCondition) {
                        //先按开票项匹配，匹配不到再走物料匹配
                        MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, goodsNameAndCodeMap.getKey(), goodsNameAndCodeMap.getValue(), false, false);
                        // The test runs after fillInGoodsInfo, looking the detail's code up in the
                        // code map and its name in the name map, so a detail it renamed or recoded
                        // is judged by its new values.
                        if (goodsNameAndCodeMap.getValue().containsKey(detail.getGoodsCode()) || goodsNameAndCodeMap.getKey().containsKey(detail.getGoodsName())) {
                            LOGGER.info(String.format("编号：%s，名称：%s 作为开票项映射成功", detail.getGoodsCode(), detail.getGoodsName()));
                            continue;
                        }
                    }
                    //其他情况均走物料匹配商品的逻辑
                    final DynamicObject goodByMaterial;
                    if (isCondition) {
                        //按物料匹配商品信息
                        goodByMaterial = MaterialToGoodsInfoHelp.getGoodInfoByMaterial(bill, detail.getGoodsCode(), detail.getGoodsName(), orgId);
                    } else {
                        //使用预加载数据
                        goodByMaterial = MaterialToGoodsInfoHelp.getMappingGoodsInfo(detail, bill.getPushMatchRules(), pushGoodsInfoData);
                    }
                    if (null != goodByMaterial) {
                        MaterialToGoodsInfoHelp.setDetail(detail, goodByMaterial, bill.getFillValueRule());
                        //默认物料匹配规则下进行单位换算
                        if (GoodsInfoConstant.PushMatchRulesEnum.DEFAULT_MATERIAL.getCode().equals(bill.getPushMatchRules())) {
                            // Unit conversion runs only under the DEFAULT_MATERIAL rule, and it
                            // treats paper-digital bills as all-electronic.
                            boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
                            unitConversionHelp.setUnitConversion(goodByMaterial, detail, isAllEle);
                        }
                    }
                }
            }
            return;
        }
        // Without the new-bill setting but with completion on, each detail is completed from goods
        // items by name and code using the org's completion policy. With neither setting, details
        // stay as pushed and only a log line is written.
        if (completion) {
            //按单据中的名称和编码加载开票项，避免查询全部开票项
            Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> goodsNameAndCodeMap = getGoodsNameAndCodeMap(bills, orgId);
            //补全策略
            boolean isCompletionPolicylogo = MaterialToGoodsInfoHelp.getCompletionPolicylogo(orgId);
            for (BillVo bill : bills) {
                for (BillDetailVo detail : bill.getBillDetail()) {
                    if (StringUtils.isBlank(detail.getMaterialType())) {
                        detail.setMaterialType(null);
                    }
                    MaterialToGoodsInfoHelp.fillInGoodsInfo(detail, goodsNameAndCodeMap.getKey(), goodsNameAndCodeMap.getValue(), true, isCompletionPolicylogo);
                }
            }
            return;
        }
        LOGGER.info(String.format("API推单开关未打开,billNo：%s未进行开票项映射", JSON.toJSONString(billNos)));
    }

    /**
     * Collects each detail's goods name and code, null included, and loads the org's matching
     * goods items through GoodsInfoCacheHelper by name and by number. The pair holds the name map
     * as key and the code map as value.
     */
    private static Pair<Map<String, DynamicObject>, Map<String, DynamicObject>> getGoodsNameAndCodeMap(List<BillVo> bills, long orgId) {
        Set<String> goodsNameSet = new HashSet<>(bills.size());
        Set<String> goodsCodeSet = new HashSet<>(bills.size());
        for (BillVo bill : bills) {
            List<BillDetailVo> billDetail = bill.getBillDetail();
            for (final BillDetailVo billDetailVo : billDetail) {
                goodsNameSet.add(billDetailVo.getGoodsName());
                goodsCodeSet.add(billDetailVo.getGoodsCode());
            }
        }
        Map<String, DynamicObject> goodsNameMap = GoodsInfoCacheHelper.getGoodsInfo("name", orgId, goodsNameSet);
        Map<String, DynamicObject> goodsCodeMap = GoodsInfoCacheHelper.getGoodsInfo("number", orgId, goodsCodeSet);
        return Pair.of(goodsNameMap, goodsCodeMap);
    }

    /**
     * Checks the five header extension fields and each detail's five extra fields against a GBK
     * length of 150. It strips configured special characters from goods names and specifications,
     * normalises price and quantity through PriceHelper and UnitPriceHelper, and records the
     * original name, quantity, unit and price. A non-empty detail id becomes the source id.
     */
    protected void saveOriginalItemData(BillVo bill) {
        List<BillDetailVo> billDetail = bill.getBillDetail();
        checkLength(bill.getTextField1(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("扩展字段1", "BillPushServiceImpl_37", "imc-sim-webapi")));
        checkLength(bill.getTextField2(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("扩展字段2", "BillPushServiceImpl_38", "imc-sim-webapi")));
        checkLength(bill.getTextField3(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("扩展字段3", "BillPushServiceImpl_39", "imc-sim-webapi")));
        checkLength(bill.getTextField4(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("扩展字段4", "BillPushServiceImpl_40", "imc-sim-webapi")));
        checkLength(bill.getTextField5(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("扩展字段5", "BillPushServiceImpl_41", "imc-sim-webapi")));
        // The setting holds a comma-separated list of tokens; a blank value means nothing is
        // replaced.
        String specialChars = ImcConfigUtil.getValue(CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigType(), CacheKeyEnum.SIM_REPLACE_SPCIAL_CHARACTERS.getConfigKey());
        boolean isReplace = StringUtils.isNotBlank(specialChars);
        boolean isAllEle = InvoiceUtils.isAllEInvoice(bill.getInvoiceType()) || "1".equals(bill.getIsElePaper());
        for (BillDetailVo billDetailVo : billDetail) {
            //明细id作为来源id
            if (!StringUtils.isEmpty(billDetailVo.getDetailId())) {
                billDetailVo.setBillSourceId(billDetailVo.getDetailId());
            }
            // The original goods name is recorded before special characters are removed, while the
            // original quantity and price are recorded after normalisation.
            billDetailVo.setOriGoodsName(billDetailVo.getGoodsName());
            if (isReplace) {
                replaceSpecialChar(specialChars, billDetailVo);
            }
            billDetailVo.setPrice(PriceHelper.getStrValue(billDetailVo.getPrice(), "单价", isAllEle));
            billDetailVo.setQuantity(UnitPriceHelper.getNumStrValue(billDetailVo.getQuantity(), "数量"));
            billDetailVo.setOriNum(billDetailVo.getQuantity());
            billDetailVo.setOriUnit(billDetailVo.getUnits());
            billDetailVo.setOriUnitPrice(billDetailVo.getPrice());

            checkLength(billDetailVo.getExtraField(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField2(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField3(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField4(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
            checkLength(billDetailVo.getExtraField5(), String.format(ResManager.loadKDString("单据：%1$s的%2$s", "BillPushServiceImpl_36", "imc-sim-webapi"), bill.getBillNo(), ResManager.loadKDString("明细扩展字段1", "BillPushServiceImpl_42", "imc-sim-webapi")));
        }
    }

    /**
     * Each configured token is removed from the goods name and the specification in list order, so
     * tokens '#,*' turn 'A#B*C' into 'ABC'.
     */
    private void replaceSpecialChar(String specialChars, BillDetailVo billDetailVo) {
        String[] charArray = specialChars.split(",");
        String goodsName = billDetailVo.getGoodsName();
        for (String c : charArray) {
            goodsName = getReplacedChar(goodsName, c);
        }
        billDetailVo.setGoodsName(goodsName);

        String specification = billDetailVo.getSpecification();
        for (String c : charArray) {
            specification = getReplacedChar(specification, c);
        }
        billDetailVo.setSpecification(specification);
    }

    /**
     * Removes every occurrence of c and repeats while the removal creates new ones, so removing
     * 'ab' from 'aabb' gives 'ab' and then ''. Blank text or an empty token returns the text
     * unchanged, which also keeps an empty token from recursing.
     */
    private String getReplacedChar(String text, String c) {
        if (StringUtils.isBlank(text) || StringUtils.isEmpty(c)) {
            return text;
        }
        String result = text.replace(c, "");
        if (!result.contains(c)) {
            return result;
        }
        return getReplacedChar(result, c);
    }

    /**
     * Measures every non-blank argument, including the label string passed with each field. A GBK
     * length over 150 throws MsgException.
     */
    private void checkLength(String... extraFields) {
        for (String extraField : extraFields) {
            if (StringUtils.isBlank(extraField)) {
                continue;
            }
            if (GBKUtils.getGBKLength(extraField) > 150) {
                throw new MsgException(ResManager.loadKDString("主数据或明细扩展字段超长", "BillPushServiceImpl_43", "imc-sim-webapi"));
            }
        }
    }

    /**
     * Applicant '2' maps to '0'; any other value, null included, is returned unchanged.
     */
    protected String getSalerOrBuyer(DynamicObject redInfo) {
        if ("2".equals(redInfo.getString("applicant"))) {
            return "0";
        }

        return redInfo.getString("applicant");
    }

    /**
     * Copies the header extJson onto the record, then each detail's extJson onto the item entry at
     * the same index, so the entry list must be at least as long as the detail list.
     */
    protected void setExtJsonData(BillVo billVo, DynamicObject dynamicBill) {
        // 单据主表扩展 json
        JSONObject extJson = billVo.getExtJson();
        setExtJsonData(extJson, dynamicBill);

        DynamicObjectCollection itemCollection = dynamicBill.getDynamicObjectCollection("sim_original_bill_item");
        List<BillDetailVo> billDetailList = billVo.getBillDetail();
        if (CollectionUtils.isNotEmpty(billDetailList)) {
            for (int i = 0; i < billDetailList.size(); i++) {
                BillDetailVo billDetailVo = billDetailList.get(i);
                JSONObject detailExtJson = billDetailVo.getExtJson();
                setExtJsonData(detailExtJson, itemCollection.get(i));
            }
        }
    }

    /**
     * Sets only keys that name a field of the record. Decimal fields get getBigDecimal, date-time
     * fields get getTimestamp, and all others get the raw JSON value. A null or empty extJson
     * leaves the record unchanged.
     */
    @SuppressWarnings("unchecked")
    private void setExtJsonData(JSONObject extJson, DynamicObject dynamicObject) {
        DataEntityPropertyCollection properties = dynamicObject.getDataEntityType().getProperties();
        if (extJson == null || extJson.isEmpty()) {
            return;
        }
        // 按照字段名称设置值
        for (String key : extJson.keySet()) {
            if (DynamicObjectUtil.checkDynamicObjectHasField(dynamicObject, key)) {
                IDataEntityProperty property = properties.get(key);
                if (property instanceof DecimalProp) {
                    dynamicObject.set(key, extJson.getBigDecimal(key));
                } else if (property instanceof DateTimeProp) {
                    dynamicObject.set(key, extJson.getTimestamp(key));
                } else {
                    dynamicObject.set(key, extJson.get(key));
                }
            }
        }
    }

    //不符合业务类型的特殊内容进行清除
    protected void dealClearSpecialItemsMethod(DynamicObject invoiceDynamicObject) {
        //按照设定的几种特殊业务类型进行清除
        String specialType = invoiceDynamicObject.getString("specialtype");

        // Clears traveler entries unless the type is E09, real-estate sales together with the
        // co-buyer flag and co-buyers unless E05, and freights unless E04. Vehicle and vessel
        // entries are left to the switch in processer.
        if (!"E09".equals(specialType)) {
            invoiceDynamicObject.getDynamicObjectCollection("travelers").clear();
        }
        if (!"E05".equals(specialType)) {
            invoiceDynamicObject.getDynamicObjectCollection("estatesales").clear();
            invoiceDynamicObject.set("cobuyerflag", null);
            invoiceDynamicObject.getDynamicObjectCollection("cobuyers").clear();
        }
        if (!"E04".equals(specialType)) {
            invoiceDynamicObject.getDynamicObjectCollection("freights").clear();
        }
    }

    /**
     * A non-empty pushed flag is read through AllEleIssueInvoiceImpl.checkShowBank. An empty flag
     * falls back to the org's bdm parameter named by param, and with any other param an empty flag
     * also goes to checkShowBank.
     */
    public static boolean getShowBank(Long orgId, String showBank, String param) {
        if (StringUtils.isEmpty(showBank)) {
            if ("showbuyerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showbuyerbank");
            }
            if ("showsalerbank".equals(param)) {
                return SystemParameterHelper.getBdmParameterBoolean(orgId, "showsalerbank");
            }
        }
        return AllEleIssueInvoiceImpl.checkShowBank(showBank);
    }

    /**
     * Partial red requires a red reason other than INVOICE_ERR's bill code and, on every line, an
     * original seq of at least 1 with no repeats. Seqs 1, 2, 2 fail because the set holds two
     * values for three lines.
     */
    private DynamicObject doPartRed(BillVo billVo) {
        if (StringUtils.isEmpty(billVo.getRedReason())) {
            throw new KDBizException(
                    String.format(ResManager.loadKDString("开票申请单：%1$s,部分红冲时红冲原因不能为空", "BillPushServiceImpl_51", "imc-sim-webapi"),
                            billVo.getBillNo()));
        }
        if (RedConfirmBillRedReasonEnum.INVOICE_ERR.getBillCode().equals(billVo.getRedReason())) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单：%1$s,红冲原因为开票有误时，不能部分红冲", "BillPushServiceImpl_52",
                            "imc-sim-webapi"), billVo.getBillNo()));
        }
        // 部分红冲时原蓝票序号必传，用于明细与原蓝票行对应
        List<BillDetailVo> billDetailVos = billVo.getBillDetail();
        Set<Integer> originalSeqSet = new HashSet<>(billDetailVos.size());
        for (int i = 0; i < billDetailVos.size(); i++) {
            if (billDetailVos.get(i).getOriginalSeq() == null) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("开票申请单：%1$s,部分红冲时，请传输原蓝票序号", "BillPushServiceImpl_48",
                                "imc-sim-webapi"), billVo.getBillNo()));
            }
            if (null == billDetailVos.get(i).getOriginalSeq() || billDetailVos.get(i).getOriginalSeq() < 1) {
                throw new KDBizException(
                        String.format(ResManager.loadKDString("开票申请单：%1$s,原蓝票序号从1开始", "BillPushServiceImpl_49",
                                "imc-sim-webapi"), billVo.getBillNo()));
            }
            originalSeqSet.add(billDetailVos.get(i).getOriginalSeq());
        }
        if (originalSeqSet.size() < billDetailVos.size()) {
            throw new KDBizException(String.format(
                    ResManager.loadKDString("开票申请单：%1$s,原蓝票序号存在重复", "BillPushServiceImpl_50", "imc-sim-webapi"),
                    billVo.getBillNo()));
        }

        // 获取关联的推单信息
        DynamicObject redConfirmBill = null;
        // Existing confirmations are found through sim_bill_inv_relation rows whose source bill
        // number is this bill's. Without such rows, they are searched by bill number directly.
        DynamicObject[] billRelations = BusinessDataServiceHelper.load("sim_bill_inv_relation",
                String.join(",", "tbillid", "ttable", "tbillno"),
                new QFilter("sbillno", "=", billVo.getBillNo()).toArray());
        List<Long> tbillIds = new ArrayList<>(billDetailVos.size());
        for (DynamicObject billRelation : billRelations) {
            tbillIds.add(billRelation.getLong("tbillid"));
        }
        DynamicObject[] redConfirms;
        if (CollectionUtils.isNotEmpty(tbillIds)) {
            //查找红字确认单
            redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false),
                    new QFilter("id", "in", tbillIds).toArray());
        } else {
            redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", false),
                    new QFilter("billno", "=", billVo.getBillNo()).toArray());
        }
        // Only uploaded confirmations (uploadstatus '1') count. An issuestatus of '0' rejects the
        // bill as already issued, and a different invoice amount rejects it. One whose
        // confirmstatus is outside validConfirmStatus is returned; with several, the last one
        // wins. With none, setInfoCode creates a new confirmation.
        for (DynamicObject redConfirm : redConfirms) {
            if ("1".equals(redConfirm.getString("uploadstatus"))) {
                if ("0".equals(redConfirm.getString("issuestatus"))) {
                    throw new KDBizException(String.format(
                            ResManager.loadKDString("开票申请单：%1$s,已开具发票，发票号码：%2$s", "BillPushServiceImpl_54",
                                    "imc-sim-webapi"), billVo.getBillNo(), redConfirm.getString("invoiceno")));
                } else {
                    if (billVo.getTotalAmount().compareTo(redConfirm.getBigDecimal("invoiceamount")) != 0) {
                        // 已上传的红字确认单金额与本次不一致
                        throw new KDBizException(String.format(
                                ResManager.loadKDString("开票申请单：%1$s,已存在红字确认单，红字确认单编号：%2$s，价税合计：%3$s",
                                        "BillPushServiceImpl_55", "imc-sim-webapi"),
                                billVo.getBillNo(),
                                redConfirm.getString("number"), redConfirm.getString("totalamount")));
                    }
                    if (!RedConfirmStatusEnum.validConfirmStatus.contains(redConfirm.getString("confirmstatus"))) {
                        redConfirmBill = redConfirm;
                    }
                }
            }
        }
        return redConfirmBill;
    }
}
