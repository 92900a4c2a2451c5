/*
 * Makes identifiers: a platform-wide numeric id, a random 32-character UUID without dashes, and a
 * batch number from the time and random digits.
 */
package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

import kd.bos.servicehelper.DBServiceHelper;

/**
 * 流水号、批次号
 */
public class UUID {

    /** 全局唯一的数字流水号 */
    public static String next() {
        return String.valueOf(DBServiceHelper.genGlobalLongId());
    }

    /** 32位随机串 */
    public static String randomUUID() {
        return java.util.UUID.randomUUID().toString().replace("-", "");
    }

    /** 时间 + 4位随机数的批次号 */
    public static String getBatchNumber() {
        // 17 time digits plus 4 zero-padded random ones, e.g. random 42 gives suffix 0042, so the
        // result has 21 characters.
        return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())
                + String.format("%04d", ThreadLocalRandom.current().nextInt(10000));
    }
}
