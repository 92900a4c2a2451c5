/*
 * Lists the open-API error codes, each a four-digit code string paired with a Chinese message that
 * getMsg localizes per constant. Codes group by their leading digits: 0000 is success and 9999 is
 * a system error. The 1xxx codes are general checks, 2xxx cover bill push, with 21xx for matching,
 * 22xx for orders and 23xx for red confirmation bills, and 3xxx belong to the constants prefixed
 * ALLE or AllE.
 */
package kd.imc.bdm.common.constant;

import kd.bos.dataentity.resource.ResManager;

/**
 * 开放接口错误码
 */
public enum ApiErrCodeEnum {
    OK("0000", "成功"),
    ERROR("9999", "系统异常"),
    ILLEGAL_PARAM("1001", "参数不合法"),
    FIND_ORDER_NO("1002", "单据编号不能为空"),
    BILL_HANDLER_ING("1003", "单据正在处理中，请勿重复提交"),
    INVOICE_OPEN_BUYERID_CHECK("1004", "购方税号长度不能超过20位"),
    INVOICE_OPEN_BUYERACCOUNT_CHECK("1005", "购方银行账号长度不能超过100位"),
    INVOICE_ORDERNO_REPEAT("1006", "流水号重复"),
    NON_SELLER_INFO("1007", "未找到销方信息"),
    NON_INV_CODE_NUM("1008", "发票代码号码不存在"),
    FIND_EQINFO_NOTFINDEQ("1009", "未找到开票设备"),
    INV_STOCK_NON_DEVICE("1010", "开票设备不可用"),
    BILL_PUSH_NO_DATA("2001", "推送数据为空"),
    BILL_PUSH_EXCEED_BATCH_LIMIT("2002", "单次推送单据数量超过限制"),
    BILL_PUSH_NO_ITEM_DATA("2003", "单据明细为空"),
    BILL_PUSH_DETAIL_LIMIT("2004", "单据明细行数超过限制"),
    BILL_PUSH_TAXPAYERID_ERROR("2005", "销方税号有误"),
    BILL_PUSH_BILL_ERROR("2006", "单据数据有误"),
    BILL_PUSH_ITEM_ERROR("2007", "单据明细数据有误"),
    BILL_PUSH_IS_AUTO("2008", "自动开票标志有误"),
    BILL_PUSH_REMARK_OVER("2009", "备注长度超过限制"),
    BILL_PUSH_BUYERRPHONE_ERROR_LEN("2010", "购方电话长度超过限制"),
    INVOICE_CANCEL_NO_INVOICECODE("2011", "原发票代码为空"),
    INVOICE_CANCEL_NO_INVOICENUMBER("2012", "原发票号码为空"),
    OVER_CANRED_AMOUNT("2013", "红冲金额超过可红冲金额"),
    BILL_MATCH_EMPTY("2101", "匹配单据为空"),
    BILL_MATCH_PULL_FORM_ERROR("2102", "匹配单据数据有误"),
    QR_ORDER_CANCAL("2201", "订单已取消"),
    /**
     * The message holds a %s placeholder that getMsg returns unfilled, so the caller has to format
     * it. REDCONFIRMBILL_BILLNO_MORE_FAIL works the same way.
     */
    REDCONFIRMBILL_BILLNO_FAIL("2301", "红字确认单[%s]状态不允许开具红字发票"),
    REDCONFIRMBILL_BILLNO_MORE_FAIL("2302", "流水号[%s]对应多张红字确认单"),
    ALLE_ORDER_NO_NULL("3001", "流水号不能为空"),
    ALLE_SERIALNO_EXIST("3002", "流水号已存在"),
    ALLE_SELLER_BANK_ACCOUNT_NULL("3003", "销方银行账号不能为空"),
    ALLE_SELLER_TAX_NOT_FOUND("3004", "未找到销方税号"),
    ALLE_DRAWER_NULL("3005", "开票人不能为空"),
    ALLE_DRAWER_LENGTH_ERROR("3006", "开票人长度超过限制"),
    /**
     * Same message text as INVOICE_OPEN_BUYERID_CHECK but a different code and resource key, since
     * the key is built from the constant name.
     */
    ALLE_BUYER_TAXNO_LIMIT("3007", "购方税号长度不能超过20位"),
    ALLE_INVOICE_TYPE_ERROR("3008", "发票种类有误"),
    ALLE_TAXRATE_ERROR("3009", "税率有误"),
    ALLE_ITEM_GOODS_CODE_NOT_FOUND("3010", "商品编码不存在"),
    ALLE_ITEM_TAXRATE_NULL("3011", "税率不能为空"),
    ALLE_ITEM_TAXRATE_FORMAT_ERROR("3012", "税率格式有误"),
    ALLE_ITEM_AMOUNT_ZERO("3013", "金额不能为0"),
    ALLE_ITEM_TAXRATE_CODE_NULL("3014", "税收分类编码不能为空"),
    ALLE_ITEM_TAXRATE_CODE_NOT_FOUND("3015", "税收分类编码不存在"),
    ALLE_ESTATE_SALE_NULL("3016", "不动产销售信息不能为空"),
    ALLE_ESTATE_LEASE_NULL("3017", "不动产租赁信息不能为空"),
    ALLE_BUILD_NULL("3018", "建筑服务信息不能为空"),
    ALLE_BUILD_INFO_NULL("3019", "建筑服务信息有误"),
    AllE_BLUE_INVOICE_ISSUE_TYPE_ERROR("3020", "蓝字发票开具类型有误"),
    AllE_BLUE_TOTAL_AMOUNT_ERROR("3021", "蓝字发票合计金额不能小于0"),
    AllE_BLUE_TOTAL_TAX_ERROR("3022", "蓝字发票合计税额不能小于0"),
    LINE_PROPERTY_ERROR("3023", "行性质有误"),
    TAX_AMOUNT_OVER_LIMIT("3024", "税额误差超过限制"),
    TAX_DIS_AMOUNT_OVER_LIMIT("3025", "折扣行税额误差超过限制"),
    AMOUNT_OVER_LIMIT("3026", "金额误差超过限制"),
    REDUCTIONTAXTYPE_ERROR("3027", "减按征税类型有误"),
    REDUCTIONTAXTYPE_ERROR2("3028", "减按征税类型与税率不符");

    /**
     * Kept as a string so leading zeros, as in 0000, survive.
     */
    private final String code;
    private final String msg;

    ApiErrCodeEnum(String code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public String getCode() {
        return code;
    }

    /**
     * The resource key is ApiErrCodeEnum_ plus the constant name, for example
     * ApiErrCodeEnum_ILLEGAL_PARAM in project imc-bdm-common, so renaming a constant changes its
     * key.
     */
    public String getMsg() {
        return ResManager.loadKDString(msg, "ApiErrCodeEnum_" + name(), "imc-bdm-common");
    }
}
