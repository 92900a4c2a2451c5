package kd.imc.bdm.common.helper;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

// Splits "bank name + account number" text (written with or without a separator).
public class AddressSplitHelper {
    private static final Pattern BANK_ACCOUNT = Pattern.compile("^(.*?)[\\s,，]*([0-9][0-9\\- ]*)$");

    // key = bank name, value = account number ("" when the text ends in no number)
    public static Pair<String, String> splitBankAndName(String bankAndAccount) {
        String text = StringUtils.trimToEmpty(bankAndAccount);
        Matcher matcher = BANK_ACCOUNT.matcher(text);
        if (!matcher.matches()) {
            return Pair.of(text, "");
        }
        return Pair.of(matcher.group(1).trim(), matcher.group(2).trim());
    }
}
