/*
 * Validates open-API input against fixed rules and stored data: a tax rate is normalised to one of
 * the allowed VAT rates, and a seller organization is found by tax number plus org code, or by the
 * main-org flag. Failures are reported as values, either null or a non-empty checkMsg.
 */
package kd.imc.sim.common.utils;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 开放接口参数校验
 */
public class ApiVerifyUtil {
    /** 增值税允许的税率 */
    private static final List<BigDecimal> TAX_RATES = Arrays.asList(new BigDecimal("0"), new BigDecimal("0.01"),
            new BigDecimal("0.015"), new BigDecimal("0.03"), new BigDecimal("0.05"), new BigDecimal("0.06"),
            new BigDecimal("0.09"), new BigDecimal("0.1"), new BigDecimal("0.11"), new BigDecimal("0.13"),
            new BigDecimal("0.16"), new BigDecimal("0.17"));

    /** 标准税率文本（如 0.13、0.015、0），不允许的税率或 null 返回 null */
    public static String getStandardTaxRate(BigDecimal taxRate) {
        // Null is treated like a rate outside the list.
        if (taxRate == null) {
            return null;
        }
        for (BigDecimal rate : TAX_RATES) {
            // compareTo ignores scale, so 0.130 matches 0.13 and the list entry's own text "0.13"
            // is returned; 0.02 matches nothing and gives null.
            if (rate.compareTo(taxRate) == 0) {
                return rate.toPlainString();
            }
        }
        return null;
    }

    /** 按销方税号与组织编码（空则取主组织）找组织：checkMsg 为空即通过，orgId 为组织 id */
    public static Map<String, String> checkAndFillOrgCode(String taxNo, String orgCode, String deviceNo) {
        Map<String, String> result = new HashMap<>(2);
        QFilter filter = new QFilter("epinfo.number", "=", taxNo);
        // With an org code, both the org number and the tax number must match; without one, the
        // org under that tax number whose enterprisemainorg is "1" is taken.
        if (StringUtils.isNotBlank(orgCode)) {
            filter.and("number", "=", orgCode);
        } else {
            filter.and("enterprisemainorg", "=", "1");
        }
        DynamicObject org = BusinessDataServiceHelper.loadSingle("bdm_org", "id,number", filter.toArray());
        if (org == null) {
            // A null org code prints as an empty bracket in the message rather than as "null".
            result.put("checkMsg", String.format(ResManager.loadKDString("销方税号[%1$s]下未找到组织[%2$s]", "ApiVerifyUtil_0", "imc-sim-common"),
                    taxNo, StringUtils.defaultString(orgCode)));
            return result;
        }
        // Success is an empty checkMsg, with orgId holding the primary key as text.
        result.put("checkMsg", "");
        result.put("orgId", String.valueOf(org.getPkValue()));
        return result;
    }
}
