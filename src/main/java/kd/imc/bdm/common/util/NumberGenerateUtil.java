package kd.imc.bdm.common.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ThreadLocalRandom;

// Makes business numbers such as batch numbers.
public class NumberGenerateUtil {

    // prefix + separator + time to the millisecond + separator + randomLen random digits, e.g. BM_20261217184500123_0427
    public static String generateByPrefixWithRandom(String prefix, String separator, int randomLen) {
        StringBuilder number = new StringBuilder(prefix).append(separator)
                .append(new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new Date())).append(separator);
        for (int i = 0; i < randomLen; i++) {
            number.append(ThreadLocalRandom.current().nextInt(10));
        }
        return number.toString();
    }
}
