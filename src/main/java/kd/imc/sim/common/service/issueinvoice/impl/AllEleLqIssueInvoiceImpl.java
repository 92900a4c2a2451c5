/*
 * Looks up the platform preferential-policy code for a goods line's policy name in a fixed table
 * built once at class load; an unknown name gets null from get.
 */
package kd.imc.sim.common.service.issueinvoice.impl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 数电（乐企）开票：商品优惠政策名称 -> 平台优惠政策代码
 */
public class AllEleLqIssueInvoiceImpl {
    public static final Map<String, String> PRIVILEGE_TYPE_MAP;

    static {
        Map<String, String> map = new HashMap<>(4);
        map.put("免税", "03");
        map.put("不征税", "04");
        map.put("按5%简易征收减按1.5%计征", "10");
        PRIVILEGE_TYPE_MAP = Collections.unmodifiableMap(map);
    }
}
