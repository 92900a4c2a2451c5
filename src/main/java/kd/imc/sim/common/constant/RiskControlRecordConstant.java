/*
 * Holds the action codes a risk-control rule may guard, "issue" and "reversal", which callers read
 * through getCode().
 */
package kd.imc.sim.common.constant;

// Risk control: the action a rule guards.
public class RiskControlRecordConstant {
    public enum ExecuteActionEnum {
        EXECUTE_ACTION_ISSUE("issue"), EXECUTE_ACTION_REVERSAL("reversal");

        private final String code;

        ExecuteActionEnum(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }
}
