package kd.imc.bdm.common.helper;

import java.util.Arrays;

import kd.bos.orm.query.QFilter;

// Base-data visibility: rows of the org itself plus the rows shared with every org (orgid 0).
public class ImcBaseDataHelper {
    public static QFilter getInvoiceTypeManage(Long orgId) {
        return orgFilter(orgId);
    }

    public static QFilter getOperatorFilter(long orgId) {
        return orgFilter(orgId);
    }

    public static QFilter getBillMatchSettingFilter(long orgId) {
        return orgFilter(orgId);
    }

    private static QFilter orgFilter(Long orgId) {
        return new QFilter("orgid", "in", Arrays.asList(orgId, 0L));
    }
}
