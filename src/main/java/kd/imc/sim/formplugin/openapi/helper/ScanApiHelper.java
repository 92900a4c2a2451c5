package kd.imc.sim.formplugin.openapi.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Look-ups for the scan (QR code) open API: the QR-key setting and the stored original bill. */
public class ScanApiHelper {
    /** QR-key setting: one record per QR code a seller hands out. */
    public static final String QRKEY_ENTITY = "sim_scan_qrkey";
    public static final String ORIGINAL_BILL_ENTITY = "sim_original_bill";

    public static DynamicObject getQrKeyDynamicObject(String qrKey) {
        DynamicObject qrKeyDO = StringUtils.isBlank(qrKey) ? null
                : BusinessDataServiceHelper.loadSingle(QRKEY_ENTITY, "", new QFilter("qrkey", "=", qrKey).toArray());
        if (qrKeyDO == null) {
            throw new KDBizException(String.format(ResManager.loadKDString("二维码qrKey[%s]不存在", "ScanApiHelper_0",
                    "imc-sim-webapi"), qrKey));
        }
        return qrKeyDO;
    }

    public static DynamicObject getOriginalBillDynamicObject(String billNo) {
        if (StringUtils.isBlank(billNo)) {
            return null;
        }
        DynamicObject bill = BusinessDataServiceHelper.loadSingle(ORIGINAL_BILL_ENTITY, "id",
                new QFilter("billno", "=", billNo).toArray());
        // reload by pk: the whole bill with its detail rows
        return bill == null ? null : BusinessDataServiceHelper.loadSingle(bill.getPkValue(), ORIGINAL_BILL_ENTITY);
    }
}
