package kd.imc.sim.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.imc.bdm.common.dto.BillVo;

import org.apache.commons.lang3.StringUtils;

// Buyer invoice titles kept by the org (bdm_invice_title_strate): fill a bill's buyer from them when title mapping is on.
public class InvTitleMatchHelper {
    private static final String FIELDS = "orgid,name,taxno,addr,bank,phone,email";

    // by buyer name: blank buyer tax no, address, bank, phone, mail are filled from the title
    public static void setAsstactInfo(List<BillVo> bills, boolean mappingOn) {
        if (!mappingOn) {
            return;
        }
        for (BillVo bill : bills) {
            DynamicObject title = find(bill.getOrgId(), "name", bill.getBuyerName());
            if (title == null) {
                continue;
            }
            if (StringUtils.isBlank(bill.getBuyerTaxpayerId())) {
                bill.setBuyerTaxpayerId(title.getString("taxno"));
            }
            if (StringUtils.isBlank(bill.getBuyerAddressAndTel())) {
                bill.setBuyerAddressAndTel(title.getString("addr"));
            }
            if (StringUtils.isBlank(bill.getBuyerBankAndAccount())) {
                bill.setBuyerBankAndAccount(title.getString("bank"));
            }
            if (StringUtils.isBlank(bill.getBuyerRecipientPhone())) {
                bill.setBuyerRecipientPhone(title.getString("phone"));
            }
            if (StringUtils.isBlank(bill.getBuyerRecipientMail())) {
                bill.setBuyerRecipientMail(title.getString("email"));
            }
        }
    }

    // by buyer tax no: the registered title name replaces the pushed buyer name
    public static void matchInvTitle(List<BillVo> bills, boolean mappingOn, DynamicObject setting) {
        if (!mappingOn || setting == null) {
            return;
        }
        for (BillVo bill : bills) {
            DynamicObject title = find(bill.getOrgId(), "taxno", bill.getBuyerTaxpayerId());
            if (title != null) {
                bill.setBuyerName(title.getString("name"));
            }
        }
    }

    private static DynamicObject find(Long orgId, String field, String value) {
        if (StringUtils.isBlank(value)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle("bdm_invice_title_strate", FIELDS,
                new QFilter("orgid", "=", orgId).and(field, "=", value).toArray());
    }
}
