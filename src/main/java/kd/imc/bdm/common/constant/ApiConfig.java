/*
 * Reads two open-API count limits from the api_limit configuration and tests counts against them.
 * Each call reads the setting again, and a missing or non-numeric value falls back to the default.
 */
package kd.imc.bdm.common.constant;

import org.apache.commons.lang3.math.NumberUtils;

import kd.imc.bdm.common.util.ImcConfigUtil;

// Open-API processing limits, configured in the issuing settings (config type "api_limit").
public class ApiConfig {
    private static final int DEFAULT_DISPOSE_LIMIT = 200;
    private static final int DEFAULT_DETAIL_LIMIT = 2000;

    public static int getDisposeLimit() {
        return NumberUtils.toInt(ImcConfigUtil.getValue("api_limit", "dispose_limit"), DEFAULT_DISPOSE_LIMIT);
    }

    public static int getDetailLimit() {
        return NumberUtils.toInt(ImcConfigUtil.getValue("api_limit", "detail_limit"), DEFAULT_DETAIL_LIMIT);
    }

    /**
     * A count equal to the limit passes, so with the default limit 200 passes and 201 fails.
     */
    public static boolean checkDisposeLimit(int count) {
        return count <= getDisposeLimit();
    }

    public static boolean checkDetailLimit(int count) {
        return count <= getDetailLimit();
    }
}
