/*
 * Turns a scanned QR request into an invoice bill payload for the scanning client. processer
 * parses the request into ScanInvoiceVo and rejects a zero amount. A gift-receipt source is
 * answered by queryGiftReceipt. Every other request goes through the stored QR key record: a
 * matching original bill is returned directly, and otherwise oldScan builds the bill from the
 * key's default goods or from an ERP order. setBill and checkAndSetBill then fill and validate
 * that bill. Each successful payload is the serialized BillVo plus a qrViewSetting object of
 * display and required-field flags for the client form.
 */
package kd.imc.sim.formplugin.openapi.service.impl.qr;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Splitter;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.constant.InvoiceType;
import kd.imc.bdm.common.constant.ScanApiErrCodeEnum;
import kd.imc.bdm.common.constant.table.GoodsInfoConstant;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.model.SaleInfo;
import kd.imc.bdm.common.openapi.CallbackResponseVo;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.EquipmentUtil;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.common.util.SendMsg2Erp;
import kd.imc.bdm.common.util.TaxUtils;
import kd.imc.sim.common.constant.ValidTypeEnum;
import kd.imc.sim.common.helper.BillValidaterHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.model.invoice.TaxedTypeEnum;
import kd.imc.sim.common.utils.ApiVerifyUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.common.vo.openapi.ScanInvoiceVo;
import kd.imc.sim.common.vo.openapi.SendErpVo;
import kd.imc.sim.formplugin.openapi.check.BaseCheckService;
import kd.imc.sim.formplugin.openapi.check.VerifyResult;
import kd.imc.sim.formplugin.openapi.helper.ScanApiHelper;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Holds no per-request state apart from the shared logger, so each call works only on the objects
 * it loads or builds itself.
 */
public class QRGetBillServiceImpl implements OpenApiService {

    private static final Log LOGGER = LogFactory.getLog(QRGetBillServiceImpl.class);

    @Override
    public ApiResult processer(RequestVo requestVo) {
        // A null request or blank data fails before any parsing, with the same message used when
        // parsing yields nothing.
        if (null == requestVo || StringUtils.isBlank(requestVo.getData())) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "QRGetBillServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }

        ScanInvoiceVo scanInvoiceVo = null;
        if (StringUtils.isNotEmpty(requestVo.getData())) {
            scanInvoiceVo = JSON.parseObject(requestVo.getData(), ScanInvoiceVo.class);
        }
        // fastjson can return null for a payload such as the literal null, so a parsed null is
        // rejected the same way as empty input.
        if (scanInvoiceVo == null) {
            return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("数据传入为空", "QRGetBillServiceImpl_0", "imc-sim-webapi", new Object[0]));
        }
        // The raw request is logged only after it has parsed into a non-null object.
        LOGGER.info("QRGetBill 入参：" + requestVo.getData());
        try {
            // The zero-amount check runs before routing, so gift-receipt requests must also carry
            // a non-zero amount even though that path never compares it.
            if (MathUtils.isZero(scanInvoiceVo.getAmount())) {
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                        ResManager.loadKDString("扫码开票金额不能为0", "QRGetBillServiceImpl_1", "imc-sim-webapi", new Object[0]));
            }
            // 小票码查单
            if ("giftReceipt".equals(scanInvoiceVo.getBillSource())) {
                // Gift receipts skip the QR key lookup entirely and build their own qrViewSetting
                // from the organisation's QR code settings.
                return queryGiftReceipt(scanInvoiceVo);
            }

            // The key record supplies the system code, device number, seller tax number, default
            // invoice type and form flags for every later step on this path.
            DynamicObject qrKeyDO = ScanApiHelper.getQrKeyDynamicObject(scanInvoiceVo.getQrKey());
            //如果是扫码提交抬头，则不允许查单调用拉单
            if ("0".equals(qrKeyDO.getString("scantype"))) {
                // A scantype of "0" marks a key used only for submitting buyer details, so order
                // lookup is refused for it.
                return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                    ResManager.loadKDString("扫码提交抬头的qrKey不支持查询订单", "QRGetBillServiceImpl_2", "imc-sim-webapi", new Object[0]));
            }
            // Built once here and attached to the response of both the original-bill branch and
            // the oldScan branch.
            JSONObject qrJSON = getQrViewSetting(qrKeyDO);
            //优先从影像查询是否存在该原始单据
            DynamicObject originalBill = ScanApiHelper.getOriginalBillDynamicObject(scanInvoiceVo.getBillNo());
            //影像中存在订单,则拿影像中的订单数据
            if (null != originalBill) {
                // 校验金额
                if (scanInvoiceVo.getAmount().compareTo(originalBill.getBigDecimal("totalamount")) != 0) {
                    // The amounts are compared with compareTo, so scale is ignored: 10.0 against
                    // 10.00 passes, while 10.00 against 10.01 fails.
                    return ResponseVo.fail(ApiErrCodeEnum.ERROR.getCode(),
                            ResManager.loadKDString("二维码金额与订单金额不一致", "QRGetBillServiceImpl_3", "imc-sim-webapi", new Object[0]));
                }
                // The stored record is copied into a BillVo and returned without running setBill
                // or checkAndSetBill.
                BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, originalBill);
                // 系统来源
                billVo.setSystemSource(qrKeyDO.getString("systemcode"));
                // 开票员清空返回
                billVo.setCreator("");

                // 设置开票类型
                String invoiceType = originalBill.getString("invoicetype");
                // An original bill with no invoice type of its own falls back to the QR key's
                // configured type.
                if (StringUtils.isEmpty(invoiceType)) {
                    // 设置默认开票类型
                    invoiceType = qrKeyDO.getString("invoicetype");
                }
                // This overload also takes the seller tax number and device number from the QR
                // key, alongside the chosen type code.
                billVo.setInvoiceTypes(invoiceType, qrKeyDO.getString("eqinfotaxno"),
                        qrKeyDO.getString("eqinfono"));
                LOGGER.info("QRGetBill 开票申请单数据 "
                        + JSON.toJSONString(billVo));
                // The bean is serialized and parsed again because qrViewSetting is not a BillVo
                // property and has to be added as a plain JSON key.
                JSONObject billJSON = JSONObject.parseObject(JSON.toJSONString(billVo));
                billJSON.put("qrViewSetting", qrJSON);
                return ResponseVo.success(billJSON.toJSONString());
            }

            //原流程
            ApiResult result = oldScan(scanInvoiceVo, qrKeyDO);
            // On success oldScan's data is the JSON text of the bill, so it is parsed back to
            // attach qrViewSetting before re-serializing.
            if (result.getSuccess()) {
                JSONObject resultJSON = JSONObject.parseObject(result.getData().toString());
                resultJSON.put("qrViewSetting", qrJSON);
                return ResponseVo.success(resultJSON.toString());
            } else {
                // oldScan failures, whether from ERP, validation or a cancelled order, keep their
                // own error code and message.
                return ResponseVo.fail(result.getErrorCode(), result.getMessage());
            }
        } catch (KDBizException e) {
            // Business exceptions, such as the unknown goods code raised by
            // defaultGoodsConvert2BillVo, reach the caller with their message text.
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), e.getMessage());
        } catch (Exception e) {
            // Any other exception is logged with its stack trace, and the caller gets only the
            // generic error message.
            LOGGER.error("QRGetBill Exception ", e);
            return ResponseVo.fail(ScanApiErrCodeEnum.ERROR.getCode(), ScanApiErrCodeEnum.ERROR.getMsg());
        }
    }

    /**
     * 获取二维码设置
     *
     * @param qrKeyDO 二维码信息
     * @return JSONObject 二维码配置
     */
    private JSONObject getQrViewSetting(DynamicObject qrKeyDO) {
        JSONObject qrJSON = new JSONObject();
        // 是否显示手机号
        qrJSON.put("phonedisplayflag", qrKeyDO.getString("phonedisplayflag"));
        // 是否必填手机号
        qrJSON.put("phonerequiredflag", qrKeyDO.getString("phonerequiredflag"));
        // 是否显示电子邮箱
        qrJSON.put("emaildisplayflag", qrKeyDO.getString("emaildisplayflag"));
        // 是否必填电子邮箱
        qrJSON.put("emailrequiredflag", qrKeyDO.getString("emailrequiredflag"));
        // 是否显示备注
        qrJSON.put("remarkdisplayflag", qrKeyDO.getString("remarkdisplayflag"));
        // 备注提示文字
        qrJSON.put("remarktips", qrKeyDO.getString("remarktips"));
        // 设置允许商家编辑购买方抬头
        String buyerinfoabled = qrKeyDO.getString("buyerinfoabled");
        qrJSON.put("buyerinfoabled", buyerinfoabled);
        // buyerinfodisabled is the inverse of buyerinfoabled, but only the exact string "false"
        // turns it to "true". A null, "true" or any other value gives "false".
        if ("false".equals(buyerinfoabled)) {
            qrJSON.put("buyerinfodisabled", "true");
        } else {
            qrJSON.put("buyerinfodisabled", "false");
        }
        return qrJSON;
    }

    /**
     * Looks up a gift receipt by bill number, checks its state and expiry, and returns a bill with
     * the receipt's goods names and the invoice types the buyer may choose.
     */
    private ApiResult queryGiftReceipt(ScanInvoiceVo scanInvoiceVo) {
        // This first lookup only finds the record by bill number. The next line reloads it by
        // primary key so that all of its fields, including the items collection, are read.
        DynamicObject giftReceipt = BusinessDataServiceHelper.loadSingle(
            "sim_gift_receipt", "", new QFilter("billno", "=", scanInvoiceVo.getBillNo()).toArray());
        if (giftReceipt == null) {
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("未查询到对应的小票码订单", "QRGetBillServiceImpl_4", "imc-sim-webapi", new Object[0]));
        }
        giftReceipt = BusinessDataServiceHelper.loadSingle(giftReceipt.getPkValue(), "sim_gift_receipt");
        String receiptState = giftReceipt.getString("receiptstate");
        // 3：未生效，4：失效
        if ("3".equals(receiptState)) {
            // State 3 is rejected with no side effects.
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("该小票码已失效，请咨询商家", "QRGetBillServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }
        // For state 4, billcenter receipts first clear giftbillno and giftstatus on their linked
        // bill record, when that record exists. The caller still gets the same invalid-receipt
        // failure.
        if ("4".equals(receiptState)) {
            // 处理被释放掉的订单，允许再次生成礼品小票码
            if ("billcenter".equals(giftReceipt.getString("source"))) {
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(
                    "sim_isomerism_bill_data", String.join(",", "giftbillno", "giftstatus"),
                    new QFilter("id", "=", giftReceipt.getLong("billcenterid")).toArray());
                if (bill != null) {
                    bill.set("giftbillno", "");
                    bill.set("giftstatus", "");
                    ImcSaveServiceHelper.update(bill);
                }
            }
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("该小票码已失效，请咨询商家", "QRGetBillServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }
        // Expiry applies only when a date is set and the receipt is not in state 2. An expired
        // receipt is saved as state 4 so later calls take the branch above, while used receipts
        // stay queryable after expiry.
        Date expiringDate = giftReceipt.getDate("expiringdate");
        // 过期
        if (expiringDate != null && new Date().after(expiringDate) && !"2".equals(receiptState)) {
            giftReceipt.set("receiptstate", "4");
            ImcSaveServiceHelper.save(giftReceipt);
            return ResponseVo.fail(ErrorType.FAIL.getCode(),
                ResManager.loadKDString("该小票码已失效，请咨询商家", "QRGetBillServiceImpl_6", "imc-sim-webapi", new Object[0]));
        }
        // The receipt's amount is treated as tax-inclusive and the net total is derived from it.
        // For example, 113.00 inclusive with 13.00 total tax gives 100.00.
        BillVo billVo = DynamicObjectUtil.dynamicObject2Bean(BillVo.class, giftReceipt);
        // 礼品小票码的金额为含税金额-实际总税额,换算成不含税金额
        billVo.setTotalAmount(billVo.getIncludeTaxAmount().subtract(billVo.getTotalTaxAmount()));
        // 设置为个人
        // Gift receipt bills are always returned with buyer property 0 (individual).
        billVo.setBuyerProperty(0);
        // Each item carries only its goods name and line property into the bill. Prices and
        // amounts are not copied per row.
        DynamicObjectCollection items = giftReceipt.getDynamicObjectCollection("items");
        List<BillDetailVo> billDetails = new ArrayList<>(items.size());
        for (DynamicObject item : items) {
            BillDetailVo billDetail = new BillDetailVo();
            billDetail.setGoodsName(item.getString("goodsname"));
            billDetail.setLineProperty(item.getInt("rowtype"));
            // A row type of 0 is sent as line property 2, the same value
            // defaultGoodsConvert2BillVo gives its single row. Any other row type passes through
            // unchanged.
            if (billDetail.getLineProperty() == 0) {
                billDetail.setLineProperty(2);
            }
            billDetails.add(billDetail);
        }
        billVo.setBillDetail(billDetails);
        // 已使用
        if ("2".equals(receiptState)) {
            // A used receipt must have an invoice with the same order number. A failed issue
            // status and any status other than ok each stop the request with their own message.
            // Only an ok invoice adds validState 2 and the invoice's wxid.
            DynamicObject invoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    String.join(",", "issuestatus", "wxid"),
                    new QFilter("orderno", "=", giftReceipt.getString("orderno")).toArray());
            if (invoice == null) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("未查询到发票信息", "QRGetBillServiceImpl_7", "imc-sim-webapi", new Object[0]));
            }
            String issueStatus = invoice.getString("issuestatus");
            if (IssueStatusEnum.failed.getCode().equals(issueStatus)) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("开票失败，请联系商家重新开票", "QRGetBillServiceImpl_8", "imc-sim-webapi", new Object[0]));
            } else if (!IssueStatusEnum.ok.getCode().equals(issueStatus)) {
                return ResponseVo.fail(ErrorType.FAIL.getCode(),
                    ResManager.loadKDString("开票中，请耐心等待，长时间处于开票中请联系商家", "QRGetBillServiceImpl_9", "imc-sim-webapi", new Object[0]));
            }
            billVo.setValidState(2);
            billVo.setWxId(invoice.getString("wxid"));
        }
        // Keys are invoice type codes and values are the amount limits passed on with the bill. A
        // code listed twice simply overwrites the same entry.
        Map<String, BigDecimal> map = new HashMap<>();
        String source = giftReceipt.getString("source");
        JSONObject qrJSON = new JSONObject();

        // Billcenter receipts take their allowed types from the receipt itself, split on commas
        // with blanks trimmed and empty pieces dropped, so "a, ,b" yields a and b. Form flags are
        // added only when the organisation id is positive and a settings record exists; otherwise
        // qrViewSetting stays an empty object.
        if ("billcenter".equals(source)) {
            String availableInvoiceType = giftReceipt.getString("availableinvoicetype");
            List<String> invoiceTypeList =
                    Splitter.on(",").trimResults().omitEmptyStrings().splitToList(availableInvoiceType);

            // 消费单据需要特殊处理--在控制service里面判断进行容差校验,传递一个足够大的数值
            for (String invoiceType : invoiceTypeList) {
                map.put(invoiceType, new BigDecimal("99999999999"));
            }

            // 消费单据需要特殊处理--需要根据单据生成的组织找到对应的二码服务配置
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"));
            if (orgId > 0) {
                DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle(
                    "bdm_st_qr_code_manage", new QFilter("orgid", "=", orgId).toArray());
                qrJSON = getQrConfig(qrJSON, giftSetting);
            }
        } else {

            // Other receipts take both the allowed types and the form flags from the
            // organisation's QR code settings. The lookup runs even when the id is not positive.
            long orgId = DynamicObjectUtil.getDynamicObjectLongValue(giftReceipt.get("org"));
            // 设置开票类型
            DynamicObject giftSetting = BusinessDataServiceHelper.loadSingle(
                "bdm_st_qr_code_manage", new QFilter("orgid", "=", orgId).toArray());
            // When no settings record exists, qrViewSetting stays empty and four fixed invoice
            // types are offered.
            if (giftSetting != null) {
                List<String> invoiceArray =
                        Splitter.on(",").trimResults().omitEmptyStrings().splitToList(giftSetting.getString("invoicetype"));
                for (String invoiceType : invoiceArray) {
                    map.put(invoiceType, new BigDecimal("99999999999"));
                }
                qrJSON = getQrConfig(qrJSON, giftSetting);
            } else {
                // 未配置时默认全电普票、全电专票、电子普票、电子专票
                map.put(InvoiceType.ALL_E_NORMAL.getTypeCode(), new BigDecimal("99999999999"));
                map.put(InvoiceType.ALL_E_SPECIAL.getTypeCode(), new BigDecimal("99999999999"));

                map.put(InvoiceType.ELECTRICAL_NORMAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
                map.put(InvoiceType.ELECTRICAL_SPECIAL_INVOICE.getTypeCode(), new BigDecimal("99999999999"));
            }
        }

        // This map overload replaces the type/tax-number/device form used on the other paths.
        billVo.setInvoiceTypes(map);
        // Serialized and parsed again for the same reason as in processer: qrViewSetting is not a
        // BillVo property.
        JSONObject resultJSON = JSONObject.parseObject(JSON.toJSONString(billVo));
        resultJSON.put("qrViewSetting", qrJSON);
        return ResponseVo.success(resultJSON.toString());
    }

    /**
     * 获取二维码配置
     * @param qrJSON 二维码配置
     * @param giftSetting 二维码配置
     * @return 二维码配置
     */
    private JSONObject getQrConfig(JSONObject qrJSON, DynamicObject giftSetting) {
        // A null setting leaves the object unchanged. Unlike getQrViewSetting, this never writes
        // buyerinfoabled or buyerinfodisabled. The same object is filled and returned.
        if (giftSetting != null) {
            // 是否显示手机号
            qrJSON.put("phonedisplayflag", giftSetting.getString("phonedisplayflag"));
            // 是否必填手机号
            qrJSON.put("phonerequiredflag", giftSetting.getString("phonerequiredflag"));
            // 是否显示电子邮箱
            qrJSON.put("emaildisplayflag", giftSetting.getString("emaildisplayflag"));
            // 是否必填电子邮箱
            qrJSON.put("emailrequiredflag", giftSetting.getString("emailrequiredflag"));
            // 是否显示备注
            qrJSON.put("remarkdisplayflag", giftSetting.getString("remarkdisplayflag"));
            // 备注提示文字
            qrJSON.put("remarktips", giftSetting.getString("remarktips"));
        }
        return qrJSON;
    }

    /**
     * Builds the bill from the key's default goods or from the ERP order, completes it with
     * setBill, and validates it with checkAndSetBill. setBill must run first because the checks
     * rely on the seller tax number and device number it sets.
     */
    public ApiResult oldScan(ScanInvoiceVo scanInvoiceVo, DynamicObject qrKeyDO) {
        BillVo billVo;
        // 如果使用默认开票信息
        if (qrKeyDO.getBoolean("defaultgoods")) {
            // The default-goods path makes no ERP call and can throw KDBizException when the goods
            // record is not found.
            billVo = defaultGoodsConvert2BillVo(qrKeyDO, scanInvoiceVo);
            LOGGER.info("QR.GET.BILL-默认开票项数据：" + JSON.toJSONString(billVo));
        } else {
            // The ERP is asked for the order by bill number under the key's system code. Any
            // response code other than OK is returned unchanged to the caller.
            CallbackResponseVo resp =
                    SendMsg2Erp.send(qrKeyDO.getString("systemcode"), "GET.ORDER", scanInvoiceVo.getBillNo());
            if (!ApiErrCodeEnum.OK.getCode().equals(resp.getCode())) {
                // 调用ERP接口失败，根据失败信息给到前台异常提示
                return ResponseVo.fail(resp.getCode(), resp.getMessage());
            }
            BillScanErpVo scanErpVo = JSON.parseObject(resp.getData(), BillScanErpVo.class);
            // A cancel state of 1 means the ERP order was cancelled, and no bill is built from it.
            if (1 == scanErpVo.getCancalState()) {
                return ResponseVo.fail(ApiErrCodeEnum.QR_ORDER_CANCAL.getCode(), ApiErrCodeEnum.QR_ORDER_CANCAL.getMsg());
            }
            billVo = erpBillWrapData(scanErpVo);
            LOGGER.info("QR.GET.BILL-拉取的开票单：" + JSON.toJSONString(billVo));
        }

        setBill(billVo, qrKeyDO, scanInvoiceVo);
        ApiResult apiResult = checkAndSetBill(billVo);
        if (!apiResult.getSuccess()) {
            // The failure callback uses the system code from the request, not the key's, and is
            // sent only when the request carries one. The validation failure is returned either
            // way.
            if (StringUtils.isNotEmpty(scanInvoiceVo.getSystemCode())) {
                // 校验失败，回传ERP
                SendMsg2Erp.callBackMsg(scanInvoiceVo.getSystemCode(), "ORDER.STATUS",
                        SendErpVo.createMsg("bill.check.error", apiResult.getMessage(),
                                qrKeyDO.getString("eqinfotaxno"), scanInvoiceVo.getBillNo()));
            }
            return apiResult;
        }
        // The returned data is the bill after setBill and checkAndSetBill, so it includes the
        // seller details and the organisation id they set.
        return ResponseVo.success(JSON.toJSONString(billVo));
    }

    /**
     * Copies the ERP order into a fresh BillVo by matching property names. The bill total is then
     * taken from the ERP's billAmount.
     */
    private BillVo erpBillWrapData(BillScanErpVo scanErpVo) {
        try {
            BillVo billVo = new BillVo();
            BeanUtils.copyProperties(billVo, scanErpVo);
            billVo.setTotalAmount(scanErpVo.getBillAmount());
            return billVo;
        } catch (Exception e) {
            LOGGER.error("移动端单据转换异常", e);
            return scanErpVo;
        }
    }

    /**
     * 销方信息赋值
     */
    private void wrapSaleInfo(BillVo bill, DynamicObject qrKeyDO) {
        // 单据日期设为当天
        bill.setBillDate(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));

        // 根据销方税号获取销方信息
        String taxNo = qrKeyDO.getString("eqinfotaxno");
        // On the default-goods path no organisation code has been set by this class, so the seller
        // lookup relies on the tax number together with whatever BillVo holds by default.
        String orgCode = bill.getOrgCode();
        SaleInfo saleInfo = TaxUtils.getSaleInfoByTaxNoAndOrgCode(taxNo, orgCode);

        // All four seller fields are overwritten from the tax-number lookup, replacing any seller
        // data the ERP order carried.
        bill.setSellerName(saleInfo.getSaleName());
        bill.setSellerTaxpayerId(saleInfo.getSaleTaxNo());
        bill.setSellerAddressAndTel(saleInfo.getSaleAddrAndPhone());
        bill.setSellerBankAndAccount(saleInfo.getSaleBankAndBankAcc());
    }

    /**
     * Completes a bill from either source with the bill number, device, seller, staff, invoice
     * types and fixed flags before validation. It reads the first detail row directly, so the bill
     * must already have at least one row.
     */
    public void setBill(BillVo billVo, DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo) {
        billVo.setBillNo(scanInvoiceVo.getBillNo());
        billVo.setDeviceNo(qrKeyDO.getString("eqinfono"));
        wrapSaleInfo(billVo, qrKeyDO);

        // Drawer, payee and reviewer come from the equipment record only when the drawer is empty.
        // In that case all three are overwritten, even a payee that was already set.
        if (StringUtils.isEmpty(billVo.getDrawer())) {
            DynamicObject equipmentDO = EquipmentUtil.getEquipmentDynamicObjectByDevNo(qrKeyDO.getString("eqinfono")
                    ,qrKeyDO.getString("eqinfotaxno"));
            billVo.setDrawer(equipmentDO.getString("drawer"));
            billVo.setPayee(equipmentDO.getString("payee"));
            billVo.setReviewer(equipmentDO.getString("reviewer"));
        }

        // A null deduction, or one equal to zero at any scale such as 0.00, leaves the taxation
        // style as it was.
        if (billVo.getDeduction() != null && billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }
        // 发票类型
        billVo.setInvoiceTypes(qrKeyDO.getString("invoicetype"), qrKeyDO.getString("eqinfotaxno"),
                qrKeyDO.getString("eqinfono"));
        // 取第一行明细的税率
        billVo.setTaxRate(billVo.getBillDetail().get(0).getTaxRate());
        // 自动开票，可改票
        billVo.setAutoInvoice(1);
        // 优先级
        billVo.setPriority(1);
        // 单据来源
        billVo.setBillProperty(1);

        // 有扣除额则为差额征税
        if (billVo.getDeduction() != null &&
                billVo.getDeduction().compareTo(BigDecimal.ZERO) != 0) {
            billVo.setTaxationStyle(TaxedTypeEnum.deduction.getValue());
        }

        // 批量设置优惠政策标志
        if (billVo.getBillDetail() != null) {
            // Rows with a blank privilege flag default to 0, while set flags are kept.
            billVo.getBillDetail().forEach(detailVo -> {
                if (StringUtils.isBlank(detailVo.getPrivilegeFlag())) {
                    detailVo.setPrivilegeFlag(0);
                }
            });
        }
    }

    /**
     * 使用默认商品信息开票
     *
     * @param qrKeyDO 二维码
     * @param scanInvoiceVo 扫码开票入参
     * @return 开票申请单
     */
    public BillVo defaultGoodsConvert2BillVo(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo) {
        // Builds a one-row tax-inclusive bill from the QR key's default goods, using the scanned
        // amount as the gross total.
        BillVo bill = new BillVo();
        bill.setBillNo(scanInvoiceVo.getBillNo());
        bill.setBillDetail(new ArrayList<>(1));
        // 商品编码
        String goodsCode = qrKeyDO.getString("goodscode");
        // 商品名称
        String goodsName = qrKeyDO.getString("goodsname");

        // 正常计税
        bill.setTaxationStyle(TaxedTypeEnum.normal.getValue());
        // 设置系统来源
        bill.setSystemSource(qrKeyDO.getString("systemcode"));
        // 开票设备号
        bill.setDeviceNo(qrKeyDO.getString("eqinfono"));
        // 自动开票，可改票
        bill.setAutoInvoice(1);
        // 含税
        bill.setIncludeTaxFlag(1);
        // 含税金额
        bill.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        // 税率
        bill.setTaxRate(qrKeyDO.getString("taxrate"));

        // The goods record must match both the key's goods code and its goods name.
        QFilter filter = new QFilter("number", "=", goodsCode);
        filter.and("name", "=", goodsName);
        DynamicObject goodInfo = BusinessDataServiceHelper.loadSingle("bdm_goods_info",
                GoodsInfoConstant.SELECT_PROPERTIES, filter.toArray());
        // 开票明细
        BillDetailVo billDetailVo = new BillDetailVo();
        // The single detail row is always row number 1 with line property 2.
        billDetailVo.setLineProperty(2);
        billDetailVo.setDetailRowNo(1);
        if (null != goodInfo) {
            // 设置开票单据属性
            setBillData(qrKeyDO, scanInvoiceVo, bill, goodInfo, billDetailVo);

            bill.getBillDetail().add(billDetailVo);
            return bill;
        } else {
            // A missing goods record stops the request here, and processer returns this message to
            // the caller.
            throw new KDBizException(String.format(ResManager.loadKDString("商品编码%s不存在", "QRGetBillServiceImpl_10",
                    "imc-sim-webapi", new Object[0]), goodsCode));
        }
    }

    /**
     * 设置开票单据属性
     * @param qrKeyDO 二维码
     * @param scanInvoiceVo 扫码开票入参
     * @param bill 开票申请单
     * @param goodInfo 商品信息
     * @param billDetailVo 开票申请单明细
     */
    public void setBillData(DynamicObject qrKeyDO, ScanInvoiceVo scanInvoiceVo, BillVo bill, DynamicObject goodInfo, BillDetailVo billDetailVo) {
        // 汇总行金额（无税）
        BigDecimal amount = scanInvoiceVo.getAmount().divide(BigDecimal.ONE.add(new BigDecimal(
            qrKeyDO.getString("taxrate"))), 2, RoundingMode.HALF_UP);
        // The net amount divides the gross by one plus the key's tax rate, taken as a fraction,
        // rounding half up to two places. Tax is the remainder, so net plus tax always equals the
        // gross. For example, 100.00 at rate 0.13 gives 100 / 1.13 = 88.4955…, rounded to 88.50,
        // and a tax of 11.50.
        bill.setTotalAmount(amount);

        // 汇总行税额
        BigDecimal tax = scanInvoiceVo.getAmount().subtract(amount);
        bill.setTotalTaxAmount(tax);
        // 商品编码
        billDetailVo.setGoodsCode(qrKeyDO.getString("goodscode"));
        // 商品名称
        billDetailVo.setGoodsName(qrKeyDO.getString("goodsname"));
        // 规格型号
        billDetailVo.setSpecification(goodInfo.get("specifications") + "");
        // 商品单位
        billDetailVo.setUnits(goodInfo.get("unit") + "");

        // Unit price and quantity are filled only for a non-zero price. Both "0" and a scientific
        // zero such as "0E-10" skip the block and leave the quantity unset.
        String price = goodInfo.get("price") + "";
        if (StringUtils.isNotBlank(price) && !"0".equals(price) && !price.startsWith("0E")) {
            // 1:含税 0:不含税
            if ("1".equals(goodInfo.get("isinclusive") + "")) {
                // With the inclusive flag "1", the price field is the tax-inclusive unit price and
                // prices is the net one. Quantity is then the gross amount divided by the
                // inclusive price through UnitPriceHelper.
                billDetailVo.setIncludeTaxPrice(goodInfo.get("price") + "");
                billDetailVo.setPrice(goodInfo.get("prices") + "");
                BigDecimal num = UnitPriceHelper.calcNum(bill.getIncludeTaxAmount(),
                        new BigDecimal(billDetailVo.getIncludeTaxPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            } else {
                // Otherwise the two price fields swap roles, and quantity comes from the net total
                // amount divided by the net price.
                billDetailVo.setIncludeTaxPrice(goodInfo.get("prices") + "");
                billDetailVo.setPrice(goodInfo.get("price") + "");
                BigDecimal num = UnitPriceHelper.calcNum(bill.getTotalAmount(),
                        new BigDecimal(billDetailVo.getPrice()));
                billDetailVo.setQuantity(num.toPlainString());
            }
        }
        // 税收分类 ->  明细里的税收分类代码
        billDetailVo.setRevenueCode(goodInfo.getDynamicObject("taxcode").getString("number"));
        // 优惠政策标识
        String priFlag = goodInfo.get("privilegeflag") + "";
        // An empty flag becomes 0, and any other value must parse as an integer.
        billDetailVo.setPrivilegeFlag(StringUtils.isEmpty(priFlag) ? 0 : Integer.parseInt(priFlag));
        // 优惠政策内容
        billDetailVo.setPrivilegeContent(goodInfo.get("privilegetype") + "");
        // 商品含税金额
        billDetailVo.setIncludeTaxAmount(scanInvoiceVo.getAmount());
        // 明细无税金额
        billDetailVo.setAmount(amount);
        // 商品税率
        billDetailVo.setTaxRate(qrKeyDO.getString("taxrate"));
        // 商品的税额
        billDetailVo.setTaxAmount(tax);
    }

    /**
     * 校验开票申请单中数据
     * @param billVo 开票申请单
     * @return 校验结果
     */
    private ApiResult checkAndSetBill(BillVo billVo) {
        // 单据来源
        billVo.setBillProperty(1);
        // 校验开票设备号
        VerifyResult devResult = BaseCheckService.checkDevNo(billVo.getDeviceNo(), billVo.getSellerTaxpayerId());
        // The device number must be valid for the seller tax number before any further checks run.
        if (!devResult.isSucceed()) {
            return ResponseVo.fail(devResult.getCode(), devResult.getDesc());
        }
        // 校验并补全组织编码
        Map<String, String> orgInfo = ApiVerifyUtil.checkAndFillOrgCode(billVo.getSellerTaxpayerId(),
                billVo.getOrgCode(), billVo.getDeviceNo());
        // A non-empty checkMsg fails the bill. Otherwise the organisation id from the same map is
        // stored on the bill.
        if (StringUtils.isNotEmpty(orgInfo.get("checkMsg"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]存在错误[%2$s]", "QRGetBillServiceImpl_11",
                            "imc-sim-webapi", new Object[0]), billVo.getBillNo(), orgInfo.get("checkMsg")));
        }
        billVo.setOrgId(Long.valueOf(orgInfo.get("orgId")));
        //判断销方纳税人识别号
        QFilter qFilter = new QFilter("number", "=", billVo.getSellerTaxpayerId());
        // The seller must exist as an enterprise record whose number equals the bill's seller tax
        // number.
        DynamicObject seller = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                PropertieUtil.getAllPropertiesSplitByComma("bdm_enterprise_baseinfo"), qFilter.toArray());
        if (null == seller) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]销方纳税人识别号[%2$s]未在平台维护",
                            "QRGetBillServiceImpl_12", "imc-sim-webapi", new Object[0]),
                            billVo.getBillNo(), billVo.getSellerTaxpayerId()));
        }

        // Only invoice settings flagged ischeck "1" for this tax number are passed on to seller
        // validation.
        qFilter = new QFilter("taxno", "=", billVo.getSellerTaxpayerId()).and("ischeck", "=", "1");

        DynamicObject sellerInvoiceSetting = BusinessDataServiceHelper.loadSingle("sim_invoice_setting",
                "invoiceaddr,openuserbank", qFilter.toArray());
        if (!billVo.getSellerTaxpayerId().equals(seller.getString("number"))) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_TAXPAYERID_ERROR.getCode(),
                    ResManager.loadKDString("单据编号传入的销方纳税人识别号不一致", "QRGetBillServiceImpl_13",
                            "imc-sim-webapi", new Object[0]));
        }
        // 校验销方信息
        ApiResult validResult = BillValidaterHelper.validBillSeller(billVo, seller, sellerInvoiceSetting,
                ValidTypeEnum.BILL);
        // Seller validation uses the enterprise record together with the invoice setting just
        // loaded, which may be null when none matches.
        if (!validResult.getSuccess()) {
            return validResult;
        }

        // 校验合法 GBK 字符
        if (StringUtils.isNotBlank(billVo.getDrawer()) && (!GBKUtils.checkValidGbk(billVo.getDrawer()) || GBKUtils.getGBKLength(billVo.getDrawer()) > 16)) {
            // The drawer must be encodable in GBK and at most 16 GBK bytes long. In GBK an ASCII
            // letter takes one byte and a common Chinese character takes two, so eight such
            // characters fit.
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                            "QRGetBillServiceImpl_14", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getDrawer(),16));
        }
        // The payee is held to the same GBK and 16-byte limit as the drawer.
        if (StringUtils.isNotBlank(billVo.getPayee()) && (!GBKUtils.checkValidGbk(billVo.getPayee()) || GBKUtils.getGBKLength(billVo.getPayee()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                            "QRGetBillServiceImpl_14", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getPayee(),16));
        }
        // The reviewer is held to the same GBK and 16-byte limit as the drawer.
        if (StringUtils.isNotBlank(billVo.getReviewer()) && (!GBKUtils.checkValidGbk(billVo.getReviewer()) || GBKUtils.getGBKLength(billVo.getReviewer()) > 16)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_PUSH_BILL_ERROR.getCode(),
                    String.format(ResManager.loadKDString("单据编号[%1$s]开票人[%2$s]不合法-包含非GBK编码或是超最大长度[%3$s]字节",
                            "QRGetBillServiceImpl_14", "imc-sim-webapi", new Object[0]), billVo.getBillNo(), billVo.getReviewer(),16));
        }

        // 开票明细校验
        validResult = BillValidaterHelper.validBillDetailEntrance(billVo, ValidTypeEnum.BILL);
        // Detail-row validation runs last, only after all the seller and staff checks have passed.
        if (!validResult.getSuccess()) {
            return validResult;
        }

        // The success data is a bare marker string. oldScan ignores it and returns the bill
        // itself.
        return ResponseVo.success("success");
    }
}
