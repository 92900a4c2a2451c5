/*
 * Loads the goods of one org whose given field matches any of the asked values, and returns them
 * keyed by that field's value; every call queries bdm_goods_info afresh.
 */
package kd.imc.sim.common.helper.cache;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

// Goods (invoice items, bdm_goods_info) of an org, keyed by the asked field ("name" or "number").
public class GoodsInfoCacheHelper {
    public static final String FIELDS = "orgid,number,name,taxcode,taxrate,specifications,unit,privilegeflag,privilegetype";

    public static Map<String, DynamicObject> getGoodsInfo(String field, long orgId, Set<String> values) {
        Set<String> keys = values.stream().filter(Objects::nonNull).collect(Collectors.toSet());
        Map<String, DynamicObject> goods = new HashMap<>();
        // Null values are dropped above; when none remain, the query is skipped and an empty map
        // is returned.
        if (keys.isEmpty()) {
            return goods;
        }
        for (DynamicObject row : BusinessDataServiceHelper.load("bdm_goods_info", FIELDS,
                new QFilter("orgid", "=", orgId).and(field, "in", keys).toArray())) {
            // When two goods share a value, such as the same name, the first row loaded is kept.
            goods.putIfAbsent(row.getString(field), row);
        }
        return goods;
    }
}
