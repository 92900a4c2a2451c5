/*
 * Codes for the party applying for a red confirmation bill: 0 for the seller side and 1 for the
 * buyer side, both as strings.
 */
package kd.imc.bdm.common.constant.table;

// Red information sheet / red confirmation bill.
public class RedInfoConstant {
    public enum ApplicantEnum {
        SALER("0"), BUYER("1");

        private final String code;

        ApplicantEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
