/*
 * Measures text in GBK bytes and tests whether GBK can encode it; null is zero bytes and counts as
 * valid.
 */
package kd.imc.bdm.common.util;

import java.nio.charset.Charset;

/**
 * 按GBK编码计算长度
 */
public class GBKUtils {
    private static final Charset GBK = Charset.forName("GBK");

    public static int getGBKLength(String text) {
        return text == null ? 0 : text.getBytes(GBK).length;
    }

    public static boolean checkValidGbk(String text) {
        return text == null || GBK.newEncoder().canEncode(text);
    }
}
