/*
 * Holds the match status codes of red bill matching: "0" for not yet processed and "1" for
 * matched.
 */
package kd.imc.sim.common.constant.table;

// Red bill matching against blue invoices.
public class MatchBillConstant {
    public enum MatchStatusEnum {
        UN_PROCESS("0"), MATCHED("1");

        private final String code;

        MatchStatusEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
