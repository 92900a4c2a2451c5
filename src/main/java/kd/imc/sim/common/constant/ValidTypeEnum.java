package kd.imc.sim.common.constant;

// What a validation runs for (the wording of its messages).
public enum ValidTypeEnum {
    BILL, INVOICE
}
