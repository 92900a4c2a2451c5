/*
 * Checks a batch of negative-bill match requests from an open API call, fills in the seller
 * organization, buyer tax number and goods codes, and queues each bill as an unmatched record for
 * later matching. processer parses the JSON into BillMatchVo objects and validates and enriches
 * each bill and its items in place. Each bill is then turned into a MinusBillDTO carrying its org
 * id and match config. The first failing check returns a failure for the whole request before
 * anything is saved. Only when every bill passes are records written, all sharing one batch
 * number, which is returned. checkCtrlConfig tries the strategies in ctrlStrategy order, and
 * findMatchConfig returns the most recently modified setting.
 */
package kd.imc.sim.formplugin.openapi.service.impl.bill;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.constant.ApiErrCodeEnum;
import kd.imc.bdm.common.dto.BillMatch.BillMatchResultResponseVo;
import kd.imc.bdm.common.dto.BillMatch.BillMatchVo;
import kd.imc.bdm.common.dto.BillMatch.MatchBillDetailVo;
import kd.imc.bdm.common.helper.ImcBaseDataHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.NumberGenerateUtil;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.sim.common.dto.minusbill.MinusBillDTO;
import kd.imc.sim.common.dto.minusbill.MinusBillMatchConfig;
import kd.imc.sim.common.vo.openapi.RequestVo;
import kd.imc.sim.common.vo.openapi.ResponseVo;
import kd.imc.sim.formplugin.openapi.service.OpenApiService;
import kd.imc.sim.schedule.bill.NegativeBillMatchTask;

import org.apache.commons.collections.CollectionUtils;

/*
** 负数单据匹配原蓝票-数据接口实现
 */
public class BillMatchServiceImpl implements OpenApiService {
    // 控制策略，按顺序查找匹配配置
    private static final String[] ctrlStrategy = { "7","2","1","6","5" };

    /**
     * Entry point for the open API: any validation failure stops the whole batch, so either all
     * bills are queued or none are.
     */
    @Override
    public ApiResult processer(RequestVo requestVo) {
        List<BillMatchVo> billMatchVos = JSON.parseArray(requestVo.getData(), BillMatchVo.class);
        // Covers both a null result from parsing and an empty JSON array.
        if (CollectionUtils.isEmpty(billMatchVos)) {
            return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_EMPTY.getCode(), ApiErrCodeEnum.BILL_MATCH_EMPTY.getMsg());
        }
        List<MinusBillDTO> minusBillDTOs = Lists.newArrayListWithCapacity(0);
        // Bills are only collected here; persistence happens after the loop, so a bad bill late in
        // the list still prevents earlier valid bills from being saved.
        for (BillMatchVo billMatchVo : billMatchVos) {
            if (StringUtils.isEmpty(billMatchVo.getBillNo())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("单据编号不能为空","BillMatchServiceImpl_19","imc-sim-webapi"));
            }
            if (StringUtils.isEmpty(billMatchVo.getRedReason())) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("红冲原因不能为空","BillMatchServiceImpl_20","imc-sim-webapi"));
            }
            // matches() needs the whole string to fit, so "A-01_x" passes while "A 01" or "A.01"
            // fails; the hyphen at the end of the class is literal.
            if (!billMatchVo.getBillNo().matches("^[a-zA-Z0-9_-]+")) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("单据编号只能使用：数字、英文、下划线、-","BillMatchServiceImpl_0","imc-sim-webapi"));
            }
            // These flags record the request as received; later setters that fill in tax numbers
            // do not update them.
            boolean orgCodeEmpty = StringUtils.isEmpty(billMatchVo.getOrgCode());
            boolean salerTaxNoEmpty = StringUtils.isEmpty(billMatchVo.getSalerTaxNo());
            boolean sellerNameEmpty = StringUtils.isEmpty(billMatchVo.getSellerName());
            boolean buyerTaxNoEmpty = StringUtils.isEmpty(billMatchVo.getBuyerTaxNo());
            boolean buyerNameEmpty = StringUtils.isEmpty(billMatchVo.getBuyerName());
            // At least one seller identifier is needed; when several are given, org code wins,
            // then seller tax number, then seller name.
            if (orgCodeEmpty && salerTaxNoEmpty && sellerNameEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("组织编号、销方名称、销方税号不能同时为空","BillMatchServiceImpl_1","imc-sim-webapi"));
            }
            if (buyerNameEmpty && buyerTaxNoEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("购方名称、购方税号不能同时为空","BillMatchServiceImpl_6","imc-sim-webapi"));
            }
            // Built with the org code even when it is empty; the other branches replace it with
            // their own filter.
            QFilter qFilter = new QFilter("number", QCP.equals, billMatchVo.getOrgCode());
            long orgId;
            if (!orgCodeEmpty) {
                DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org",
                        String.join(",", "epinfo"), qFilter.toArray());
                if (org == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("组织编号填写错误或未录入","BillMatchServiceImpl_2","imc-sim-webapi"));
                }
                // When both org code and seller tax number are sent, the tax number must equal the
                // number of the org's linked enterprise.
                if (!salerTaxNoEmpty && !billMatchVo.getSalerTaxNo().equals(org.getDynamicObject("epinfo").getString("number"))) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("组织编号与销方税号不匹配","BillMatchServiceImpl_3","imc-sim-webapi"));
                }
                // The seller tax number is always overwritten with the org's enterprise number, so
                // downstream data uses the org's value.
                billMatchVo.setSalerTaxNo(org.getDynamicObject("epinfo").getString("number"));
                orgId = (Long) org.getPkValue();
            } else if (!salerTaxNoEmpty) {
                qFilter = new QFilter("number", QCP.equals, billMatchVo.getSalerTaxNo());
                DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                        String.join(",", "org", "name"), qFilter.toArray());
                if (enterprise == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("销方税号填写错误","BillMatchServiceImpl_4","imc-sim-webapi"));
                }
                //找组织
                DynamicObject[] orgs = BusinessDataServiceHelper.load("bdm_org", String.join(",", "epinfo"),
                        new QFilter("epinfo", QCP.equals, enterprise.getLong("id")).toArray());
                // A tax number shared by several orgs is ambiguous, so the caller must send the
                // org code instead.
                if (orgs.length > 1) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("此税号分配给多个组织使用，必须填写组织编码","BillMatchServiceImpl_9","imc-sim-webapi"));
                }
                if (orgs.length == 0) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("此税号未分配给组织使用","BillMatchServiceImpl_21","imc-sim-webapi"));
                }
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(orgs[0]);
            } else {
                // Name lookup takes the single matching enterprise and uses its org field
                // directly, without the multiple-org check of the tax number branch.
                qFilter = new QFilter("name", QCP.equals, billMatchVo.getSellerName());
                DynamicObject enterprise = BusinessDataServiceHelper.loadSingle("bdm_enterprise_baseinfo",
                        String.join(",", "org", "number"), qFilter.toArray());
                if (enterprise == null) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("销方名称填写错误","BillMatchServiceImpl_5","imc-sim-webapi"));
                }
                billMatchVo.setSalerTaxNo(enterprise.getString("number"));
                orgId = DynamicObjectUtil.getDynamicObjectLongValue(enterprise.get("org"));
            }
            // 购方名称转税号
            if (buyerTaxNoEmpty) {
                // If no invoice title matches the buyer name, the buyer tax number stays empty and
                // no error is raised here.
                QFilter buyerNameFilter = new QFilter("name", QCP.equals, billMatchVo.getBuyerName());
                DynamicObject invoiceTitle = BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate",
                        "taxno", buyerNameFilter.toArray());
                if (invoiceTitle != null){
                    billMatchVo.setBuyerTaxNo(invoiceTitle.getString("taxno"));
                }
            }
            // 专票购方税号不能为空
            if ((InvoiceUtils.isSpecialInvoice(billMatchVo.getInvoiceType()) || InvoiceUtils.isAllESpecialInvoice(billMatchVo.getInvoiceType())) && buyerTaxNoEmpty) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("专票购方税号不能为空","BillMatchServiceImpl_8","imc-sim-webapi"));
            }
            // Fails when no configuration for this org matches the red reason under any strategy.
            DynamicObject matchConfig = checkCtrlConfig(billMatchVo.getRedReason(),orgId);
            if (matchConfig == null) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("请先创建或完善-负数匹配原蓝票配置","BillMatchServiceImpl_7","imc-sim-webapi"));
            }
            // Per the checks below, "2" means matching by quantity and "1" means matching by
            // amount.
            String matchStandard = matchConfig.getString("matchstandard");
            if (StringUtils.isEmpty(matchStandard)) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("匹配基准为空，请先完善-负数匹配原蓝票配置","BillMatchServiceImpl_15","imc-sim-webapi"));
            }
            MinusBillMatchConfig minusBillMatchConfig = NegativeBillMatchTask.buildMatchConfigByDynamicObject(matchConfig);

            // Collects detail ids so duplicates can be detected after the item loop.
            Set<String> detailIds = Sets.newHashSetWithExpectedSize(0);
            // Items are changed in place, so the DTO built after this loop carries the resolved
            // codes and names.
            for (MatchBillDetailVo billItem : billMatchVo.getItems()) {
                if (StringUtils.isEmpty(billItem.getDetailId())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("明细ID必传","BillMatchServiceImpl_16","imc-sim-webapi"));
                }
                // Only ASCII-style digits pass: "0012" is accepted, "12a" or "-5" is not.
                if (!billItem.getDetailId().matches("^\\d+$")) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("明细ID必须全为数字","BillMatchServiceImpl_18","imc-sim-webapi"));
                }
                // Added before the remaining item checks, but a failure in those checks returns at
                // once anyway.
                detailIds.add(billItem.getDetailId());
                if (StringUtils.isEmpty(billItem.getGoodsCode()) && StringUtils.isEmpty(billItem.getGoodsName())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("明细商品名称与商品编码不能同时为空","BillMatchServiceImpl_10","imc-sim-webapi"));
                }
                // 按数量匹配、按金额匹配【参与校验】
                if (StringUtils.equals("2", matchStandard)&&StringUtils.isEmpty(billItem.getNum())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("按数量匹配时，明细数量必填","BillMatchServiceImpl_11","imc-sim-webapi"));
                }
                if (StringUtils.equals("1", matchStandard)&&StringUtils.isEmpty(billItem.getAmount())) {
                    return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("按金额匹配时，明细金额必填","BillMatchServiceImpl_12","imc-sim-webapi"));
                }
                // 有编码，就匹配商品名称；没编码，就匹配商品编码；都有查不到存在问题，给提示。
                if (StringUtils.isEmpty(billItem.getGoodsCode())) {
                    // 商品名称 查 编码；税收编码表处理关联
                    DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info", String.join(",", "number", "name", "taxcode"),
                            new QFilter("name", QCP.equals, billItem.getGoodsName()).toArray());
                    if (goodsInfos.length == 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(), ResManager.loadKDString("明细商品名称与商品编码未在系统中配置，请补充完整", "BillMatchServiceImpl_13", "imc-sim-webapi"));
                    }
                    // 商品名称对应多个商品时需填写商品编码
                    if (goodsInfos.length > 1) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("明细中商品名称对应多个商品，请填写商品编码","BillMatchServiceImpl_14","imc-sim-webapi"));
                    }
                    // The goods code is replaced by the tax code's merge code, while the goods
                    // number is kept in spbm.
                    billItem.setGoodsCode(goodsInfos[0].getDynamicObject("taxcode").getString("mergecode"));
                    billItem.setSpbm(goodsInfos[0].getString("number"));
                    // 前面的*+简称+*+商品名称
                    billItem.setGoodsName(formatGoodsName(goodsInfos[0].getString("name"), goodsInfos[0].getDynamicObject("taxcode").getString("simplename")));
                } else {
                    // 商品编码查名称;税收编码表处理关联
                    DynamicObject[] goodsInfos = BusinessDataServiceHelper.load("bdm_goods_info", String.join(",", "number", "name", "taxcode"),
                            new QFilter("number", QCP.equals, billItem.getGoodsCode()).toArray());
                    if (goodsInfos.length == 0) {
                        return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("明细商品名称与商品编码未在系统中配置，请补充完整","BillMatchServiceImpl_13","imc-sim-webapi"));
                    }
                    // All three values come from goodsInfos rather than billItem, so the order of
                    // these setters does not matter.
                    billItem.setGoodsName(formatGoodsName(goodsInfos[0].getString("name"), goodsInfos[0].getDynamicObject("taxcode").getString("simplename")));
                    billItem.setSpbm(goodsInfos[0].getString("number"));
                    billItem.setGoodsCode(goodsInfos[0].getDynamicObject("taxcode").getString("mergecode"));
                }
                // Gathers the five optional extra fields into one JSON object on the item; null
                // values are put as given.
                JSONObject itemExtJson = new JSONObject();
                itemExtJson.put("extrafield", billItem.getExtraField());
                itemExtJson.put("extrafield2", billItem.getExtraField2());
                itemExtJson.put("extrafield3", billItem.getExtraField3());
                itemExtJson.put("extrafield4", billItem.getExtraField4());
                itemExtJson.put("extrafield5", billItem.getExtraField5());
                billItem.setItemExtJson(itemExtJson);
            }
            // With three items whose ids are 1, 2 and 2, the set holds two ids, 2 is not 3, and
            // the request fails.
            if (detailIds.size() != billMatchVo.getItems().size()) {
                return ResponseVo.fail(ApiErrCodeEnum.BILL_MATCH_PULL_FORM_ERROR.getCode(),ResManager.loadKDString("明细ID必传且唯一","BillMatchServiceImpl_17","imc-sim-webapi"));
            }
            // Converts the VO to the DTO by a JSON round trip, so only properties whose names
            // match carry over.
            String jsonString = SerializationUtils.toJsonString(billMatchVo);
            MinusBillDTO minusBillDTO = JSON.parseObject(jsonString, MinusBillDTO.class);
            // Org id and config are not in the request JSON and must be set after conversion.
            minusBillDTO.setOrgId(orgId);
            minusBillDTO.setConfig(minusBillMatchConfig);
            minusBillDTOs.add(minusBillDTO);
        }
        // 保存数据
        String batchNo = NumberGenerateUtil.generateByPrefixWithRandom("BM", "_", 4);
        for (MinusBillDTO minusBillDTO : minusBillDTOs) {
            // Each bill gets its own record, saved one at a time, starting in status "0"
            // (unmatched).
            DynamicObject matchBillData = BusinessDataServiceHelper.newDynamicObject("sim_billmatch_data");
            matchBillData.set("batchno", batchNo);
            matchBillData.set("billno",minusBillDTO.getBillNo());
            matchBillData.set("matchstatus","0");//未匹配状态
            // The full DTO, config included, is kept as the request payload for the later matching
            // step.
            matchBillData.set("requestdata_tag",SerializationUtils.toJsonString(minusBillDTO));
            BillMatchResultResponseVo billMatchResultResponseVo = new BillMatchResultResponseVo();
            billMatchResultResponseVo.setBillNo(minusBillDTO.getBillNo());
            billMatchResultResponseVo.setMatchStatus("0");//未匹配状态
            // The response payload starts as a placeholder holding only the bill number and the
            // unmatched status.
            matchBillData.set("responsedata_tag", SerializationUtils.toJsonString(billMatchResultResponseVo));
            ImcSaveServiceHelper.save(matchBillData);
        }
        // The batch number is the only data returned on success.
        return ResponseVo.success(batchNo);
    }

    /**
     * Tries strategies in the fixed order 7, 2, 1, 6, 5 and returns the first config found; the
     * check on the last index returns null just as reaching the end of the loop would.
     */
    private DynamicObject checkCtrlConfig(String redReason,long orgId) {
        QFilter matchOriInvSettingFilter = ImcBaseDataHelper.getBillMatchSettingFilter(orgId);
        for (int i = 0; i < ctrlStrategy.length; i++) {
            DynamicObject matchConfig = findMatchConfig(matchOriInvSettingFilter, ctrlStrategy[i], redReason);
            if (matchConfig != null) {
                return matchConfig;
            }
            if (i == ctrlStrategy.length - 1) {
                return null;
            }
        }
        return null;
    }

    /**
     * Combines strategy, the org filter from ImcBaseDataHelper and a contains match on the red
     * reason, so reason "A" also hits settings whose reason text merely includes "A".
     */
    private DynamicObject findMatchConfig(QFilter matchOriInvSettingFilter, String ctrlstrategy, String redReason) {
        QFilter ctrlstrategyfilter = new QFilter("ctrlstrategy", QCP.equals, ctrlstrategy);
        QFilter redreasonfilter = new QFilter("redreason", QCP.like,"%"+redReason+"%");
        DynamicObject[] matchSetting = BusinessDataServiceHelper.load("bdm_match_ori_inv_setting", PropertieUtil.getAllPropertiesSplitByComma("bdm_match_ori_inv_setting"),
                ctrlstrategyfilter.and(matchOriInvSettingFilter).and(redreasonfilter).toArray(), "modifytime DESC");
        if (matchSetting.length == 0) {
            return null;
        } else {
            return matchSetting[0];
        }
    }

    // 格式化商品名称,*简称*+商品名称
    private String formatGoodsName(String goodsName, String simpleName) {
        // String concatenation turns a null simple name into the text "null", giving for example
        // "*null*Pen".
        return "*" + simpleName + "*" + goodsName;

    }

}
