/*
 * Splits the start of an address into province and city with two anchored regular expressions: the
 * four municipalities fill both keys with the same name, and other addresses take an optional
 * province suffix, then an optional city suffix.
 */
package kd.imc.sim.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 从地址中拆出省、市（直辖市的市即该直辖市）
 */
public class AllEleLqAddressSplitUtil {
    private static final Pattern MUNICIPALITY = Pattern.compile("^(北京市|天津市|上海市|重庆市)");
    /**
     * Both groups are optional and lazy, so "广东省深圳市南山区" yields province "广东省" and city "深圳市", and
     * an address with no such suffix matches the empty prefix with both groups null.
     */
    private static final Pattern PROVINCE_CITY = Pattern.compile("^(.+?(?:省|自治区|特别行政区))?(.+?(?:自治州|地区|盟|市))?");

    public static Map<String, String> split(String address) {
        Map<String, String> result = new HashMap<>(2);
        // A null address gives an empty map; any other input always gets both keys, possibly
        // mapped to null.
        if (address == null) {
            return result;
        }
        Matcher municipality = MUNICIPALITY.matcher(address);
        if (municipality.find()) {
            result.put("province", municipality.group(1));
            result.put("city", municipality.group(1));
            return result;
        }
        Matcher matcher = PROVINCE_CITY.matcher(address);
        if (matcher.find()) {
            result.put("province", matcher.group(1));
            result.put("city", matcher.group(2));
        }
        return result;
    }
}
