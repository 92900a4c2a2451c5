/*
 * Checks invoices before issue and reports the first rule they break as a message. Every rule
 * throws a MsgException built by fail, whose number picks a resource key of the form
 * InvoiceCheckService_n with the Chinese text as default. checkParams catches it and returns the
 * message, while checkMobile, checkBuyerEmail and checkEleSpecialType let it reach the caller.
 * invoiceDynamicObject2Invoice copies an invoice's special-type fields and entry rows into a
 * BaseInvoice so checkEleSpecialType can run on it.
 */
package kd.imc.sim.common.service;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.message.exception.MsgException;
import kd.imc.bdm.common.model.BaseInvoice;
import kd.imc.bdm.common.util.GBKUtils;
import kd.imc.bdm.common.util.InvoiceUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 发票数据校验
 */
public class InvoiceCheckService {
    private static final String PROJECT = "imc-sim-common";
    private static final Pattern MOBILE = Pattern.compile("^1\\d{10}$");
    private static final Pattern EMAIL = Pattern.compile("^[\\w.+-]+@[\\w-]+(\\.[\\w-]+)+$");
    /**
     * Tax numbers are 15 to 20 upper-case letters or digits; lower-case letters fail.
     */
    private static final Pattern TAX_NO = Pattern.compile("^[0-9A-Z]{15,20}$");

    /** 校验待开发票，返回错误信息，无误时为 null；allEle 数电票无需税控设备，red 为红字发票 */
    public static String checkParams(DynamicObject invoice, boolean allEle, boolean red) {
        // Checks run on the header first, then contacts, then items, so only the earliest failure
        // is reported.
        try {
            require(invoice.getString("salertaxno"), "销方税号");
            require(invoice.getString("salername"), "销方名称");
            require(invoice.getString("buyername"), "购买方名称");
            if (!allEle) {
                require(invoice.getString("jqbh"), "税控设备编号");
            }
            String buyerTaxNo = invoice.getString("buyertaxno");
            // The buyer tax number is required only on special VAT invoices, but any non-empty one
            // must match the format.
            if (InvoiceUtils.isSpecialInvoice(invoice.getString("invoicetype"))) {
                require(buyerTaxNo, "购买方税号");
            }
            if (StringUtils.isNotEmpty(buyerTaxNo) && !TAX_NO.matcher(buyerTaxNo).matches()) {
                throw fail(1, "购买方税号[%s]格式有误", buyerTaxNo);
            }
            String drawer = invoice.getString("drawer");
            require(drawer, "开票人");
            // The 16 limit is measured by GBKUtils.getGBKLength, which the message counts in
            // bytes.
            if (GBKUtils.getGBKLength(drawer) > 16) {
                throw fail(2, "开票人[%s]超过16个字节", drawer);
            }
            checkMobile(invoice.getString("buyerphone"));
            checkBuyerEmail(invoice.getString("buyeremail"));
            checkItems(invoice, red);
        } catch (MsgException e) {
            return e.getErrorMsg();
        }
        return null;
    }

    private static void checkItems(DynamicObject invoice, boolean red) {
        List<DynamicObject> items = invoice.getDynamicObjectCollection("items");
        if (items.isEmpty()) {
            throw fail(3, "发票没有明细");
        }
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal tax = BigDecimal.ZERO;
        for (DynamicObject item : items) {
            // seq is shown one-based in messages, so seq 0 is reported as row 1.
            int row = item.getInt("seq") + 1;
            if (StringUtils.isBlank(item.getString("goodsname"))) {
                throw fail(4, "第%s行商品名称不能为空", row);
            }
            // 正常行、被折扣行的金额：蓝票为正，红票为负
            if (!"1".equals(item.getString("rowtype")) && item.getBigDecimal("amount").signum() != (red ? -1 : 1)) {
                throw red ? fail(13, "第%s行金额须为负数", row) : fail(14, "第%s行金额须为正数", row);
            }
            // Every row, including rowtype 1 rows, adds to the totals compared below.
            amount = amount.add(item.getBigDecimal("amount"));
            tax = tax.add(item.getBigDecimal("tax"));
        }
        // compareTo ignores scale, so 100.00 in a line sum equals 100 in the header; all three
        // header totals must match.
        if (amount.compareTo(invoice.getBigDecimal("invoiceamount")) != 0 || tax.compareTo(invoice.getBigDecimal("totaltax")) != 0
                || amount.add(tax).compareTo(invoice.getBigDecimal("totalamount")) != 0) {
            throw fail(5, "合计金额、合计税额或价税合计与明细不一致");
        }
        // Once the totals agree, their sign must fit the kind: a red invoice must total below
        // zero, a blue one zero or more.
        if (red != (amount.signum() < 0)) {
            throw red ? fail(15, "红字发票合计金额须为负数") : fail(16, "蓝字发票合计金额不能为负数");
        }
    }

    /** 手机号格式；为空不校验 */
    public static void checkMobile(String phone) {
        // The number is trimmed first, then must be 11 digits starting with 1.
        if (StringUtils.isNotBlank(phone) && !MOBILE.matcher(phone.trim()).matches()) {
            throw fail(6, "购买方手机号[%s]格式有误", phone);
        }
    }

    /** 邮箱格式，多个以逗号或分号分隔；为空不校验 */
    public static void checkBuyerEmail(String email) {
        if (StringUtils.isBlank(email)) {
            return;
        }
        // Splits on ASCII or full-width commas and semicolons; split drops a trailing separator,
        // but an empty piece between two separators fails the pattern.
        for (String one : email.split("[,;，；]")) {
            if (!EMAIL.matcher(one.trim()).matches()) {
                throw fail(7, "购买方邮箱[%s]格式有误", one);
            }
        }
    }

    /**
     * Copies only the header fields and entries that checkEleSpecialType reads; each entry row
     * becomes a map from every property name to its value.
     */
    public static BaseInvoice invoiceDynamicObject2Invoice(DynamicObject invoice) {
        BaseInvoice baseInvoice = new BaseInvoice();
        baseInvoice.setInvoiceType(invoice.getString("invoicetype"));
        baseInvoice.setSpecialType(invoice.getString("specialtype"));
        baseInvoice.setSimpleaddress(invoice.getString("simpleaddress"));
        baseInvoice.setDetailAddress(invoice.getString("detailaddress"));
        baseInvoice.setCrossCitySign(invoice.getString("crosscitysign"));
        baseInvoice.setAreaUnit(invoice.getString("areaunit"));
        baseInvoice.setBuildingName(invoice.getString("buildingname"));
        baseInvoice.setStartLeaseDate(invoice.getDate("startleasedate"));
        baseInvoice.setEndLeaseDate(invoice.getDate("endleasedate"));
        baseInvoice.setCoBuyerFlag(invoice.getString("cobuyerflag"));
        rows(invoice, "estatesales", baseInvoice.getEstateSales());
        rows(invoice, "cobuyers", baseInvoice.getCoBuyers());
        rows(invoice, "travelers", baseInvoice.getTravelers());
        rows(invoice, "vehichevesselships", baseInvoice.getVehicleVesselShips());
        return baseInvoice;
    }

    /**
     * Rows are appended to the lists that BaseInvoice's getters return.
     */
    private static void rows(DynamicObject invoice, String entry, List<Map<String, Object>> target) {
        for (DynamicObject row : invoice.getDynamicObjectCollection(entry)) {
            Map<String, Object> values = new HashMap<>();
            for (IDataEntityProperty property : row.getDataEntityType().getProperties()) {
                values.put(property.getName(), row.get(property.getName()));
            }
            target.add(values);
        }
    }

    /** 数电特定业务要素校验，不合规时抛 MsgException */
    public static void checkEleSpecialType(BaseInvoice invoice) {
        String type = invoice.getSpecialType();
        // E03 and E06 share the address checks; only the first label differs.
        if ("E03".equals(type) || "E06".equals(type)) {
            require(invoice.getSimpleaddress(), "E03".equals(type) ? "建筑服务发生地" : "不动产地址");
            require(invoice.getDetailAddress(), "详细地址");
            require(invoice.getCrossCitySign(), "跨地市标志");
        }
        if ("E03".equals(type)) {
            require(invoice.getBuildingName(), "建筑项目名称");
        } else if ("E06".equals(type)) {
            require(invoice.getAreaUnit(), "面积单位");
            if (invoice.getStartLeaseDate() == null || invoice.getEndLeaseDate() == null) {
                throw fail(8, "租赁期起止不能为空");
            }
            // Equal start and end dates pass; only a start after the end fails.
            if (invoice.getStartLeaseDate().after(invoice.getEndLeaseDate())) {
                throw fail(9, "租赁期起不能晚于租赁期止");
            }
        } else if ("E05".equals(type)) {
            requireRows(invoice.getEstateSales(), "不动产销售信息", "saledetailaddress", "salecrosscitysign", "saleunit");
            // Co-buyer rows are required only when the co-buyer flag is 1.
            if ("1".equals(invoice.getCoBuyerFlag())) {
                requireRows(invoice.getCoBuyers(), "共同购买方", "cobuyer", "cobuyercardno");
            }
        } else if ("E09".equals(type)) {
            requireRows(invoice.getTravelers(), "旅客运输信息", "traveler", "traveldate");
        } else if ("E07".equals(type)) {
            // Types not named here, such as E12 and E14, pass without checks.
            requireRows(invoice.getVehicleVesselShips(), "车船税信息", "vehiclecode", "periodstartdate", "periodenddate");
        }
    }

    private static void requireRows(List<Map<String, Object>> rows, String name, String... fields) {
        // An empty entry fails first; otherwise rows are scanned in order, and the first missing
        // field reports its one-based row and the raw field name.
        if (rows.isEmpty()) {
            throw fail(10, "%s不能为空", name);
        }
        for (int i = 0; i < rows.size(); i++) {
            for (String field : fields) {
                Object value = rows.get(i).get(field);
                // A value counts as missing when it is null or its text is blank.
                if (value == null || StringUtils.isBlank(value.toString())) {
                    throw fail(11, "%1$s第%2$s行的%3$s不能为空", name, i + 1, field);
                }
            }
        }
    }

    private static void require(String value, String name) {
        if (StringUtils.isBlank(value)) {
            throw fail(12, "%s不能为空", name);
        }
    }

    private static MsgException fail(int key, String text, Object... args) {
        return new MsgException(ApiErrCodeEnum.ERROR.getCode(), String.format(ResManager.loadKDString(text, "InvoiceCheckService_" + key, PROJECT), args));
    }
}
