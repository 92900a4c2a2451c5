package kd.imc.sim.common.helper;

// Invoice-application bill states: generic code <-> the bill's own status letter.
public class BillHelper {
    // A saved, B awaiting audit, D awaiting issue, E issuing, F issued
    private static final String[][] ORIGINAL_BILL = {{"0", "A"}, {"1", "B"}, {"2", "D"}, {"3", "E"}, {"4", "F"}};

    public static String getBillStatusByTableName(String entity, String status) {
        if ("sim_original_bill".equals(entity)) {
            for (String[] pair : ORIGINAL_BILL) {
                if (pair[0].equals(status)) {
                    return pair[1];
                }
            }
        }
        return status;
    }

    public static String getComprehensiveStatusByBillStatus(String billStatus) {
        for (String[] pair : ORIGINAL_BILL) {
            if (pair[1].equals(billStatus)) {
                return pair[0];
            }
        }
        return billStatus;
    }
}
