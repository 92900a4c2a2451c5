/*
 * Finds a tax classification code by its number or its merge code, reading through the platform
 * cache.
 */
package kd.imc.bdm.common.helper.cache;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang3.StringUtils;

/**
 * 税收分类编码（bdm_taxcode）
 */
public class TaxClassCodeCheckHelper {

    /** 按编码（或合并编码）取税收分类编码，不存在时为 null */
    public static DynamicObject geTaxCode(String code) {
        // A blank code returns null before any query is made.
        if (StringUtils.isBlank(code)) {
            return null;
        }
        // A row matches on either number or mergecode, so one code value can hit a row through
        // either field.
        QFilter filter = new QFilter("number", "=", code).or(new QFilter("mergecode", "=", code));
        return BusinessDataServiceHelper.loadSingleFromCache("bdm_taxcode", "id,number,name,mergecode,simplename", filter.toArray());
    }
}
