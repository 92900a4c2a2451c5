/*
 * Links pushed bill lines to goods records and copies tax data from those goods onto the lines.
 * Materials are found in bdm_material by org and number (the line's goods code) or by name, and
 * each material's goods reference is the goods used. instanceMaterialInfoUtilByBillList fills the
 * MaterialInfoUtil cache, which getGoodInfoByMaterial reads before it falls back to a query by
 * name. fill copies the revenue code, rate, specification, unit and privilege data, either
 * replacing pushed values or filling only blanks.
 */
package kd.imc.sim.common.helper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillDetailVo;
import kd.imc.bdm.common.dto.BillVo;
import kd.imc.bdm.common.helper.SystemParameterHelper;
import kd.imc.bdm.common.util.MaterialInfoUtil;

import org.apache.commons.lang3.StringUtils;

// Finds the goods (invoice item) of a pushed line, directly or through its material (bdm_material.goods), and fills the line.
public class MaterialToGoodsInfoHelp {
    private static final String MATERIAL_FIELDS = "orgid,number,name,goods";

    // completion: fill a line's tax data from the goods archive (sim parameter "goods_completion")
    public static boolean getCompletion(long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "goods_completion");
    }

    // completion policy: the archive's values replace the pushed ones (else only blanks are filled)
    public static boolean getCompletionPolicylogo(long orgId) {
        return SystemParameterHelper.getSimParameterBoolean(orgId, "goods_completion_cover");
    }

    private static Set<String> goodsCodes(List<BillVo> bills) {
        // Blank codes are dropped and duplicates merge in the set, so each material number is
        // queried once.
        return bills.stream().flatMap(b -> b.getBillDetail().stream()).map(BillDetailVo::getGoodsCode)
                .filter(StringUtils::isNotBlank).collect(Collectors.toSet());
    }

    private static DynamicObject[] materials(Long orgId, Set<String> numbers) {
        return BusinessDataServiceHelper.load("bdm_material", MATERIAL_FIELDS,
                new QFilter("orgid", "=", orgId).and("number", "in", numbers).toArray());
    }

    // caches the materials named by the bills' goods codes for getGoodInfoByMaterial
    public static void instanceMaterialInfoUtilByBillList(List<BillVo> bills, Long orgId, boolean reload) {
        Set<String> numbers = goodsCodes(bills);
        // Without reload, codes already in the cache are removed; if none remain, no query runs.
        if (!reload) {
            numbers.removeIf(MaterialInfoUtil::contains);
        }
        if (numbers.isEmpty()) {
            return;
        }
        for (DynamicObject material : materials(orgId, numbers)) {
            MaterialInfoUtil.put(material.getString("number"), material);
        }
    }

    // whether any line names a material to preload
    public static boolean getLoadTag(List<BillVo> bills) {
        return !goodsCodes(bills).isEmpty();
    }

    // material number -> its goods, for the bills' lines
    public static Map<String, DynamicObject> loadPushGoodsInfoData(Long orgId, List<BillVo> bills) {
        Map<String, DynamicObject> goods = new HashMap<>();
        for (DynamicObject material : materials(orgId, goodsCodes(bills))) {
            // Materials without goods are left out, so a lookup by their number returns null.
            if (material.getDynamicObject("goods") != null) {
                goods.put(material.getString("number"), material.getDynamicObject("goods"));
            }
        }
        return goods;
    }

    public static DynamicObject getMappingGoodsInfo(BillDetailVo detail, String pushMatchRules, Map<String, DynamicObject> pushGoodsInfoData) {
        // The lookup uses the goods code only; a null code gives null.
        return detail.getGoodsCode() == null ? null : pushGoodsInfoData.get(detail.getGoodsCode());
    }

    public static DynamicObject getGoodInfoByMaterial(BillVo bill, String goodsCode, String goodsName, long orgId) {
        // The cache is tried first; a name query runs only on a cache miss when a name is given.
        DynamicObject material = goodsCode == null ? null : MaterialInfoUtil.get(goodsCode);
        if (material == null && StringUtils.isNotBlank(goodsName)) {
            material = BusinessDataServiceHelper.loadSingle("bdm_material", MATERIAL_FIELDS,
                    new QFilter("orgid", "=", orgId).and("name", "=", goodsName).toArray());
        }
        return material == null ? null : material.getDynamicObject("goods");
    }

    // fills a line from its goods: fillValueRule "1" also takes the goods' name
    public static void setDetail(BillDetailVo detail, DynamicObject goods, String fillValueRule) {
        // Rule "1" also replaces the line's name, the goods number always replaces the line code,
        // and fill then replaces every field.
        if ("1".equals(fillValueRule)) {
            detail.setGoodsName(goods.getString("name"));
        }
        detail.setGoodsCode(goods.getString("number"));
        fill(detail, goods, true);
    }

    // the goods found by code or else by name fill the line (completion with cover policy replaces pushed values)
    public static void fillInGoodsInfo(BillDetailVo detail, Map<String, DynamicObject> byName, Map<String, DynamicObject> byCode,
                                       boolean completion, boolean completionPolicy) {
        // Goods are matched by code first and by name only if the code finds nothing.
        DynamicObject goods = detail.getGoodsCode() == null ? null : byCode.get(detail.getGoodsCode());
        if (goods == null && detail.getGoodsName() != null) {
            goods = byName.get(detail.getGoodsName());
        }
        if (goods == null) {
            return;
        }
        // A pushed code is kept; only a blank code takes the goods number.
        if (StringUtils.isBlank(detail.getGoodsCode())) {
            detail.setGoodsCode(goods.getString("number"));
        }
        // Pushed values are replaced only when both completion and its cover policy are on;
        // otherwise only blanks are filled.
        fill(detail, goods, completion && completionPolicy);
    }

    private static void fill(BillDetailVo detail, DynamicObject goods, boolean cover) {
        DynamicObject taxCode = goods.getDynamicObject("taxcode");
        // Revenue code and revenue name are set together from the goods tax code, so they never
        // come from two different sources.
        if (taxCode != null && (cover || StringUtils.isBlank(detail.getRevenueCode()))) {
            detail.setRevenueCode(taxCode.getString("mergecode"));
            detail.setRevenueName(taxCode.getString("simplename"));
        }
        if (cover || StringUtils.isBlank(detail.getTaxRate())) {
            // Trailing zeros are stripped, so a goods rate of 0.130 is stored as "0.13", the same
            // form validBillDetailEntrance writes.
            detail.setTaxRate(goods.getBigDecimal("taxrate").stripTrailingZeros().toPlainString());
        }
        if (cover || StringUtils.isBlank(detail.getSpecification())) {
            detail.setSpecification(goods.getString("specifications"));
        }
        if (cover || StringUtils.isBlank(detail.getUnits())) {
            detail.setUnits(goods.getString("unit"));
        }
        // The flag is only ever set to 1, never cleared: goods without privilege leave the line's
        // privilege data as pushed.
        if (goods.getBoolean("privilegeflag") && (cover || Objects.equals(detail.getPrivilegeFlag(), 0) || detail.getPrivilegeFlag() == null)) {
            detail.setPrivilegeFlag(1);
            detail.setPrivilegeContent(goods.getString("privilegetype"));
        }
    }
}
