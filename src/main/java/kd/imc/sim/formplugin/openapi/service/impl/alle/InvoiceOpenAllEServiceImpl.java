/*
 * Takes an open-API request to issue a blue fully digital invoice and either queues it for issuing
 * or returns a failure result; it does not issue the invoice itself. processer parses the JSON
 * body into an AllEInvoiceRequestDTO and holds a distributed lock keyed by the serial number. It
 * checks the seller, the issuing account and drawer, and any earlier record with the same billno.
 * It then validates and totals the detail lines, maps the DTO onto a new sim_vatinvoice
 * DynamicObject and applies special-business data, agent and preferential-policy fields. The
 * record is deleted and saved in one transaction, passed through risk control, and submitted to
 * MQ. The private helpers signal failures by throwing MsgException, which processer turns into a
 * ResponseVo failure. The order of the helper calls matters, because later steps read fields and
 * totals written by earlier ones.
 */
package kd.imc.sim.formplugin.openapi.service.impl.alle;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONException;
import com.google.common.collect.ImmutableSet;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.IssueType;
import kd.imc.bdm.common.constant.ShowTipsConstant;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.AllEleAuthHelper;
import kd.imc.bdm.common.helper.EnterpriseHelper;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.IssuePolicyHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceBuildInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceCoBuyerInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceDetailDTO;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateLeaseInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceEstateSaleInfo;
import kd.imc.bdm.common.openapi.alle.AllEInvoiceRequestDTO;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.UUID;
import kd.imc.sim.common.constant.RiskControlRecordConstant;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.allele.ApiAllEHelper;
import kd.imc.sim.common.helper.issueinvoice.IssueInvoiceMqHelper;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.model.invoice.InvoiceSpecialType;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.service.InvoiceCheckService;
import kd.imc.sim.common.service.issueinvoice.impl.AllEleLqIssueInvoiceImpl;
import kd.imc.sim.common.utils.AllEleLqAddressSplitUtil;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.invoicebatch.control.WaitInvoiceControl;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.formplugin.risk.control.BillRiskControlService;

import org.apache.commons.lang3.StringUtils;

/**
 * 数电api开票接口
 *
 */
public class InvoiceOpenAllEServiceImpl implements OpenApiService {

    /**
     * Used for the serial-number info line and for the stack trace of any unexpected exception in
     * processer.
     */
    private static final Log log = LogFactory.getLog(InvoiceOpenAllEServiceImpl.class);


    /**
     * Returns ResponseVo.success with the serial number once the invoice record is queued, whether
     * it is a new record or a retried failed one. Every rejection is returned as ResponseVo.fail
     * with an ApiErrCodeEnum code rather than thrown; MsgException and other exceptions raised
     * inside the try block are converted the same way.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request is rejected before any parsing, locking or database access happens.
        if (null == requestVo) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("数据传入为空", "InvoiceOpenAllEServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        // Parsing runs before the try block, so an exception thrown here is not handled by the
        // catch clauses below and goes straight to the caller.
        AllEInvoiceRequestDTO invoiceDTO = JSON.parseObject(requestVo.getData(), AllEInvoiceRequestDTO.class);

        // The serial number is required because it is the lock key and also the billno used to
        // find and replace an earlier record.
        if (StringUtils.isEmpty(invoiceDTO.getSerialNo())) {
            return ResponseVo.fail(ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getCode(), ApiErrCodeEnum.ALLE_ORDER_NO_NULL.getMsg());
        }

        // The guard avoids building the formatted message when info logging is off.
        if (log.isInfoEnabled()) {
            log.info(String.format("数电api开票接口请求流水号：%s", invoiceDTO.getSerialNo()));
        }

        // Runs before any validation so that discount rows (lineProperty 1) reach buildItemData
        // without price, quantity, specification or unit values.
        clearDiscountRowInfo(invoiceDTO);

        // Set to true when a stored record with this billno should be deleted before the new one
        // is saved; deleteAndAddNewWaitInvoice reads it.
        boolean isDeleteDbWaitInvoice = false;

        // Declared outside the try block so the finally clause can release the lock on every
        // return path.
        DLock lock = null;

        try {
            //并发处理
            lock = DLock.create(invoiceDTO.getSerialNo() + '_' + "alle_invoice_open");
            // The lock key is the serial number plus "_alle_invoice_open", so only requests with
            // the same serial number contend. tryLock does not wait: a second concurrent request
            // for the same serial number gets BILL_HANDLER_ING straight away.
            if (!lock.tryLock()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
            }

            //校验销方银行账号
            if (StringUtils.isEmpty(invoiceDTO.getSellerBankAccount())) {
                // The seller bank account is checked before any enterprise or record lookup.
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getCode(), ApiErrCodeEnum.ALLE_SELLER_BANK_ACCOUNT_NULL.getMsg());
            }

            //开票权限校验
            DynamicObject epInfo = BusinessDataServiceHelper.loadSingleFromCache("bdm_enterprise_baseinfo", "", new QFilter("number", "=", invoiceDTO.getSellerTaxpayerId()).toArray());
            // The enterprise is loaded from cache by the seller taxpayer id, and the helper
            // decides from that object whether the seller may issue.
            boolean isExist = ApiAllEHelper.checkIssueInvoicePermission(epInfo);

            if (!isExist) {
                // The failure text is the unauthorised-tax-number template filled with the seller
                // taxpayer id.
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), String.format(ShowTipsConstant.getTAXNO_UN_AUTH(), invoiceDTO.getSellerTaxpayerId()));
            }

            //通过开票账号获取开票人   根据账号获取 开票人，并非必传
            if (StringUtils.isNotBlank(invoiceDTO.getAccount())) {
                // This branch runs only when an issuing account is sent; without one, the caller
                // must supply the drawer directly.
                String taxNo = invoiceDTO.getSellerTaxpayerId();

                // A non-blank message means the account failed the check for this tax number, and
                // that message is returned to the caller as is.
                String msg = AllEleAuthHelper.checkIssueAccount(taxNo, invoiceDTO.getAccount());

                if (StringUtils.isNotBlank(msg)) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(), msg);
                }
                //非乐企渠道时，通过账号找开票人
                if (!EnterpriseHelper.isLqptChannel(taxNo)) {
                    // On non-Lqpt channels the drawer is replaced by the one registered for the
                    // account. On the Lqpt channel the drawer sent in the request is kept.
                    invoiceDTO.setDrawer(AllEleAuthHelper.getDrawerByAccount(taxNo, invoiceDTO.getAccount()));
                }
            }

            // This check runs after the account lookup, so an account that maps to no drawer ends
            // here as well.
            if (StringUtils.isEmpty(invoiceDTO.getDrawer())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_DRAWER_NULL.getCode(), ApiErrCodeEnum.ALLE_DRAWER_NULL.getMsg());
            }

            //获取开具发票的信息 判断是否要生成新的发票还是使用存在的发票
            DynamicObject invoiceDO = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",", "id", "orderno", "issuestatus", "invoiceno", "result", "salertaxno", "jqbh", "invoicetype", "iselepaper",
                            "govorderno", "systemsource", "buyertype", "issuesource", "orgid",
                            "totalamount", "billno"),
                    new QFilter("billno", "=", invoiceDTO.getSerialNo()).toArray());

            // An existing record with this billno decides the path: reject, retry the stored
            // record, or delete and rebuild it.
            if (invoiceDO != null) {
                // 校验来源单号是否重复
                String businessSystemCode = requestVo.getBusinessSystemCode();
                // The same serial number coming from a different source system is treated as a
                // duplicate order number, even when the stored invoice has not been issued.
                if (!Objects.equals(businessSystemCode, invoiceDO.getString("systemsource"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getCode(), ApiErrCodeEnum.INVOICE_ORDERNO_REPEAT.getMsg());
                }

                // Status "ok" means the invoice was already issued. "none" means the record was
                // saved but never issued, so it will be replaced. "failed" is compared ignoring
                // case and may be retried. Any other status is treated as still being processed.
                if (IssueStatusEnum.ok.getCode().equals(invoiceDO.getString("issuestatus"))) {//已开票
                    return ResponseVo.fail(ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getCode(), ApiErrCodeEnum.ALLE_SERIALNO_EXIST.getMsg());
                } else if (IssueStatusEnum.none.getCode().equals(invoiceDO.getString("issuestatus"))) {//存在但未进行过开票
                    // The stored record is not touched yet; it is deleted inside the same
                    // transaction that saves the rebuilt one.
                    isDeleteDbWaitInvoice = true;
                } else if (IssueStatusEnum.failed.getCode().equalsIgnoreCase(invoiceDO.getString("issuestatus"))) {//存在且开票失败-可以继续进行开票
                    try {
                        // A non-empty result sends the stored record back to MQ as it is, so
                        // nothing else in this request body is applied to it. An empty result
                        // falls through to a full rebuild, like the "none" case.
                        JSONArray jsonArray = new WaitInvoiceControl().checkAllEInvoiceIssue(new DynamicObject[]{invoiceDO});
                        if (jsonArray.size() > 0) {
                            // 风控
                            ApiResult riskControlResult = BillRiskControlService.riskControlSingleOpenApi(invoiceDO, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
                            // Risk control runs against the stored record, and a non-null result
                            // is returned without resubmitting.
                            if (riskControlResult != null) return riskControlResult;

                            // 登录校验
                            ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDTO.getSellerTaxpayerId(), invoiceDTO.getAccount());
                            // A non-null login-check result stops the retry before anything
                            // reaches MQ.
                            if (result != null) return result;

                            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDO});
                            // The retry succeeds with the serial number as soon as the existing
                            // record is queued.
                            return ResponseVo.success(invoiceDTO.getSerialNo());
                        } else {
                            // The failed record did not pass the issue check, so it will be
                            // deleted and replaced by one built from this request.
                            isDeleteDbWaitInvoice = true;
                        }
                    } catch (KDBizException e) {
                        // Business exceptions from the check, risk control or submission become a
                        // generic error that carries the exception's message.
                        return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), e.getMessage());
                    }
                } else {
                    // Covers every status other than ok, none and failed.
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_HANDLER_ING.getCode(), ApiErrCodeEnum.BILL_HANDLER_ING.getMsg());
                }
            }
            // The batch number is the source system code, then the current time to the second as
            // 14 digits, then a counter from getCacheId. For example, code ABC and counter 57 give
            // ABC, the 14 digits, then 57. The counter keeps growing across timestamps.
            invoiceDTO.setBatch(requestVo.getBusinessSystemCode() + DateUtils.format(new Date(), "yyyyMMddHHmmss") + getCacheId("simInvoiceOpenForApi"));//数电api开票流水号生成规范  来源系统编号+yyyymmddHHmmss+流水号（自增(不重置)）
            // The issue date is set from the server clock, and any date sent by the caller is
            // overwritten.
            invoiceDTO.setBillDate(new Date());  //开票时间
            //生成唯一订单号
            invoiceDTO.setOrderNo(UUID.next());
            //设置来源系统code
            invoiceDTO.setSystemSource(requestVo.getBusinessSystemCode());
            //校验购买方识别号
            //清除购买方纳税人识别号中的空格并转大写
            invoiceDTO.setBuyerTaxpayerId(StringUtils.defaultString(invoiceDTO.getBuyerTaxpayerId()).replaceAll(" ", "").toUpperCase());
            // defaultString turns a missing buyer id into an empty string, so an absent id passes
            // this check. After spaces are removed and the text is uppercased, ids longer than 20
            // characters are rejected.
            if (invoiceDTO.getBuyerTaxpayerId().length() > 20) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getCode(), ApiErrCodeEnum.ALLE_BUYER_TAXNO_LIMIT.getMsg());
            }
            //校验蓝票类型
            ImmutableSet<String> invoiceTypeSet = ImmutableSet.of("01", "02");
            // Only "01" and "02" are accepted, and they are mapped to the special and normal fully
            // digital invoice types further down.
            if (!invoiceTypeSet.contains(invoiceDTO.getInvoiceType())) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getCode(), ApiErrCodeEnum.ALLE_INVOICE_TYPE_ERROR.getMsg());
            }

            //校验销方机构（若传涉销方机构编码）
            QFilter filter = new QFilter("epinfo.number", "=", invoiceDTO.getSellerTaxpayerId());
            // With an org code, the org must have that number and belong to the seller enterprise.
            // Without one, the enterprise's org flagged as main org ("1") is used.
            if (StringUtils.isNotEmpty(invoiceDTO.getOrgCode())) {
                filter.and("number", "=", invoiceDTO.getOrgCode());
            } else {
                filter.and("enterprisemainorg", "=", "1");
            }
            // The org must exist because its pk becomes the record's orgid, which wrapAgentUser
            // later uses to scope its operator lookup.
            DynamicObject orgDO = BusinessDataServiceHelper.loadSingle("bdm_org", "id,number", filter.toArray());
            if (orgDO == null) {
                return ResponseVo.fail(ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getCode(), ApiErrCodeEnum.ALLE_SELLER_TAX_NOT_FOUND.getMsg());
            }
            //校验明细
            buildItemData(invoiceDTO);
            // 校验蓝票相关的字段
            ApiErrCodeEnum error = checkBlueInvoice(invoiceDTO);
            // checkBlueInvoice must run after buildItemData, because it checks the recomputed
            // totals and not the totals the caller sent.
            if (null != error) {
                return ResponseVo.fail(error.getCode(), error.getMsg());
            }
            // 清空红票相关字段
            invoiceDTO.setOriginalInvoiceNumber(null);
            // Red-invoice fields are cleared so that bean2DynamicObject copies no red-invoice data
            // onto this blue invoice.
            invoiceDTO.setRedInfoBillNo(null);
            invoiceDTO.setGovRedConfirmBillUuid(null);
            invoiceDTO.setRedReason(null);
            //转换
            DynamicObject invoiceDynamicObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
            // Copies the DTO fields onto the new record; the set calls below then overwrite
            // specific columns.
            DynamicObjectUtil.bean2DynamicObject(invoiceDTO, invoiceDynamicObject);

            // The invoicing operator is the current platform user; the user id string is parsed as
            // a long.
            invoiceDynamicObject.set("invoicingoperator", Long.parseLong(RequestContext.get().getUserId()));
            // The interface code is stored in the datahash column.
            invoiceDynamicObject.set("datahash", requestVo.getInterfaceCode());//接口编码
            // Must be set before wrapAgentUser, which reads orgid to scope its operator lookup.
            invoiceDynamicObject.set("orgid", orgDO.getPkValue());
            // orderno gets a new UUID here, replacing the value copied from the DTO's orderNo.
            invoiceDynamicObject.set("orderno", UUID.next());
            invoiceDynamicObject.set("showbuyerbank", invoiceDTO.getShowBuyerBank());
            invoiceDynamicObject.set("showsalerbank", invoiceDTO.getShowSalerBank());
            // Status "none" marks the record as saved but not issued. A later request with the
            // same serial number that finds it will delete and rebuild it.
            invoiceDynamicObject.set("issuestatus", IssueStatusEnum.none.getCode());
            invoiceDynamicObject.set("invoicestatus", "");
            invoiceDynamicObject.set("inventorymark", "0");
            // "00" is the default special type; wrapSpecialTypeData replaces it only for the codes
            // it recognises.
            invoiceDynamicObject.set("specialtype", "00");
            // The hsbz column is always written as "0" for records built by this service.
            invoiceDynamicObject.set("hsbz", "0");
            invoiceDynamicObject.set("createtime", new Date());

            //自然人传递转换
            if (!StringUtils.isEmpty(invoiceDTO.getNaturalPersonFlag())) {
                //自然人标志 Y 转为 1，其余为 0
                invoiceDynamicObject.set("buyerproperty", "Y".equals(invoiceDTO.getNaturalPersonFlag()) ? "1" : "0");
            }

            //转换蓝票类型
            if ("01".equals(invoiceDTO.getInvoiceType())) {
                // "01" becomes the special fully digital invoice type and "02" the normal one; no
                // other value can reach here because of the earlier check.
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_SPECIAL.getTypeCode());
            } else if ("02".equals(invoiceDTO.getInvoiceType())) {
                invoiceDynamicObject.set("invoicetype", InvoiceType.ALL_E_NORMAL.getTypeCode());
            }

            //特定行为数据转换
            wrapSpecialTypeData(invoiceDTO, invoiceDynamicObject);

            //设置经办人
            wrapAgentUser(invoiceDTO, invoiceDynamicObject);

            //处理非特定行业字段-相关明细清空
            dealClearSpecialTypeItemsMethod(invoiceDynamicObject);
            // 处理车船税所属期
            dealSetSpecialTypePeriodMethod(invoiceDynamicObject, requestVo.getInterfaceCode(), requestVo.getData());

            // Runs after the DTO lines have been copied into the items collection, because it
            // reads and rewrites each item's zzstsgl and taxrate.
            wrapItemPrivilegeType(invoiceDTO, invoiceDynamicObject);

            //设置开票业务管控
            IssuePolicyHelper.setBizControl(invoiceDTO.getIssueBizType(), invoiceDynamicObject);

            // 校验收票人手机号长度
            if (GBKUtils.getGBKLength(invoiceDynamicObject.getString("buyerphone")) > 80) {
                // This length check runs on the caller's real phone value, before the value is
                // swapped for checkParams.
                return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getCode(), ApiErrCodeEnum.BILL_PUSH_BUYERRPHONE_ERROR_LEN.getMsg());
            }
            // 如果有收票人手机号的数据，校验时改为假的
            String oriBuyerPhone = invoiceDynamicObject.getString("buyerphone");
            if (StringUtils.isNotBlank(oriBuyerPhone)) {
                // While checkParams runs, any non-blank buyer phone is replaced by this fixed
                // literal, so that method never sees the caller's value. The original is put back
                // right after a successful check.
                invoiceDynamicObject.set("buyerphone", "16688888888");
            }
            //数据校验
            String errorMsg = InvoiceCheckService.checkParams(invoiceDynamicObject, true, false);
            // A non-empty message from checkParams is returned as a generic error, and the saved
            // phone value is not restored on this path.
            if (!StringUtils.isEmpty(errorMsg)) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
            }
            //还原收票人手机号
            invoiceDynamicObject.set("buyerphone", oriBuyerPhone);

            // 配置了后台登录时先校验登录
            if (StringUtils.isNotBlank(ImcConfigUtil.getValue("hw_config", "commit_mq"))) { // 是否有后台登录
                ApiResult result = ApiAllEHelper.alleLoginCheck(invoiceDTO.getSellerTaxpayerId(), invoiceDTO.getAccount());
                if (result != null) {
                    return result;
                }
            }

            //删除库标识-删除并保存
            deleteAndAddNewWaitInvoice(invoiceDynamicObject, isDeleteDbWaitInvoice, new QFilter("billno", "=", invoiceDTO.getSerialNo()));

            // 风控校验, 失败直接返回
            ApiResult riskControlResult = BillRiskControlService.riskControlSingleOpenApi(invoiceDynamicObject, "sim_vatinvoice", RiskControlRecordConstant.ExecuteActionEnum.EXECUTE_ACTION_ISSUE);
            // Risk control runs after the record has been saved. A rejected request therefore
            // leaves a saved record with status "none", which a retry with the same serial number
            // deletes and rebuilds.
            if (riskControlResult != null) return riskControlResult;


            //数据流转
            IssueInvoiceMqHelper.submitInvoice2MQ(new DynamicObject[]{invoiceDynamicObject});
        } catch (MsgException msgException) {
            // MsgException thrown by the helpers below carries its own error code and message, and
            // both are passed through to the caller.
            return ResponseVo.fail(msgException.getErrorCode(), msgException.getErrorMsg());
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and reported as a generic error
            // carrying the exception's message.
            log.error("数电api开票接口推入mq异常", e);
            String errorMsg = e.getMessage();
            // JSON conversion failures inside the try block get the localised "data conversion"
            // prefix in front of the parser message.
            if (e instanceof JSONException) {
                errorMsg = String.format(ResManager.loadKDString("接收的数据转换异常:%s", "BillPushServiceImpl_46", "imc-sim-webapi",
                        new Object[0]), e.getMessage());
            }
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(), errorMsg);
        } finally {
            if (lock != null) {
                // Releases the serial-number lock on every exit from the try block, including the
                // early returns.
                lock.unlock();
            }
        }

        // Reached only after the new record has been saved and submitted to MQ.
        return ResponseVo.success(invoiceDTO.getSerialNo());

    }

    /**
     * Only special type E07 is handled here. The raw request data is validated for the interface
     * code first, and then each vessel/ship row's perioddate is set to the start month and end
     * month as yyyy-MM, joined by one space.
     */
    private void dealSetSpecialTypePeriodMethod(DynamicObject invoiceDynamicObject, String interfaceCode, String data) {
        String specialType = invoiceDynamicObject.getString("specialtype");
        // Must run after wrapSpecialTypeData, which is what turns "07" into "E07".
        if ("E07".equals(specialType)) {
            BillValidaterHelper.dealCheckVessalShipPeriodMethod(interfaceCode, data);
            DynamicObjectCollection vesselShipCollection = invoiceDynamicObject.getDynamicObjectCollection("vehichevesselships");
            for (DynamicObject vesselShipItem : vesselShipCollection) {
                Date periodStartDate = vesselShipItem.getDate("periodstartdate");
                Date periodEndDate = vesselShipItem.getDate("periodenddate");
                String periodDate = DateUtils.format(periodStartDate, "yyyy-MM") + " " + DateUtils.format(periodEndDate, "yyyy-MM");
                vesselShipItem.set("perioddate", periodDate);
            }
        }
    }

    /**
     * 处理时当前类型不入库的一些信息
     */
    private void dealClearSpecialTypeItemsMethod(DynamicObject invoiceDynamicObject) {
        // Each sub-collection is emptied and nulled unless the special type owns it: travelers
        // belong to E09, vehicle/vessel ships to E07, and estate sales, co-buyers and the co-buyer
        // flag to E05. With the default "00", all of them are cleared.
        String specialType = invoiceDynamicObject.getString("specialtype");
        if (!"E09".equals(specialType)) {
            DynamicObjectCollection travelerItems = invoiceDynamicObject.getDynamicObjectCollection("travelers");
            travelerItems.clear();
            invoiceDynamicObject.set("travelers", null);
        }

        // Runs before dealSetSpecialTypePeriodMethod, so the period loop only ever sees rows kept
        // for E07.
        if (!"E07".equals(specialType)) {
            DynamicObjectCollection vesselVehicheItems = invoiceDynamicObject.getDynamicObjectCollection("vehichevesselships");
            vesselVehicheItems.clear();
            invoiceDynamicObject.set("vehichevesselships", null);
        }

        // Estate sales and co-buyers are cleared together because wrapSpecialTypeData fills both
        // only for E05.
        if (!"E05".equals(specialType)) {
            DynamicObjectCollection saleItems = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
            saleItems.clear();
            invoiceDynamicObject.set("estatesales", null);

            invoiceDynamicObject.set("cobuyerflag", null);
            DynamicObjectCollection cobuyerItems = invoiceDynamicObject.getDynamicObjectCollection("cobuyers");
            cobuyerItems.clear();
            invoiceDynamicObject.set("cobuyers", null);
        }
    }

    /**
     * Sets the preferential-policy columns on each item row and enforces the reduction-tax rules
     * against the item rows.
     */
    private void wrapItemPrivilegeType(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        DynamicObjectCollection items = invoiceDynamicObject.getDynamicObjectCollection("items");
        boolean isRpa = true;
        // On the Lqpt channel the reduction-tax-type check is skipped, and so is the later rule
        // that privilege type 10 needs a reduction tax type.
        if (EnterpriseHelper.isLqptChannel(invoiceDynamicObject.getString("salertaxno"))) {
            //乐企渠道不走RPA
            isRpa = false;
        } else {
            checkReductionTaxType(invoiceDTO);
        }
        // Any non-empty reduction tax type marks the whole invoice as reduced-tax.
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            invoiceDynamicObject.set("taxedtype", TaxedTypeEnum.all_e_reduced_tax.getValue());
        }

        // Loops over the item rows copied from the DTO, which already carry the tax rates chosen
        // in buildItemData.
        for (DynamicObject itemDO : items) {
            //明细优惠政策
            String privilegeType = itemDO.getString("zzstsgl");
            //校验减按征税发票类型
            if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
                // With a reduction tax type, every line must carry privilege type "10".
                if (!"10".equals(privilegeType)) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("减按征税开票时，明细privilegeType需传10", "InvoiceOpenAllEServiceImpl_11", "imc-sim-webapi", new Object[0]));
                }
                // The rate is compared as text with "0.015", so the stored taxrate must read
                // exactly that.
                if (!"0.015".equals(itemDO.getString("taxrate"))) {
                    throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，税率需传0.015", "InvoiceOpenAllEServiceImpl_12", "imc-sim-webapi", new Object[0]));
                }
            }
            // Any non-empty privilege type sets taxpremark to "1". Types other than 03, 04 and 10
            // get only this mark.
            if (!StringUtils.isEmpty(privilegeType)) {
                //标记有优惠类型
                itemDO.set("taxpremark", "1");
                //设置免税
                if ("03".equals(privilegeType)) {
                    // Exempt lines (03) must have a zero rate. zerotaxmark is then set to "1", and
                    // zzstsgl is overwritten with the localised "exempt" label in place of the
                    // code.
                    if (!MathUtils.isZero(new BigDecimal(itemDO.getString("taxrate")))) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("免税或不征税税率不合法", "InvoiceOpenAllEServiceImpl_13", "imc-sim-webapi", new Object[0]));
                    }
                    itemDO.set("zerotaxmark", "1");
                    itemDO.set("zzstsgl", ResManager.loadKDString("免税", "InvoiceOpenAllEServiceImpl_1", "imc-sim-webapi", new Object[0]));
                }
                //不征税
                else if ("04".equals(privilegeType)) {
                    // Non-taxable lines (04) follow the same zero-rate rule; zerotaxmark becomes
                    // "2" and zzstsgl gets the localised "non-taxable" label.
                    if (!MathUtils.isZero(new BigDecimal(itemDO.getString("taxrate")))) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("免税或不征税税率不合法", "InvoiceOpenAllEServiceImpl_13", "imc-sim-webapi", new Object[0]));
                    }
                    itemDO.set("zerotaxmark", "2");
                    itemDO.set("zzstsgl", ResManager.loadKDString("不征税", "InvoiceOpenAllEServiceImpl_2", "imc-sim-webapi", new Object[0]));
                }
                //平台校验10-不是rpa-请传减按征税
                else if ("10".equals(privilegeType)) {
                    // Type 10 without a reduction tax type is rejected only on non-Lqpt channels;
                    // on the Lqpt channel it passes.
                    if (isRpa && StringUtils.isEmpty(invoiceDTO.getReductionTaxType())) {
                        throw new MsgException(ApiErrCodeEnum.ERROR.getCode(), ResManager.loadKDString("明细优惠政策按5%简易征收减按1.5%计征时，需要传减按征税类型", "InvoiceOpenAllEServiceImpl_14", "imc-sim-webapi", new Object[0]));
                    }
                }
            }
        }
    }

    //减按征税校验
    private void checkReductionTaxType(AllEInvoiceRequestDTO invoiceDTO) {
        // With no reduction tax type there is nothing to check.
        if (StringUtils.isNotEmpty(invoiceDTO.getReductionTaxType())) {
            // Only the eight listed codes are accepted as a reduction tax type.
            Set<String> stringSet = ImmutableSet.of("01", "02", "03", "04", "05", "51", "52", "53");
            if (!stringSet.contains(invoiceDTO.getReductionTaxType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR.getMsg());
            }
            // A reduction tax type may go with no special type or with raw code "06", which is
            // compared before it is mapped to "E06".
            if (StringUtils.isNotEmpty(invoiceDTO.getSpecialType()) && !"06".equals(invoiceDTO.getSpecialType())) {
                throw new MsgException(ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getCode(), ApiErrCodeEnum.REDUCTIONTAXTYPE_ERROR2.getMsg());
            }
        }
    }

    /**
     * 清理折扣行的数据
     */
    private void clearDiscountRowInfo(AllEInvoiceRequestDTO dto) {
        // A null or empty detail list is left as is, and buildItemData rejects a null list later.
        List<AllEInvoiceDetailDTO> items = dto.getInvoiceDetail();
        if (null != items && items.size() > 0) {
            for (AllEInvoiceDetailDTO item : items) {
                int lineProperty = item.getLineProperty();
                // 0（或者没有），正常行；1，折扣行-(单行折扣)；2，被折扣行(单行折扣)；
                if (lineProperty == 1) {
                    // On discount rows (lineProperty 1), price, tax unit price, quantity,
                    // specification and unit are nulled, so only the amounts sent for the row
                    // reach validation.
                    item.setPrice(null);
                    item.setTaxUnitPrice(null);
                    item.setQuantity(null);
                    item.setSpecification(null);
                    item.setUnits(null);
                }
            }
        }

    }

    /**
     * Runs the optional delete by billno and the save in one required transaction, so that a save
     * failure leaves the earlier record in place.
     */
    private void deleteAndAddNewWaitInvoice(DynamicObject invoiceDynamicObject, boolean isDeleteDbWaitInvoice, QFilter filter) {
        try (TXHandle tx = TX.required()) {
            try {
                if (isDeleteDbWaitInvoice) {
                    // The filter matches every sim_vatinvoice row whose billno is the request
                    // serial number.
                    DeleteServiceHelper.delete("sim_vatinvoice", filter.toArray());
                }
                ImcSaveServiceHelper.save(invoiceDynamicObject);
            } catch (Throwable t) {
                log.error(t.getMessage(), t);
                // The transaction is marked for rollback before the throwable is rethrown, so
                // neither the delete nor a partial save is committed.
                tx.markRollback();
                throw t;
            }
        }
    }

    /**
     * 校验蓝票
     */
    private ApiErrCodeEnum checkBlueInvoice(AllEInvoiceRequestDTO invoice) {
        // Reads the totals that buildItemData wrote, not the ones the caller sent.
        BigDecimal totalAmount = invoice.getTotalAmount();
        String issueType = String.valueOf(invoice.getInvoiceProperty());
        // The invoice property, turned into a string, must equal the blue-invoice issue type code.
        if (!IssueType.BLUE_INVOICE.getTypeCode().equals(issueType)) {
            return ApiErrCodeEnum.AllE_BLUE_INVOICE_ISSUE_TYPE_ERROR;
        }
        // A negative total amount is rejected, while zero is allowed; an empty detail list reaches
        // here with zero totals.
        if (BigDecimalUtil.lessZero(totalAmount)) {
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_AMOUNT_ERROR;
        }

        BigDecimal totalTax = invoice.getTotalTaxAmount();
        // A negative total tax is rejected in the same way, with zero allowed.
        if (BigDecimalUtil.lessZero(totalTax)) {
            return ApiErrCodeEnum.AllE_BLUE_TOTAL_TAX_ERROR;
        }
        // Null means the request passed every blue-invoice check.
        return null;
    }

    /**
     * 设置经办人
     */
    private void wrapAgentUser(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {
        // Nothing is done when no agent name is sent, and the operator column keeps whatever the
        // DTO copy left in it.
        if (!StringUtils.isEmpty(invoiceDTO.getAgentUser())) {
            // The lookup is scoped to the record's org, so orgid must already be set. Card number
            // and tax number narrow the match only when they are sent.
            QFilter baseDataFilter = ImcBaseDataHelper.getOperatorFilter(invoiceDynamicObject.getLong("orgid"));
            baseDataFilter.and("name", "=", invoiceDTO.getAgentUser());
            if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())) {
                baseDataFilter.and("certificatenumber", "=", invoiceDTO.getAgentCardNo());
            }
            if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())) {
                baseDataFilter.and("taxno", "=", invoiceDTO.getAgentTaxNo());
            }
            DynamicObject operatorDynamicObject = BusinessDataServiceHelper.loadSingle("bdm_operator_info", "id,number",
                    baseDataFilter.toArray());
            // When no operator matches, a new one is created with a UUID as its number.
            if (operatorDynamicObject == null) {
                operatorDynamicObject = BusinessDataServiceHelper.newDynamicObject("bdm_operator_info");
                operatorDynamicObject.set("number", UUID.next());
                operatorDynamicObject.set("name", invoiceDTO.getAgentUser());
                if (!StringUtils.isEmpty(invoiceDTO.getAgentTaxNo())) {
                    operatorDynamicObject.set("taxno", invoiceDTO.getAgentTaxNo());
                }
                if (!StringUtils.isEmpty(invoiceDTO.getAgentCardNo())) {
                    operatorDynamicObject.set("certificatenumber", invoiceDTO.getAgentCardNo());
                }
                if (!StringUtils.isEmpty(invoiceDTO.getAgentCardType())) {
                    operatorDynamicObject.set("certificatetype", invoiceDTO.getAgentCardType());
                }
                if (!StringUtils.isEmpty(invoiceDTO.getAgentCountry())) {
                    // The agent country value is stored in the operator's county column.
                    operatorDynamicObject.set("county", invoiceDTO.getAgentCountry());
                }
                // The new operator is saved right away, outside the transaction in
                // deleteAndAddNewWaitInvoice, so it stays saved even if later checks reject the
                // request.
                ImcSaveServiceHelper.save(operatorDynamicObject);
            }
            // The invoice references the operator by pk, whether it was found or newly created.
            invoiceDynamicObject.set("operator", operatorDynamicObject.getPkValue());
        }
    }

    /**
     * Checks each detail line in order: rate, discount pairing, goods and tax code, tax and price
     * tolerances, and discount signs. It fills in derived fields and writes the summed amount, tax
     * and tax-inclusive totals back to the DTO.
     */
    private void buildItemData(AllEInvoiceRequestDTO invoiceDTO) {
        BigDecimal totalAmount = BigDecimal.ZERO;
        BigDecimal totalTaxAmount = BigDecimal.ZERO;
        // Holds the lineProperty of the previous row (0 before the first row), so that each
        // discount row can be checked against the row before it.
        int lineProperty = 0;// 当前可用的值是 0，1,2
        // A null list is rejected, while an empty list passes and leaves every total at zero.
        if (null == invoiceDTO.getInvoiceDetail()) {
            throw new MsgException(ResManager.loadKDString("没有传入明细或则明细的key不对", "InvoiceOpenAllEServiceImpl_15", "imc-sim-webapi", new Object[0]));
        } else {
            for (int j = 0; j < invoiceDTO.getInvoiceDetail().size(); j++) {
                // itemIndex is 1-based for error messages, while seq is set 0-based.
                int itemIndex = j + 1;
                AllEInvoiceDetailDTO detailDTO = invoiceDTO.getInvoiceDetail().get(j);
                detailDTO.setSeq(j);// 设置明细顺序

                // 校验税率并标准化
                String taxRateStr = detailDTO.getTaxRate();

                // An unparseable rate leaves the value null instead of throwing, and then the
                // check on the standardised rate below reports the row.
                BigDecimal taxRateDecimalValue = null;
                try {
                    taxRateDecimalValue = new BigDecimal(taxRateStr);
                } catch (Exception e) {
                    // ignore
                }
                String standardTaxRate = ApiVerifyUtil.getStandardTaxRate(taxRateDecimalValue);
                // getStandardTaxRate returning null means the rate, or the failed parse, is not
                // accepted, and the 1-based row number is reported.
                if (null == standardTaxRate) {
                    throw new MsgException(String.format(ResManager.loadKDString("第%s行税率有误，请检查", "InvoiceOpenAllEServiceImpl_16", "imc-sim-webapi", new Object[0]), j + 1));
                }
                detailDTO.setTaxRate(standardTaxRate);

                // A discounted row (2) must be followed by a discount row (1), and a discount row
                // must follow a discounted row. For example, 2,1,0 passes, 0,1 fails at row 2 and
                // 2,0 fails at row 2. A first row marked 1 always fails, because the starting
                // value is 0.
                if (lineProperty == 2 && detailDTO.getLineProperty() != 1) {
                    // 折扣不连续
                    throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s",
                            "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
                } else if (lineProperty != 2 && detailDTO.getLineProperty() == 1) {
                    // 折扣行没有挨着被折扣行
                    throw new MsgException(ApiErrCodeEnum.LINE_PROPERTY_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s",
                            "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.LINE_PROPERTY_ERROR.getMsg()));
                }

                // The row's own lineProperty is recorded before any fields are derived, for the
                // check on the next row.
                lineProperty = detailDTO.getLineProperty();

                //如果输入了商品代码，那么带出税收编码、商品名称、税率、规格型号、单位
                if (!StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                    // A goods code must match a bdm_goods_info number exactly, or the row fails.
                    QFilter qFilter = new QFilter("number", "=", detailDTO.getGoodsCode());
                    DynamicObject goodsInfoDO = BusinessDataServiceHelper.loadSingle("bdm_goods_info", GoodsInfoConstant.SELECT_PROPERTIES, qFilter.toArray());
                    if (goodsInfoDO == null) {
                        throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_GOODS_CODE_NOT_FOUND.getMsg()));
                    }

                    // 带出税收编码
                    detailDTO.setRevenueCode(goodsInfoDO.getDynamicObject("taxcode").getString("mergecode"));
                    detailDTO.setGoodsName(goodsInfoDO.getString("name"));
                    detailDTO.setTaxRate(goodsInfoDO.getString("taxrate"));
                    detailDTO.setSpecification(goodsInfoDO.getString("specifications"));
                    detailDTO.setUnits(goodsInfoDO.getString("unit"));
                    //优惠政策信息
                    if (!StringUtils.isEmpty(goodsInfoDO.getString("privilegetype"))) {
                        // The goods privilege type is translated through PRIVILEGE_TYPE_MAP into
                        // the request's code form.
                        detailDTO.setPrivilegeType(AllEleLqIssueInvoiceImpl.PRIVILEGE_TYPE_MAP.get(goodsInfoDO.getString("privilegetype")));
                    }
                }
                // This check applies to the final rate, including a rate taken from goods, which
                // must be non-empty and numeric.
                if (StringUtils.isEmpty(detailDTO.getTaxRate())) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_NULL.getMsg()));
                } else {
                    try {
                        new BigDecimal(detailDTO.getTaxRate());
                    } catch (Exception e) {
                        throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_FORMAT_ERROR.getMsg()));
                    }
                }

                // A zero amount is rejected; negative amounts pass here and are checked again for
                // discount rows.
                if (MathUtils.isZero(detailDTO.getAmount())) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_AMOUNT_ZERO.getMsg()));
                }

                //金额保留两位小数
                detailDTO.setAmount(detailDTO.getAmount().setScale(2, RoundingMode.HALF_UP));

                // Either a revenue code or a goods code must be present; after a goods lookup the
                // revenue code comes from goods.
                if (StringUtils.isEmpty(detailDTO.getRevenueCode()) && StringUtils.isEmpty(detailDTO.getGoodsCode())) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NULL.getMsg()));
                }
                DynamicObject taxClassCode = TaxClassCodeCheckHelper.geTaxCode(detailDTO.getRevenueCode());
                // The tax class found by revenue code also supplies the simplename used to prefix
                // the goods name as "*simplename*name". For example, simplename X and name Y give
                // "*X*Y".
                if (taxClassCode == null) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getCode(), String.format(ResManager.loadKDString("第%1$s行%2$s", "InvoiceOpenAllEServiceImpl_5", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_ITEM_TAXRATE_CODE_NOT_FOUND.getMsg()));
                }

                // 将简化名拼到 商品名称
                detailDTO.setGoodsName(String.format("*%s*%s", taxClassCode.getString("simplename"), detailDTO.getGoodsName()));

                // The rate parsed here is the final one, either standardised or taken from goods.
                BigDecimal taxRate = new BigDecimal(detailDTO.getTaxRate());
                if (detailDTO.getTaxAmount() == null) {
                    // A missing tax is computed as amount times rate, rounded HALF_UP to 2 places.
                    // For example, 100.00 at rate 0.13 gives 13.00.
                    detailDTO.setTaxAmount(detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP));
                } else {
                    // The tax sent by the caller is rounded to 2 places and kept. The computed tax
                    // is used only to bound the difference, and both sides are compared as
                    // absolute values.
                    detailDTO.setTaxAmount(detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP)); // 健壮处理
                    // 正常行或者被折扣行,允许误差0.06
                    if ((detailDTO.getLineProperty() == 0
                            || detailDTO.getLineProperty() == 2)// 被折扣行
                            && detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP).abs()//税额
                            .subtract(
                                    detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP).abs()//税额
                            ).abs()
                            .compareTo(
                                    new BigDecimal("0.06")
                            ) > 0) {
                        // Normal and discounted rows may differ by up to 0.06. With amount 100.00
                        // and rate 0.13, a tax of 13.05 passes and 13.07 fails.
                        throw new MsgException(ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s",
                                "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.TAX_AMOUNT_OVER_LIMIT.getMsg()));
                    }
                    // 折扣行,允许误差0.01
                    if (detailDTO.getLineProperty() == 1
                            && detailDTO.getAmount().multiply(taxRate).setScale(2, RoundingMode.HALF_UP).abs()//税额
                            .subtract(
                                    detailDTO.getTaxAmount().setScale(2, RoundingMode.HALF_UP).abs()//税额
                            ).abs()
                            .compareTo(
                                    new BigDecimal("0.01")
                            ) > 0) {
                        // Discount rows allow only 0.01, so with amount -10.00 and rate 0.13, a
                        // tax of -1.31 passes and -1.32 fails.
                        throw new MsgException(ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s",
                                "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.TAX_DIS_AMOUNT_OVER_LIMIT.getMsg()));
                    }
                }

                // The tax-inclusive amount is amount plus tax, after both have been rounded.
                detailDTO.setIncludeTaxAmount(detailDTO.getAmount().add(detailDTO.getTaxAmount()));

                // The price cross-check runs only when quantity and price are both given, and a
                // zero quantity skips it.
                if (!StringUtils.isEmpty(detailDTO.getQuantity())
                        && !StringUtils.isEmpty(detailDTO.getPrice())) {
                    BigDecimal amount;
                    BigDecimal num = new BigDecimal(detailDTO.getQuantity());
                    if (!MathUtils.isZero(num)) {
                        // Quantity times price, rounded HALF_UP to 2 places, must match the amount
                        // within 0.01 by absolute value. For example, 3 × 33.333 = 99.999 rounds
                        // to 100.00 and matches 100.00.
                        amount = num.multiply(new BigDecimal(detailDTO.getPrice())).setScale(2, RoundingMode.HALF_UP);
                        if (amount.abs()
                                .subtract(
                                        detailDTO.getAmount().abs()
                                )
                                .abs()
                                .compareTo(
                                        new BigDecimal("0.01")) > 0) {
                            throw new MsgException(ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getCode(), String.format(ResManager.loadKDString("第%d行%s",
                                    "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.AMOUNT_OVER_LIMIT.getMsg()));
                        }
                    }
                }

                // 计算含税单价
                if (!StringUtils.isEmpty(detailDTO.getQuantity())) {
                    // The tax-inclusive unit price comes from the tax-inclusive amount and the
                    // quantity. Discount rows have no quantity here, because it was cleared
                    // earlier.
                    BigDecimal taxUnitPrice = PriceHelper.calcPriceOrNum(detailDTO.getIncludeTaxAmount(), new BigDecimal(detailDTO.getQuantity()), Boolean.TRUE);
                    detailDTO.setTaxUnitPrice(taxUnitPrice);
                }

                //处理折扣行
                if (detailDTO.getLineProperty() == 1) {
                    //设置折扣行信息
                    detailDTO.setPrice("0");
                    // Price and quantity are set to "0" only after the unit-price step, so
                    // discount rows carry zero values instead of nulls.
                    detailDTO.setQuantity("0");

                    //设置被折扣行
                    invoiceDTO.getInvoiceDetail().get(j - 1).setLineProperty(2);
                    //被折扣行税率不统一
                    if (!invoiceDTO.getInvoiceDetail().get(j - 1).getTaxRate().equals(detailDTO.getTaxRate())) {
                        // The discount row's rate must equal the previous row's rate as text,
                        // after both rates have been resolved.
                        throw new MsgException(ApiErrCodeEnum.ALLE_TAXRATE_ERROR.getCode(), String.format(ResManager.loadKDString("第%d行%s",
                                "InvoiceOpenAllEServiceImpl_4", "imc-sim-webapi", new Object[0]), itemIndex, ApiErrCodeEnum.ALLE_TAXRATE_ERROR.getMsg()));
                    }
                    //校验金额信息（折扣行）
                    if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getAmount())) {
                        // The discount amount must be negative; zero is already rejected earlier.
                        throw new MsgException("20019", String.format(ResManager.loadKDString("第%1$s行明细，折扣金额不能为正数", "InvoiceOpenAllEServiceImpl_6", "imc-sim-webapi", new Object[0]), j + 1));
                    }
                    if (!MathUtils.bigDecimalIsNegativeValue(detailDTO.getTaxAmount()) && !MathUtils.isZero(detailDTO.getTaxAmount())) {
                        // The discount tax may be negative or zero, but not positive.
                        throw new MsgException("20019", String.format(ResManager.loadKDString("第%1$s行明细，折扣税额不能为正数", "InvoiceOpenAllEServiceImpl_7", "imc-sim-webapi", new Object[0]), j + 1));
                    }
                }
                //金额累计
                totalAmount = totalAmount.add(detailDTO.getAmount());
                // The sums are signed, so discount rows reduce the totals. For example,
                // 100.00/13.00 and -10.00/-1.30 give 90.00/11.70.
                totalTaxAmount = totalTaxAmount.add(detailDTO.getTaxAmount());
            }
        }
        //总金额赋值
        invoiceDTO.setTotalAmount(totalAmount);
        // These totals replace the caller's totals, and checkBlueInvoice reads them next.
        invoiceDTO.setTotalTaxAmount(totalTaxAmount);
        // The tax-inclusive total is the amount total plus the tax total; with the example above
        // it is 101.70.
        invoiceDTO.setIncludeTaxAmount(totalAmount.add(totalTaxAmount));
    }

    /**
     * Maps the request's special type to the stored code (05→E05, 06→E06, 03→E03, 02→02, 12→E12,
     * 09→E09, 14→E14, 07→E07) and writes the data for that type. Any other value keeps the default
     * "00".
     */
    private void wrapSpecialTypeData(AllEInvoiceRequestDTO invoiceDTO, DynamicObject invoiceDynamicObject) {

        //判断特定行业信息
        if ("05".equals(invoiceDTO.getSpecialType())) {
            // For estate sales, a sent list of sale items is used as given. Otherwise the single
            // sale info is required and goes through an address lookup.
            List<AllEInvoiceEstateSaleInfo> saleInfoList = invoiceDTO.getEstateSaleItems();
            if (CollectionUtils.isEmpty(invoiceDTO.getEstateSaleItems())) {
                // The list built from the single sale info holds exactly that one entry.
                saleInfoList = new ArrayList<>(1);
                AllEInvoiceEstateSaleInfo estateSaleInfo = invoiceDTO.getEstateSaleInfo();
                if (estateSaleInfo == null) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getCode(), ApiErrCodeEnum.ALLE_ESTATE_SALE_NULL.getMsg());
                }
                // The simple address must be the prefix of an admin-division name (LIKE
                // "address%"), or the request fails.
                DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision", new QFilter("name", "like", estateSaleInfo.getSimpleAddress() + "%").toArray());
                if (adminDivision == null) {
                    throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("不动产销售的【不动产地址】未匹配到对应【省市区县】基础资料信息，请检查数据", "InvoiceOpenAllEServiceImpl_8", "imc-sim-webapi", new Object[0]));
                }
                //不动产地址拆解出省、市
                Map<String, String> addressMap = AllEleLqAddressSplitUtil.split(estateSaleInfo.getSimpleAddress());
                estateSaleInfo.setProvinceAdress(addressMap.get("province"));
                estateSaleInfo.setCityAdreess(addressMap.get("city"));
                saleInfoList.add(estateSaleInfo);
                // The single-info path always turns co-buyers off, whatever the caller sent.
                invoiceDTO.setCoBuyerFlag("0");
                invoiceDTO.setCoBuyerItems(null);
                invoiceDTO.setEstateSaleItems(saleInfoList);
            }
            DynamicObjectCollection estatesales = invoiceDynamicObject.getDynamicObjectCollection("estatesales");
            // Both collections are cleared before rows are added, so only rows from this request
            // are kept.
            estatesales.clear();
            DynamicObjectCollection cobuyers = invoiceDynamicObject.getDynamicObjectCollection("cobuyers");
            cobuyers.clear();
            for (int i = 0; i < saleInfoList.size(); i++) {
                AllEInvoiceEstateSaleInfo estateSaleInfo = saleInfoList.get(i);
                DynamicObject estatesaleDynamicObject = estatesales.addNew();
                // Sale rows are numbered from 1 in list order.
                estatesaleDynamicObject.set("seq", i + 1);
                estatesaleDynamicObject.set("saleestatecode", estateSaleInfo.getEstateCode());
                estatesaleDynamicObject.set("onlinecontracteno", estateSaleInfo.getOnLineContracteNo());
                estatesaleDynamicObject.set("saleestateid", estateSaleInfo.getEstateId());
                estatesaleDynamicObject.set("saleprincename", estateSaleInfo.getProvinceAdress());
                estatesaleDynamicObject.set("salecityname", estateSaleInfo.getCityAdreess());
                estatesaleDynamicObject.set("saledetailaddress", estateSaleInfo.getDetailAddress());
                estatesaleDynamicObject.set("salecrosscitysign", estateSaleInfo.getCrossCitySign());
                estatesaleDynamicObject.set("saleunit", estateSaleInfo.getAreaUnit());
                estatesaleDynamicObject.set("salelandtaxno", estateSaleInfo.getLandTaxNo());
                // Failures while setting the approved price or actual turnover are swallowed, and
                // those two columns stay unset instead of failing the request.
                try {
                    estatesaleDynamicObject.set("assessmenttaxamount", estateSaleInfo.getApprovedPrice());
                    estatesaleDynamicObject.set("actualtotalamount", estateSaleInfo.getActualTurnover());
                } catch (Exception e) {
                    // ignore
                }

            }
            String coBuyerFlag = invoiceDTO.getCoBuyerFlag();
            // Co-buyer rows are added only when the flag is "1"; any other value stores "0".
            if (StringUtils.isNotEmpty(coBuyerFlag) && "1".equals(coBuyerFlag)) {
                invoiceDynamicObject.set("cobuyerflag", "1");
                List<AllEInvoiceCoBuyerInfo> coBuyerInfoList = invoiceDTO.getCoBuyerItems();
                if (!CollectionUtils.isEmpty(coBuyerInfoList)) {
                    for (int i = 0; i < coBuyerInfoList.size(); i++) {
                        AllEInvoiceCoBuyerInfo coBuyerInfo = coBuyerInfoList.get(i);
                        DynamicObject cobuyerDynamicObject = cobuyers.addNew();
                        cobuyerDynamicObject.set("seq", i + 1);
                        cobuyerDynamicObject.set("cobuyer", coBuyerInfo.getCoBuyer());
                        cobuyerDynamicObject.set("cobuyercardtype", coBuyerInfo.getCardType());
                        cobuyerDynamicObject.set("cobuyercardno", coBuyerInfo.getCardNo());
                    }
                }
            } else {
                invoiceDynamicObject.set("cobuyerflag", "0");
            }
            // Set last so the estate data is written before the record is marked E05.
            invoiceDynamicObject.set("specialtype", "E05");
        } else if ("06".equals(invoiceDTO.getSpecialType())) {
            AllEInvoiceEstateLeaseInfo estateLeaseInfo = invoiceDTO.getEstateLeaseInfo();
            // Estate lease requires lease info, and its simple address must match an admin
            // division by prefix.
            if (estateLeaseInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getCode(), ApiErrCodeEnum.ALLE_ESTATE_LEASE_NULL.getMsg());
            }
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision", new QFilter("name", "like", estateLeaseInfo.getSimpleAddress() + "%").toArray());
            if (adminDivision == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("不动产经营租赁的【不动产地址】未匹配到对应【省市区县】基础资料信息，请检查数据", "InvoiceOpenAllEServiceImpl_9", "imc-sim-webapi", new Object[0]));
            }
            invoiceDynamicObject.set("estateid", estateLeaseInfo.getEstateId());
            // The admin-division pk, not the address text, is stored in simpleaddress.
            invoiceDynamicObject.set("simpleaddress", adminDivision.getPkValue());
            invoiceDynamicObject.set("detailaddress", estateLeaseInfo.getDetailAddress());
            invoiceDynamicObject.set("crosscitysign", estateLeaseInfo.getCrossCitySign());
            invoiceDynamicObject.set("areaunit", estateLeaseInfo.getAreaUnit());
            // Lease start and end dates are converted through DateUtils.handleDate before they are
            // stored.
            invoiceDynamicObject.set("startleasedate", DateUtils.handleDate(estateLeaseInfo.getStartLeaseDate()));
            invoiceDynamicObject.set("endleasedate", DateUtils.handleDate(estateLeaseInfo.getEndLeaseDate()));
            invoiceDynamicObject.set("specialtype", "E06");
        } else if ("03".equals(invoiceDTO.getSpecialType())) {
            AllEInvoiceBuildInfo buildInfo = invoiceDTO.getBuildInfo();
            // Building service follows the same pattern: build info is required and its address
            // must match an admin division.
            if (buildInfo == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_NULL.getCode(), ApiErrCodeEnum.ALLE_BUILD_NULL.getMsg());
            }
            DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache("bdm_admindivision", new QFilter("name", "like", buildInfo.getSimpleAddress() + "%").toArray());
            if (adminDivision == null) {
                throw new MsgException(ApiErrCodeEnum.ALLE_BUILD_INFO_NULL.getCode(), ResManager.loadKDString("建筑服务的【建筑服务发生地】未匹配到对应【省市区县】基础资料信息，请检查数据", "InvoiceOpenAllEServiceImpl_10", "imc-sim-webapi", new Object[0]));
            }
            invoiceDynamicObject.set("buildingname", buildInfo.getBuildingName());
            invoiceDynamicObject.set("simpleaddress", adminDivision.getPkValue());
            invoiceDynamicObject.set("detailaddress", buildInfo.getDetailAddress());
            invoiceDynamicObject.set("crosscitysign", buildInfo.getCrossCitySign());
            invoiceDynamicObject.set("landtaxno", buildInfo.getLandTaxNo());
            invoiceDynamicObject.set("specialtype", "E03");
        } else if ("02".equals(invoiceDTO.getSpecialType())) {
            //货物运输没有特定数据，仅需将特定类型转换
            invoiceDynamicObject.set("specialtype", "02");
        } else if ("12".equals(invoiceDTO.getSpecialType())) {
            //自产农产品销售
            invoiceDynamicObject.set("specialtype", "E12");
            //校验自产农产品的明细信息是否满足要求
            checkFarmProduceSaleItems(invoiceDTO);
        } else if ("09".equals(invoiceDTO.getSpecialType())) {
            //旅客运输
            invoiceDynamicObject.set("specialtype", "E09");
        } else if ("14".equals(invoiceDTO.getSpecialType())) {
            // E14 carries no extra data here.
            invoiceDynamicObject.set("specialtype", "E14");
        } else if ("07".equals(invoiceDTO.getSpecialType())) {
            //车船税
            invoiceDynamicObject.set("specialtype", "E07");
        }

        // 数电特定业务校验
        if (InvoiceSpecialType.allEleSpecialType(invoiceDynamicObject.getString("specialtype"))) {
            // The special-type check receives a BaseInvoice built from the record, with
            // simpleaddress turned back from pk to division name when a pk is present.
            BaseInvoice baseInvoice = InvoiceCheckService.invoiceDynamicObject2Invoice(invoiceDynamicObject);
            long simpleAddressPk = DynamicObjectUtil.getDynamicObjectLongValue(invoiceDynamicObject.get("simpleaddress"));
            // A zero pk means no address was set, and the name lookup is skipped.
            if (simpleAddressPk != 0L) {
                DynamicObject adminDivision = BusinessDataServiceHelper.loadSingleFromCache(simpleAddressPk, "bdm_admindivision", "name");
                if (adminDivision != null) {
                    baseInvoice.setSimpleaddress(adminDivision.getString("name"));
                }
            }
            // Runs only for codes that allEleSpecialType accepts, after every special-type column
            // has been written.
            InvoiceCheckService.checkEleSpecialType(baseInvoice);
        }
    }

    /**
     * 校验自产农产品销售明细
     */
    private void checkFarmProduceSaleItems(AllEInvoiceRequestDTO invoiceDTO) {
        // Farm-produce sales are accepted only with invoice type "02".
        if (!"02".equals(invoiceDTO.getInvoiceType())) {
            //仅数电普票可开具自产农产品销售发票
            throw new MsgException(ResManager.loadKDString("当前发票类型不支持开具自产农产品销售发票", "InvoiceOpenAllEServiceImpl_17", "imc-sim-webapi", new Object[0]));
        }
        // Reads the DTO lines after buildItemData has resolved their rates and privilege types.
        List<AllEInvoiceDetailDTO> items = invoiceDTO.getInvoiceDetail();
        for (int i = 0; i < items.size(); i++) {
            AllEInvoiceDetailDTO item = items.get(i);
            String taxRate = item.getTaxRate();
            String privilegeType = item.getPrivilegeType();
            // TEN is the fallback, so an unparseable rate fails the zero-rate check.
            BigDecimal taxRateDecimalValue = BigDecimal.TEN;
            try {
                taxRateDecimalValue = new BigDecimal(taxRate);
            } catch (Exception e) {
                // ignore
            }
            // Every line must have privilege type "03" and a rate numerically equal to zero; "0"
            // and "0.00" both pass.
            if (!"03".equals(privilegeType) || taxRateDecimalValue.compareTo(BigDecimal.ZERO) != 0) {
                throw new MsgException(String.format(ResManager.loadKDString("第%s行明细明细税率必须为：0,优惠政策内容为：免税（自产农产品销售发票明细税率要求必须为免税）",
                        "InvoiceOpenAllEServiceImpl_18", "imc-sim-webapi", new Object[0]), i + 1));
            }
        }
    }


    /**
     * Returns the next value of a counter kept in the "customRegion" distributed cache under the
     * given key, as a decimal string. The counter is shared by every caller that uses the same
     * key.
     */
    public static String getCacheId(String key) {
        DistributeSessionlessCache cache =
                CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("customRegion");
        // inc increments the stored counter and returns the result, so concurrent callers get
        // different numbers.
        long id = cache.inc(key);
        return id + "";
    }
}
