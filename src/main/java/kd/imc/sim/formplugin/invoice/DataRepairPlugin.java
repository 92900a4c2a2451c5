/*
 * Runs one-off repairs on invoices and red confirmation bills from a form. The OK button reads
 * businesstype and sends control to one routine, and each routine takes its inputs from form
 * fields and reports back through view notifications. Single-invoice repairs go through checkData,
 * saveRepairData and DataRepairHelper, and the time-period repair registers invoices in
 * sim_repair_invoice. The red-confirm routines do three jobs: they rebuild confirm items from
 * matching bills and blue invoices, write confirmed red amounts back onto blue invoices, or mark
 * failed red invoices as issued after querying RedConfirmBillHelper. Whenever the chosen routine
 * returns without throwing, click then deletes repair rows whose orderno is blank.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.imc.bdm.common.enums.CacheKeyEnum;
import kd.imc.bdm.common.enums.IssueStatusEnum;
import kd.imc.bdm.common.helper.DataRepairHelper;
import kd.imc.bdm.common.helper.ImcSaveServiceHelper;
import kd.imc.bdm.common.helper.cache.TaxClassCodeCheckHelper;
import kd.imc.bdm.common.message.constant.ErrorType;
import kd.imc.bdm.common.message.model.MsgResponse;
import kd.imc.bdm.common.util.BigDecimalUtil;
import kd.imc.bdm.common.util.CacheHelper;
import kd.imc.bdm.common.util.DateUtils;
import kd.imc.bdm.common.util.DynamicObjectUtil;
import kd.imc.bdm.common.util.ImcConfigUtil;
import kd.imc.bdm.common.util.InvoiceUtils;
import kd.imc.bdm.common.util.PropertieUtil;
import kd.imc.bdm.lqpt.model.request.base.redconfirmdownload.RedConfirmDownloadHeadRequest;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadItem;
import kd.imc.bdm.lqpt.model.response.base.redconfirmdownload.RedConfirmDownloadHeadResponse;
import kd.imc.bdm.lqpt.service.InvoiceNoService;
import kd.imc.sim.async.LqAsyncIssueHandlerImpl;
import kd.imc.sim.common.constant.InvoiceConstant;
import kd.imc.sim.common.constant.RedConfirmBillRedReasonEnum;
import kd.imc.sim.common.helper.issueinvoice.PriceHelper;
import kd.imc.sim.common.helper.issueinvoice.UnitPriceHelper;
import kd.imc.sim.common.service.ImcPushInvoiceToIsmcService;
import kd.imc.sim.common.service.InvoiceIsmcSyncToImcService;
import kd.imc.sim.common.service.IssueInvoiceService;
import kd.imc.sim.common.utils.InvoiceQFilterUtil;
import kd.imc.sim.common.utils.MathUtils;
import kd.imc.sim.formplugin.redconfirm.helper.RedConfirmBillHelper;

import org.apache.commons.collections.CollectionUtils;

/**
 * Keeps no instance state. Handlers interact only through the database and CacheHelper keys, so
 * two clicks affect each other only through saved rows and cache markers.
 */
public class DataRepairPlugin extends AbstractFormPlugin {

    /**
     * Business-type code for PDF regeneration; createPdf also stores it as the businesstype of the
     * repair row.
     */
    private static final String PDF_RECREATE = "0";

    /**
     * Business-type code for rebuilding the invoice file; createInvoiceFile stores it, and
     * saveAllInvoice writes the same literal "1" for time-period repairs.
     */
    private static final String RECREATE_PAPER_INVOICE = "1";

    /**
     * Business-type code for the time-period batch, which is handled by timePeriodCreatePdf.
     */
    private static final String TIME_PERIOD_REPAIR = "2";
    private static final Log LOGGER = LogFactory.getLog(DataRepairPlugin.class);
    /**
     * Compared with MsgResponse.getErrorCode in timePeriodCreatePdf; such invoices are removed
     * from the total instead of being counted as failures.
     */
    private static final String DATA_NOT_FOUND = "3333";

    @Override
    public void registerListener(EventObject e) {
        // Only btnok is registered, so click serves that button alone and never inspects the event
        // source.
        super.addClickListeners("btnok");
    }

    @Override
    public void click(EventObject evt) {
        // The selected business type picks the routine; a blank value throws before any repair or
        // cleanup runs.
        String businessType = (String) getModel().getValue("businesstype");
        if (StringUtils.isBlank(businessType)) {
            throw new KDBizException(ResManager.loadKDString("请选择业务类型", "DataRepairPlugin_14", "imc-sim-webapi"));
        }

        switch (businessType) {
            case PDF_RECREATE:
                //PDF重新生成
                createPdf();
                break;
            case RECREATE_PAPER_INVOICE:
                //重建纸质发票
                createInvoiceFile();
                break;
            case TIME_PERIOD_REPAIR:
                //时间段修复开票数据
                try {
                    timePeriodCreatePdf();
                } catch (InterruptedException e) {
                    getView().showErrorNotification(e.getMessage());
                }
                break;
            // Code "3" recomputes remaining red amounts for the invoices in the time-period query
            // and regenerates no files.
            case "3":
                batchRepairRemainAmount();
                break;
            case "4":
                //重新生成fileurl
                createAndFileUrl("fileurl");
                break;
            case "5":
                //重新生成snapshoturl
                createAndFileUrl("snapshoturl");
                break;
            case "10":
                //补全匹配推送红字确认单的明细
                repairRedConfirm();
                break;
            case "11":
                //查询红字确认单开具情况，修复开票失败的红字发票
                repairRedInvoiceAndConfirm();
                break;
            case "12":
                // Returns how many blue invoices were updated across all pages processed in this
                // click.
                int size = setRemainRedAmountFromRedConfirm();
                String tip = String.format(ResManager.loadKDString("修复成功%s张红字确认单的原蓝票已开信息", "DataRepairPlugin_19", "imc-sim-webapi"), size);
                getView().showSuccessNotification(tip);
                break;
            case "permisson":
                permissionTransfer();
                break;
            default:
                break;
        }
        // Cleanup after any branch that did not throw. The query matches rows whose orderno equals
        // a single space, the blank check keeps those, and all of them are deleted by id in one
        // call. A branch that throws out of click skips this step.
        DynamicObject[] array = BusinessDataServiceHelper.load("sim_repair_invoice", "id,orderno",
                new QFilter("orderno", QCP.equals, " ").toArray());
        ArrayList<Object> pks = new ArrayList<>();
        for (DynamicObject object : array) {
            if (StringUtils.isBlank(object.getString("orderno"))) {
                pks.add(object.getPkValue());
            }
        }
        if (pks.size()>0){
            DeleteServiceHelper.delete("sim_repair_invoice", new QFilter("id",QCP.in,pks.toArray(new Object[0])).toArray());
        }
    }

    private void permissionTransfer() {
        getView().showTipNotification("manualPermissionTransfer");
        // Calls the upgrade service with four empty-string arguments, then shows its result
        // serialized as JSON.
        Object upgradeResult = DispatchServiceHelper.invokeBizService("imc", "sim", "SimPermissonTransferUpgradeImpl", "afterExecuteSqlWithResult", new Object[]{"", "", "", ""});
        getView().showSuccessNotification(SerializationUtils.toJsonString(upgradeResult));
    }

    private int setRemainRedAmountFromRedConfirm() {
        // The same string serves as the cache marker key and the distributed lock name.
        String lockKey = "setRemainRedAmountFromRedConfirm";
        // The cache marker gives a quick rejection while another run is active. The DLock
        // tryLock(50) below also stops concurrent clicks that pass this check before the marker is
        // written.
        if (StringUtils.isNotBlank(CacheHelper.get(lockKey))) {
            throw new KDBizException(ResManager.loadKDString("请勿重复点击", "DataRepairPlugin_20", "imc-sim-webapi"));
        }
        try (DLock lock = DLock.create(lockKey)) {
            if (!lock.tryLock(50)) {
                throw new KDBizException(ResManager.loadKDString("请勿重复点击", "DataRepairPlugin_20", "imc-sim-webapi"));
            }

            try {
                // The marker is stored with a lifetime argument of 600 and removed in the finally
                // block, so a failing run does not block later clicks.
                CacheHelper.put(lockKey, lockKey, 600);
                long maxPk = 0;
                int successNum = 0;
                // Pages through at most 20 batches of 100 confirms in descending id order, so one
                // click handles at most 2000 confirms. Example: page one holds ids 5000 down to
                // 4901, maxPk becomes 4901, and the next page only takes ids below 4901.
                for (int i = 0; i < 20; i++) {
                    // Selects confirms with issuestatus "0" that still have an item whose
                    // originalinvoiceitemid is 0. After setOriginalItemPk2RedConfirm fills those
                    // ids and the confirm is saved, the confirm no longer matches.
                    QFilter filter = new QFilter("issuestatus", QCP.equals, "0")
                            .and(new QFilter("items.originalinvoiceitemid", QCP.equals, 0));
                    if (maxPk != 0) {
                        filter.and("id", QCP.less_than, maxPk);
                    }
                    // Unless the ALL_REDCONFIRM config value equals "1", only confirms with source
                    // "2" are included.
                    if (!"1".equals(ImcConfigUtil.getValue(CacheKeyEnum.ALL_REDCONFIRM))) {
                        filter = filter.and("source", QCP.equals, "2");
                    }
                    DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill", PropertieUtil.getAllPropertiesSplitByComma("sim_red_confirm_bill", true),
                            filter.toArray(), "id desc", 100);
                    if (redConfirms.length > 0) {
                        // The last element has the smallest id because the sort is "id desc", so
                        // it becomes the exclusive upper bound for the next page.
                        maxPk = redConfirms[redConfirms.length - 1].getLong("id");
                    } else {
                        // An empty page ends the loop early and returns the running count.
                        return successNum;
                    }
                    successNum += repairBlueInvRemainRedAmount(redConfirms);
                }
                return successNum;
            } finally {
                CacheHelper.remove(lockKey);
            }
        }
    }

    private int repairBlueInvRemainRedAmount(DynamicObject[] redConfirms) {
        // Confirm ids are turned into strings because the callback log stores the confirm id in
        // its invoiceno field (see addRepairRecords).
        Set<String> pkSet = Arrays.stream(redConfirms).map(o -> String.valueOf(o.getLong("id"))).collect(Collectors.toSet());
        QFilter alreadySetFilter = new QFilter("invoiceno", QCP.in, pkSet);
        DynamicObject[] alreadySetRedRemainAmount = BusinessDataServiceHelper.load("invsm_botp_callback_log", "invoiceno",
                alreadySetFilter.toArray());
        // Confirms already logged are skipped, so running the repair again does not add the same
        // red amounts to a blue invoice twice.
        Set<String> alreadySetPk = Arrays.stream(alreadySetRedRemainAmount).map(o -> o.getString("invoiceno")).collect(Collectors.toSet());
        QFilter blueInvoiceFilter = null;
        HashMap<String, DynamicObject> invoicePkRedConfirmMap = new HashMap<>();
        for (DynamicObject redConfirm : redConfirms) {
            String pkStr = String.valueOf(redConfirm.getLong("id"));
            if (alreadySetPk.contains(pkStr)) {
                continue;
            }
            String oriInvoiceCode = redConfirm.getString("originalinvoicecode");
            String oriInvoiceNo = redConfirm.getString("originalinvoiceno");
            // Confirms without an original invoice number are ignored. The others add one
            // (invoiceno, invoicecode) pair to an OR filter, so a single query loads every blue
            // invoice for the page.
            if (StringUtils.isNotBlank(oriInvoiceNo)) {
                if (null == blueInvoiceFilter) {
                    blueInvoiceFilter = new QFilter("invoiceno", QCP.equals, oriInvoiceNo).and("invoicecode", QCP.equals, oriInvoiceCode);
                } else {
                    blueInvoiceFilter.or(new QFilter("invoiceno", QCP.equals, oriInvoiceNo).and("invoicecode", QCP.equals, oriInvoiceCode));
                }
                // The key is the number followed by the code. If two confirms in a page point to
                // the same blue invoice, the later one replaces the earlier, so only it is applied
                // and logged; the other is not logged and stays eligible for a later pass.
                invoicePkRedConfirmMap.put(oriInvoiceNo + oriInvoiceCode, redConfirm);
            }
        }
        // When no confirm needs processing, nothing is saved and 0 is returned.
        if (invoicePkRedConfirmMap.size() == 0) {
            return 0;
        }
        List<DynamicObject> repairRecords = new ArrayList<>();
        if (null != blueInvoiceFilter) {
            DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    blueInvoiceFilter.toArray());
            for (DynamicObject invoice : invoices) {
                String invoiceCode = invoice.getString("invoicecode");
                String invoiceNO = invoice.getString("invoiceno");
                // Built in the same number-plus-code order as the map key, so each loaded invoice
                // finds its confirm.
                String key = invoiceNO + invoiceCode;
                DynamicObject redConfirm = invoicePkRedConfirmMap.get(key);
                if (null != redConfirm) {
                    setRemainRedAmountFromRedConfirm(invoice, redConfirm);
                    addRepairRecords(repairRecords, redConfirm);
                }
            }
            // Every confirm of the page, every loaded blue invoice and the new log rows are
            // written in one transaction by saveDB.
            saveDB(redConfirms, repairRecords, invoices);
        }
        // The count equals the number of blue invoices matched, since exactly one log row is added
        // per match.
        return repairRecords.size();
    }

    private void saveDB(DynamicObject[] redConfirms, List<DynamicObject> repairRecords, DynamicObject[] invoices) {
        // TX.required keeps the three writes together. Any exception marks the transaction for
        // rollback, is logged and rethrown as a KDBizException, so either all of them persist or none do.
        try (TXHandle tx = TX.required()) {
            try {
                // Skipping an empty invoice array avoids an update call with nothing in it; the
                // confirms are still updated.
                if (invoices.length > 0) {
                    ImcSaveServiceHelper.update(invoices);
                }
                ImcSaveServiceHelper.update(redConfirms);
                if (repairRecords.size() > 0) {
                    ImcSaveServiceHelper.save(repairRecords);
                }
            } catch (Exception ex) {
                tx.markRollback();
                LOGGER.error("setRemainRedAmountFromRedConfirm saveDB error", ex);
                throw new KDBizException(ResManager.loadKDString("红字确认单的已开信息写入原蓝票失败", "DataRepairPlugin_21", "imc-sim-webapi"));
            }
        }
    }

    private void addRepairRecords(List<DynamicObject> repairRecords, DynamicObject redConfirm) {
        long redConfirmPk = redConfirm.getLong("id");
        // Despite its name, the log's invoiceno holds the confirm's primary key;
        // repairBlueInvRemainRedAmount relies on this to skip confirms already logged.
        DynamicObject log = BusinessDataServiceHelper.newDynamicObject("invsm_botp_callback_log");
        log.set("invoiceno", redConfirmPk);
        log.set("createtime", new Date());
        log.set("business", ResManager.loadKDString("将红字确认单的已开信息写入原蓝票", "DataRepairPlugin_22", "imc-sim-webapi"));
        repairRecords.add(log);
    }

    /**
     * 待开红字确认单配单时，发票明细可能未进行合并(待开红字确认单与发票明细多对多配平)
     * @param blueInvoice 红字确认单关联的原蓝票
     * @param redConfirm 待开红字确认单
     */
    private void setRemainRedAmountFromRedConfirm(DynamicObject blueInvoice, DynamicObject redConfirm) {
        // Works on a copy because getSeqItemMapFromRedConfirm merges amounts into the first item
        // of each sequence. Merging on the real confirm would change item values that saveDB later
        // writes.
        DynamicObject copyRedConfirm = BusinessDataServiceHelper.newDynamicObject("sim_red_confirm_bill");
        DynamicObjectUtil.copyDynamicObject(redConfirm, copyRedConfirm, true);
        DynamicObjectCollection items = copyRedConfirm.getDynamicObjectCollection("items");
        Map<Long, DynamicObject> seqItemMap = getSeqItemMapFromRedConfirm(items);
        DynamicObjectCollection oriInvoiceItems = blueInvoice.getDynamicObjectCollection("items");
        // 蓝票明细序号从0开始时，按红字确认单从1开始的序号对齐
        long firstSeq = oriInvoiceItems.get(0).getLong("seq");
        // Requires at least one blue item, because get(0) is read unconditionally. Example: blue
        // items with seq 0, 1, 2 line up with confirm originseq 1, 2, 3; if the blue seq already
        // starts at 1, no shift is applied.
        int seqAddNum = firstSeq == 0 ? 1 : 0;
        BigDecimal totalRemainAmount = BigDecimal.ZERO;
        BigDecimal totalRemainTax = BigDecimal.ZERO;
        HashMap<Long, Long> seqBlueInvoiceItemPkMap = new HashMap<>();
        for (DynamicObject oriInvoiceItem : oriInvoiceItems) {
            Long redConfirmBlueItemSeq = oriInvoiceItem.getLong("seq") + seqAddNum;
            DynamicObject redItem = seqItemMap.get(redConfirmBlueItemSeq);
            if (redItem != null) {
                // 蓝票明细关联待开红字确认单明细
                seqBlueInvoiceItemPkMap.put(redConfirmBlueItemSeq, oriInvoiceItem.getLong("id"));
                // The red amount and tax are added to the blue item's remaining values. Example:
                // remaining amount 100 with a merged red amount of -30 gives 70.
                BigDecimal itemRemainRedAmount = oriInvoiceItem.getBigDecimal("itemremainredamount").add(redItem.getBigDecimal("amount"));
                BigDecimal itemRemainRedTax = oriInvoiceItem.getBigDecimal("itemremainredtax").add(redItem.getBigDecimal("tax"));
                BigDecimal redNum = redItem.getBigDecimal("num");
                BigDecimal oriNum = oriInvoiceItem.getBigDecimal("num");
                BigDecimal itemRemainRedNum = oriInvoiceItem.getBigDecimal("itemremainrednum");
                // When no remaining quantity is stored yet, the count starts from the blue item's
                // own quantity. Example: num 10 with remaining 0 becomes 10, and a red num of -4
                // then leaves 6.
                if (MathUtils.isNullOrZero(itemRemainRedNum) && MathUtils.isNotZero(oriNum)) {
                    itemRemainRedNum = oriNum;
                }
                if (MathUtils.isNotZero(redNum)) {
                    itemRemainRedNum = itemRemainRedNum.add(redNum);
                }
                oriInvoiceItem.set("itemremainredamount", itemRemainRedAmount);
                oriInvoiceItem.set("itemremainredtax", itemRemainRedTax);
                oriInvoiceItem.set("itemremainrednum", itemRemainRedNum);
            }
            // The totals include every blue item, matched or not, so the header reflects the whole
            // invoice and not just the lines touched here.
            totalRemainAmount = totalRemainAmount.add(oriInvoiceItem.getBigDecimal("itemremainredamount"));
            totalRemainTax = totalRemainTax.add(oriInvoiceItem.getBigDecimal("itemremainredtax"));
        }
        setOriginalItemPk2RedConfirm(redConfirm, seqBlueInvoiceItemPkMap);
        blueInvoice.set("remainredamount", totalRemainAmount);
        blueInvoice.set("canredtaxamount", totalRemainTax);
        // A remaining total of exactly zero sets invoicestatus to "3"; any other total leaves the
        // status unchanged.
        if (MathUtils.isZero(totalRemainAmount)) {
            blueInvoice.set("invoicestatus", "3");
        }
    }

    /**
     * 先把待开的红字确认单明细基于序号做参照
     * @param items 红字确认单明细
     * @return 序号: 明细行
     */
    private Map<Long, DynamicObject> getSeqItemMapFromRedConfirm(DynamicObjectCollection items) {
        Map<Long, DynamicObject> seqItemMap = new HashMap<>();
        for (DynamicObject item : items) {
            // Keys items by originseq. Later items with the same sequence are folded into the
            // first by summing amount, tax and num. Example: two items with originseq 2 and
            // amounts -10 and -5 become one entry of -15.
            Long originalInvoiceSeq = item.getLong("originseq");
            DynamicObject redConfirmItem = seqItemMap.get(originalInvoiceSeq);
            if (redConfirmItem == null) {
                seqItemMap.put(originalInvoiceSeq, item);
                continue;
            }
            // 有合并的可能，先合并
            redConfirmItem.set("amount", redConfirmItem.getBigDecimal("amount").add(item.getBigDecimal("amount")));
            redConfirmItem.set("tax", redConfirmItem.getBigDecimal("tax").add(item.getBigDecimal("tax")));
            redConfirmItem.set("num", redConfirmItem.getBigDecimal("num").add(item.getBigDecimal("num")));
        }
        return seqItemMap;
    }

    /**
     * Writes onto the real confirm's items, not the merged copy, so every item sharing a sequence
     * gets the same blue item id. Items whose sequence matched nothing keep their current
     * originalinvoiceitemid.
     */
    private void setOriginalItemPk2RedConfirm(DynamicObject redConfirm, HashMap<Long, Long> seqBlueInvoiceItemPkMap) {
        DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
        for (DynamicObject redConfirmItem : redConfirmItems) {
            long oriSeq = redConfirmItem.getLong("originseq");
            Long blueItemPk = seqBlueInvoiceItemPkMap.get(oriSeq);
            if (null != blueItemPk) {
                redConfirmItem.set("originalinvoiceitemid", blueItemPk);
            }
        }
    }

    /**
     * field names the invoice column that is echoed into bigtext, for example fileurl or
     * snapshoturl.
     */
    private void createAndFileUrl(String field) {
        String invoiceCode = (String) this.getModel().getValue("invoicecode");
        String invoiceNo = (String) this.getModel().getValue("invoiceno");
        // Numbers are split on commas and all share the one invoice code; the set removes
        // duplicates for the missing-number check.
        String[] invoiceNos = invoiceNo.split(",");
        HashSet<String> invoiceNoSet = new HashSet<>();
        Collections.addAll(invoiceNoSet, invoiceNos);
        QFilter[] filters = new QFilter("invoicecode", "=", invoiceCode).and("invoiceno", "in", invoiceNos).toArray();
        DynamicObject[] invoices = BusinessDataServiceHelper.load("sim_vatinvoice",
                PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                filters);
        Set<String> dbInvoiceNoSet = Arrays.stream(invoices)
                .map(o -> o.getString("invoiceno"))
                .collect(Collectors.toSet());
        ArrayList<String> noQueryedList = new ArrayList<>();
        for (String s : invoiceNoSet) {
            if (!dbInvoiceNoSet.contains(s)) {
                noQueryedList.add(s);
            }
        }
        // If any entered number is not found, the routine stops before any sync or push runs and
        // lists the missing numbers.
        if (noQueryedList.size() > 0) {
            this.getView().showErrorNotification(String.format(
                    ResManager.loadKDString("发票号码%s没有找到发票", "DataRepairPlugin_15", "imc-sim-webapi"),
                    JSONObject.toJSONString(noQueryedList)));
            return;
        }
        // Collected before the sync and push calls, so it reflects ofdstatus as loaded.
        ArrayList<Object> ofdFailList = new ArrayList<>();
        for (DynamicObject invoice : invoices) {
            if (!"1".equals(invoice.getString("ofdstatus"))) {
                ofdFailList.add(invoice.getString("invoiceno"));
            }
        }

        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject invoice : invoices) {
            // If uploadismcstatus is set and not "0", a sync by orderno runs only when ofdstatus
            // is not "1". Otherwise the invoice is pushed to ISMC with the flag true.
            if (!StringUtils.isEmpty(invoice.getString("uploadismcstatus")) &&
                    !"0".equals(invoice.get("uploadismcstatus"))) {
                if (!"1".equals(invoice.getString("ofdstatus"))) {
                    ArrayList<JSONObject> jsonObjects = new ArrayList<>();
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("orderno", invoice.getString("orderno"));
                    jsonObjects.add(jsonObject);
                    InvoiceIsmcSyncToImcService.executeSyncIsmcInvoice(jsonObjects, null);
                }
            } else {
                ImcPushInvoiceToIsmcService.componentInvoicePushToISMCRequest(invoice, true);
            }
            invoiceMap.put(invoice.getString("invoiceno"), invoice);
        }

        // Output follows the entered order with one line per number, so a duplicated input number
        // prints its value twice.
        StringBuilder textBuilder = new StringBuilder();
        for (String currentInvoiceNo : invoiceNos) {
            DynamicObject invoice = invoiceMap.get(currentInvoiceNo);
            textBuilder.append(invoice.getString(field)).append(System.lineSeparator());
        }
        this.getModel().setValue("bigtext", textBuilder.toString());
        // Shown as an error notification every time, even when the list is empty.
        this.getView().showErrorNotification(String.format(ResManager.loadKDString("版式文件没有生成的：%1$s", "DataRepairPlugin_18", "imc-sim-webapi"), JSONObject.toJSONString(ofdFailList)));
    }

    private void batchRepairRemainAmount() {
        // Uses the same start, end, invoice type and buyer type criteria as the time-period
        // repair.
        DynamicObject[] invoices = queryTimePeriodInvoice();
        for (DynamicObject invoice : invoices) {
            IssueInvoiceService.setBlueInvoiceRemainRedAmount(invoice);
        }
        // All invoices are written in one update after each has been recomputed in memory.
        SaveServiceHelper.update(invoices);
        this.getView().showSuccessNotification(ResManager.loadKDString("修复成功", "DataRepairPlugin_23", "imc-sim-webapi"));
    }

    private void timePeriodCreatePdf() throws InterruptedException {
        DynamicObject[] invoiceArray = queryTimePeriodInvoice();
        //保存所有的发票数据到修复表里
        List<DynamicObject> needRepairInvoices = saveAllInvoice(invoiceArray);

        // Starts as the number of invoices newly registered by saveAllInvoice, not the number
        // found by the query.
        int allSize = needRepairInvoices.size();
        int successSize = 0;
        List<String> invoiceNos = new ArrayList<>();
        //修复数据，重新生成PDF和ofd
        int count = 0;
        for (DynamicObject invoice : needRepairInvoices) {
            //每50条休眠500毫秒
            if (++count == 50) {
                Thread.sleep(500L);
                count = 0;
            }
            MsgResponse response = DataRepairHelper.recreateInvoiceFile(invoice);
            String errorCode = response.getErrorCode();
            // A DATA_NOT_FOUND response lowers the total instead of counting as a failure; any
            // other non-success code counts as a failure.
            if (DATA_NOT_FOUND.equals(errorCode)) {
                allSize--;
                continue;
            }
            if (ErrorType.SUCCESS.getCode().equals(errorCode)) {
                String invoiceInfo = invoice.getString("invoicecode") + invoice.getString("invoiceno");
                invoiceNos.add(invoiceInfo);
                successSize++;
            }
        }
        LOGGER.info(String.format("发票信息：%s,完成发票云数据修复和税控系统云数据修复，并发送税控系统云重新生成发票文件的消息", JSONObject.toJSONString(invoiceNos)));
        // Example: 120 registered, 2 not found and 100 successes show total 118, success 100,
        // failure 18.
        getView().showSuccessNotification(
                String.format(ResManager.loadKDString("数据修复总数：%1$s,成功：%2$s,失败：%3$s", "DataRepairPlugin_12", "imc-sim-webapi"),
                        allSize, successSize,
                        allSize - successSize)
        );
    }

    private DynamicObject[] queryTimePeriodInvoice() {
        Object startTime = this.getModel().getValue("starttime");
        Object endTime = this.getModel().getValue("endtime");
        Object invoiceType = this.getModel().getValue("invoicetype");
        Object buyerType = this.getModel().getValue("buyertype");
        // All four criteria are required; the first missing one throws and nothing is queried.
        if (null == startTime) {
            throw new KDBizException(ResManager.loadKDString("开始时间必填", "DataRepairPlugin_0", "imc-sim-webapi"));
        }
        if (null == endTime) {
            throw new KDBizException(ResManager.loadKDString("结束时间必填", "DataRepairPlugin_1", "imc-sim-webapi"));
        }
        if (StringUtils.isBlank(invoiceType)) {
            throw new KDBizException(ResManager.loadKDString("发票类型必填", "DataRepairPlugin_2", "imc-sim-webapi"));
        }
        if (StringUtils.isBlank(buyerType)) {
            throw new KDBizException(ResManager.loadKDString("数据来源必填", "DataRepairPlugin_3", "imc-sim-webapi"));
        }

        // Issue time is a half-open range: a start time is included and an end time is excluded.
        QFilter filter = new QFilter("issuetime", ">=", startTime).and("issuetime", "<", endTime)
                .and("invoicetype", "=", invoiceType)
                .and("buyertype", "=", buyerType);
        // Loads only the listed header and item fields that the callers read, not the full
        // invoice.
        return BusinessDataServiceHelper.load(
                "sim_vatinvoice",
                String.join(",",
                        "invoicecode", "invoiceno", "skm", "checkcode", "orderno", "orgid",
                        "issuesource", "invoiceamount", "invoicestatus",
                        "remainredamount", "canredtaxamount", "invoiceamount", "totaltax",
                        "items.itemremainredamount","items.itemremainredtax", "items.itemremainrednum",
                        "items.rowtype", "items.amount", "items.tax", "items.num"
                        ),
                filter.toArray()
        );
    }

    private List<DynamicObject> saveAllInvoice(DynamicObject[] invoiceArray) {
        // Indexes the found invoices by primary key, so already-registered ones can be removed by
        // the repair rows' invoicepk.
        ArrayList<Object> repairPks = new ArrayList<>();
        HashMap<Object, DynamicObject> invoiceMap = new HashMap<>();
        for (DynamicObject invoice : invoiceArray) {
            repairPks.add(invoice.getPkValue());
            invoiceMap.put(invoice.getPkValue(), invoice);
        }
        DynamicObject[] repairArray = BusinessDataServiceHelper.load("sim_repair_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"),
                new QFilter("invoicepk", "in", repairPks.toArray()).toArray());
        // 已在修复表中的发票不再处理
        for (DynamicObject object : repairArray) {
            // Any invoice that already has a repair row, whatever its business type, is left out
            // of this batch and of the returned list.
            invoiceMap.remove(object.get("invoicepk"));
        }
        ArrayList<DynamicObject> repairInvoices = new ArrayList<>();
        ArrayList<DynamicObject> needRepairInvoices = new ArrayList<>();
        // Iterates a HashMap, so the repair order does not follow the query order.
        for (Map.Entry<Object, DynamicObject> entry : invoiceMap.entrySet()) {
            DynamicObject invoice = entry.getValue();
            String orderNo = invoice.getString("orderno");
            // Invoices without an order number are only logged; they are neither registered nor
            // repaired.
            if (StringUtils.isBlank(orderNo)) {
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s", invoice.getString("invoicecode"), invoice.getString("invoiceno")));
                continue;
            }
            DynamicObject repair = BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode", invoice.get("invoicecode"));
            repair.set("invoiceno", invoice.get("invoiceno"));
            repair.set("invoicepk", invoice.getPkValue());
            repair.set("orderno", orderNo);
            repair.set("businesstype", "1");
            repairInvoices.add(repair);
            needRepairInvoices.add(invoice);
        }
        if (repairInvoices.size() > 0) {
            // Repair rows are saved in one call before any file is regenerated, so they exist even
            // if later steps fail.
            SaveServiceHelper.save(repairInvoices.toArray(new DynamicObject[0]));
        }
        return needRepairInvoices;
    }


    /**
     * Registers the repair before recreating the file, so a failed recreation still leaves a
     * repair row. Only the first invoice returned by checkData is used.
     */
    private void createInvoiceFile() {
        try {
            LOGGER.info("DataRepairPlugincreatePaperInvoice_start");
            // Sets the sim_repair_invoice cache marker before any validation; this method does not
            // remove it.
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            // 校验输入并查询发票
            DynamicObject[] array = checkData();

            //保存修复发票数据
            saveRepairData(array[0], RECREATE_PAPER_INVOICE);
            //修复数据
            MsgResponse response = DataRepairHelper.recreateInvoiceFile(array[0]);
            //是否修复成功提示
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13", "imc-sim-webapi"), e.getMessage()));
        }
    }

    private void createPdf() {
        try {
            LOGGER.info("DataRepairPlugincreatePdf_start");
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            // 校验输入并查询发票
            DynamicObject[] array = checkData();
            // Only issue sources "1" and "2" are accepted; any other value throws and is shown
            // through the catch below.
            String issueSource = array[0].getString("issuesource");
            if (!"1".equals(issueSource) && !"2".equals(issueSource)){
                throw new KDBizException(ResManager.loadKDString("税控盘或则金税盘开具的发票才可以进行此类型的修复", "DataRepairPlugin_7", "imc-sim-webapi"));
            }
            //修复数据
            MsgResponse response = DataRepairHelper.repairImcAndIsmcData(array[0]);
            //保存修复发票数据
            saveRepairData(array[0], PDF_RECREATE);
            showStatus(response);
        } catch (Exception e) {
            LOGGER.error("createPdfError:" + e.getMessage(), e);
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13", "imc-sim-webapi"), e.getMessage()));
        }
    }

    private void showStatus(MsgResponse response) {
        if (ErrorType.SUCCESS.getCode().equals(response.getErrorCode())) {
            // On success the marker is written again; on failure the response's error message is
            // shown.
            CacheHelper.put("sim_repair_invoice", "sim_repair_invoice");
            this.getView().showSuccessNotification(ResManager.loadKDString("数据修复成功，请稍后查看发票文件的生成情况", "DataRepairPlugin_8", "imc-sim-webapi"));
        } else {
            this.getView().showErrorNotification(String.format(ResManager.loadKDString("数据修复失败：%s", "DataRepairPlugin_13", "imc-sim-webapi"), response.getErrorMsg()));
        }
    }

    private void saveRepairData(DynamicObject object, String businessType) {
        DynamicObject[] repairArray = BusinessDataServiceHelper.load("sim_repair_invoice", PropertieUtil.getAllPropertiesSplitByComma("sim_repair_invoice"),
                new QFilter("invoicepk", "=", object.getPkValue()).toArray());
        // Inserts only when no repair row exists for this invoice pk, so an existing row keeps its
        // original businesstype.
        if (repairArray.length == 0) {
            String orderNo = object.getString("orderno");
            if (StringUtils.isBlank(orderNo)) {
                LOGGER.info(String.format("invoiceOrderNoIsEmpty,invoiceCode:%s,invoiceNo:%s", object.getString("invoicecode"), object.getString("invoiceno")));
                return;
            }
            DynamicObject repair = BusinessDataServiceHelper.newDynamicObject("sim_repair_invoice");
            repair.set("invoicecode", object.get("invoicecode"));
            repair.set("invoiceno", object.get("invoiceno"));
            repair.set("invoicepk", object.getPkValue());
            repair.set("orderno", orderNo);
            repair.set("businesstype", businessType);
            SaveServiceHelper.save(new DynamicObject[]{repair});
        }

    }

    private DynamicObject[] checkData() {
        Object invoiceCode = this.getModel().getValue("invoicecode");
        Object invoiceNo = this.getModel().getValue("invoiceno");
        Object businessType = this.getModel().getValue("businesstype");

        // Code and number are both required. The query below can return several invoices, and
        // callers use the first one only.
        if (StringUtils.isBlank(invoiceCode) || StringUtils.isBlank(invoiceNo)) {
            throw new KDBizException(ResManager.loadKDString("发票代码、发票号码必填", "DataRepairPlugin_9", "imc-sim-webapi"));
        }

        DynamicObject[] array = BusinessDataServiceHelper.load("sim_vatinvoice", PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                new QFilter("invoicecode", "=", invoiceCode)
                        .and(new QFilter("invoiceno", "=", invoiceNo)).toArray());
        if (array.length == 0) {
            throw new KDBizException(ResManager.loadKDString("系统里没有找到对应的发票", "DataRepairPlugin_10", "imc-sim-webapi"));
        }

        // Checked after the query, so an unknown invoice is reported before a missing business
        // type.
        if (StringUtils.isBlank(businessType)) {
            throw new KDBizException(ResManager.loadKDString("业务类型必选", "DataRepairPlugin_11", "imc-sim-webapi"));
        }

        return array;
    }

    /**
     * 为匹配推送且缺少明细的红字确认单，根据匹配单和原蓝票补全明细
     */
    private void repairRedConfirm() {
        String redConfirmBillNos = (String) getModel().getValue("redconfirmbillno");
        if (StringUtils.isBlank(redConfirmBillNos)) {
            getView().showTipNotification(ResManager.loadKDString("红字确认单编号必填。", "DataRepairPlugin_24", "imc-sim-webapi"));
            return;
        }
        // Numbers are comma-separated. This first load fetches only the fields needed for
        // screening; the confirm is reloaded in full before items are added.
        String[] redConfirmBillNoArr = redConfirmBillNos.split(",");
        DynamicObject[] redConfirms = BusinessDataServiceHelper.load("sim_red_confirm_bill",
                String.join(",", "number", "source", "items.goodsname", "originalinvoicecode", "originalinvoiceno"),
                new QFilter("number", QCP.in, redConfirmBillNoArr).toArray());
        if (redConfirms.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("红字确认单不存在。", "DataRepairPlugin_25", "imc-sim-webapi"));
            return;
        }
        // 原蓝票明细缓存
        Map<String, Map<Object, DynamicObject>> blueInvoiceItemMap = new HashMap<>(16);
        // 匹配单缓存
        Map<Object, Map<Object, Map<Object, DynamicObject>>> matchBillMap = new HashMap<>(16);
        // 提示
        List<String> message = new ArrayList<>(redConfirms.length);
        for (DynamicObject redConfirm : redConfirms) {
            // 非匹配推送
            String source = redConfirm.getString("source");
            // Only source "10" is repaired; every other confirm gets a message and is skipped.
            if (!"10".equals(source)) {
                message.add(String.format(ResManager.loadKDString("红字确认单编号%s非匹配推送。", "DataRepairPlugin_26", "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            // 已经组装过明细的不再处理
            DynamicObjectCollection items = redConfirm.getDynamicObjectCollection("items");
            // Confirms that already have items are skipped, so a rerun does not append duplicate
            // rows.
            if (items.size() > 0) {
                message.add(String.format(ResManager.loadKDString("红字确认单编号%s存在明细。", "DataRepairPlugin_27", "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            // 匹配单关联关系
            DynamicObjectCollection matchBillInvRelations = QueryServiceHelper.query("sim_match_inv_relation",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_match_inv_relation"),
                    new QFilter("tbillid", QCP.equals, redConfirm.getPkValue()).toArray());
            // The first relation row's sbillid is used as the matching bill for every relation of
            // this confirm. Without relation rows no matching bill is found.
            long matchBillId = matchBillInvRelations.isEmpty() ? 0L : matchBillInvRelations.get(0).getLong("sbillid");
            // 匹配单匹配信息
            Map<Object, Map<Object, DynamicObject>> matchItemMap = getMatchBill(matchBillId, matchBillMap);
            if (matchItemMap == null) {
                message.add(String.format(ResManager.loadKDString("红字确认单编号%s对应匹配单不存在。", "DataRepairPlugin_28", "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            // 蓝票明细信息
            Map<Object, DynamicObject> blueItemMap = getBlueItemMap(redConfirm, blueInvoiceItemMap);
            if (blueItemMap == null) {
                message.add(String.format(ResManager.loadKDString("红字确认单编号%s对应原蓝票不存在。", "DataRepairPlugin_29", "imc-sim-webapi"),
                        redConfirm.getString("number")));
                continue;
            }
            // Reloaded in full because the screening load holds only a few fields; this instance
            // receives the new items and is saved.
            redConfirm = BusinessDataServiceHelper.loadSingle(redConfirm.getPkValue(), "sim_red_confirm_bill");
            DynamicObjectCollection redConfirmItems = redConfirm.getDynamicObjectCollection("items");
            // 数据组装
            for (DynamicObject relation : matchBillInvRelations) {
                long sDetailId = relation.getLong("sdetailid");
                long sSubDetailid = relation.getLong("ssubdetailid");
                // 原匹配单明细行
                Map<Object, DynamicObject> oriItemMap = matchItemMap.get(sDetailId);
                if (oriItemMap == null) {
                    message.add(String.format(ResManager.loadKDString("红字确认单编号%s未找到匹配单对应的原蓝票明细集合信息。", "DataRepairPlugin_30", "imc-sim-webapi"),
                            redConfirm.getString("number")));
                    continue;
                }
                DynamicObject oriItem = oriItemMap.get(sSubDetailid);
                if (oriItem == null) {
                    message.add(String.format(ResManager.loadKDString("红字确认单编号%s未找到匹配单对应的原蓝票信息。", "DataRepairPlugin_31", "imc-sim-webapi"),
                            redConfirm.getString("number")));
                    continue;
                }
                DynamicObject invoiceItem = blueItemMap.get(oriItem.getLong("oriitemid"));
                if (invoiceItem == null) {
                    message.add(String.format(ResManager.loadKDString("红字确认单编号%s未找到原蓝票明细信息。", "DataRepairPlugin_32", "imc-sim-webapi"),
                            redConfirm.getString("number")));
                    continue;
                }
                // 从蓝票拷贝数据
                DynamicObject confirmItem = redConfirmItems.addNew();
                // The new row starts as a copy of the blue item; the lines after it override the
                // key, tax code, row type, sequence, amounts and the link.
                DynamicObjectUtil.copyDynamicObject(invoiceItem, confirmItem, false, true, true);
                // 主键取关联关系中的目标明细id
                confirmItem.set("id", relation.get("tdetailid"));
                // 重新设置税收编码
                confirmItem.set("taxratecodeid", TaxClassCodeCheckHelper.geTaxCode(invoiceItem.getString("goodscode")));
                confirmItem.set("rowtype", "0");
                confirmItem.set("originseq", oriItem.get("oriitemseq"));
                // Amounts are the matched original amounts negated. Example: amount 100 and tax 13
                // give amount -100, tax -13 and taxamount -113.
                BigDecimal amount = oriItem.getBigDecimal("oriitemamount").negate();
                confirmItem.set("amount", amount);
                BigDecimal tax = oriItem.getBigDecimal("oriitemtax").negate();
                confirmItem.set("tax", tax);
                confirmItem.set("taxamount", amount.add(tax));
                confirmItem.set("originalinvoiceitemid", oriItem.get("oriitemid"));
                // 销售折扣只填金额不填数量
                if (RedConfirmBillRedReasonEnum.SALES_DISCOUNTS.getCode().equals(redConfirm.getString("redreason"))) {
                    confirmItem.set("num", BigDecimal.ZERO);
                    confirmItem.set("unitprice", BigDecimal.ZERO);
                    confirmItem.set("taxunitprice", BigDecimal.ZERO);
                } else {
                    // 计算数量
                    calcUnitPriceAndNum(oriItem, confirmItem);
                }
            }
            // 保存
            ImcSaveServiceHelper.save(redConfirm);
            // 提示
            message.add(String.format(ResManager.loadKDString("红字确认单编号%s修复成功。", "DataRepairPlugin_33", "imc-sim-webapi"),
                    redConfirm.getString("number")));
        }
        if (CollectionUtils.isNotEmpty(message)) {
            // Every collected message is joined one per line into a single notification, with
            // 10000 passed as the display argument.
            getView().showTipNotification(String.join(System.lineSeparator(), message), 10000);
        }
    }

    /**
     * 计算单价和数量，参照匹配单
     * @param oriItem 匹配单原蓝票明细
     * @param redInvoiceOrRedConfirmItem 红字发票明细或者红字确认单明细
     */
    private void calcUnitPriceAndNum(DynamicObject oriItem, DynamicObject redInvoiceOrRedConfirmItem) {
        // The quantity is the negated matched quantity, e.g. 5 becomes -5; a zero or null quantity
        // is stored as is and no price check runs.
        BigDecimal num = oriItem.getBigDecimal("oriitemnum").negate();
        redInvoiceOrRedConfirmItem.set("num", num);
        // 0或者null的不计算
        if (!MathUtils.isNullOrZero(num)) {
            // 不含税的比较和回填
            BigDecimal unitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("unitprice");
            BigDecimal amount = redInvoiceOrRedConfirmItem.getBigDecimal("amount");
            // If BigDecimalUtil.compare with tolerance DIFF_01 holds for quantity times the copied
            // unit price against the amount, the quantity is recomputed from the amount and unit
            // price.
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, unitPrice), amount, InvoiceConstant.DIFF_01)) {
                num = UnitPriceHelper.calcNum(amount, unitPrice);
                redInvoiceOrRedConfirmItem.set("num", num);
            }
            // 含税同上
            BigDecimal taxUnitPrice = redInvoiceOrRedConfirmItem.getBigDecimal("taxunitprice");
            BigDecimal taxAmount = redInvoiceOrRedConfirmItem.getBigDecimal("taxamount");
            // The tax-inclusive check uses the quantity that may have just been recomputed, so
            // this step must stay after the first one; only taxunitprice is replaced here.
            if (BigDecimalUtil.compare(BigDecimalUtil.multiply(num, taxUnitPrice), taxAmount, InvoiceConstant.DIFF_01)) {
                redInvoiceOrRedConfirmItem.set("taxunitprice", PriceHelper.calcPriceOrNum(taxAmount, num, true));
            }
        }
    }

    /**
     * 根据原蓝票查询蓝票明细
     * @param redConfirm 红字确认单
     * @param blueInvoiceItemMap 蓝票明细集合
     * @return 原蓝票明细id: 原蓝票明细行
     */
    private Map<Object, DynamicObject> getBlueItemMap(DynamicObject redConfirm, Map<String, Map<Object, DynamicObject>> blueInvoiceItemMap) {
        String oriInvoiceCode = redConfirm.getString("originalinvoicecode");
        String oriInvoiceNo = redConfirm.getString("originalinvoiceno");
        // The cache key joins code and number with "_". A blue invoice that is not found is not
        // cached, so it is queried again for each confirm that needs it.
        String key = oriInvoiceCode + '_' + oriInvoiceNo;
        Map<Object, DynamicObject> blueItemMap = blueInvoiceItemMap.get(key);
        if (blueItemMap == null) {
            DynamicObject blueInvoice = BusinessDataServiceHelper.loadSingle("sim_vatinvoice",
                    PropertieUtil.getAllPropertiesSplitByComma("sim_vatinvoice", true),
                    InvoiceQFilterUtil.getInvoiceByCodeAndNo(oriInvoiceCode, oriInvoiceNo).toArray());
            if (blueInvoice != null) {
                DynamicObjectCollection invoiceItems = blueInvoice.getDynamicObjectCollection("items");
                // Maps blue item pk to item; if two items have the same pk, the first one is kept.
                blueItemMap = invoiceItems.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v -> v, (v1,v2) -> v1));
                blueInvoiceItemMap.put(key, blueItemMap);
            }
        }
        return blueItemMap;
    }

    /**
     * 根据原匹配单id查询匹配单信息
     * @param matchBillId 原匹配单id
     * @param matchBillMap 匹配单缓存
     * @return 原蓝票明细id: 原蓝票明细集合id: 原蓝票明细集合行
     */
    private Map<Object, Map<Object, DynamicObject>> getMatchBill(long matchBillId, Map<Object, Map<Object, Map<Object, DynamicObject>>> matchBillMap) {
        Map<Object, Map<Object, DynamicObject>> matchItemMap = matchBillMap.get(matchBillId);
        if (matchItemMap == null) {
            // The first load passes an empty field list and only checks that the id exists; the
            // full bill is then loaded by its primary key.
            DynamicObject matchBill = BusinessDataServiceHelper.loadSingle("sim_match_bill", "",
                    new QFilter("id", QCP.equals, matchBillId).toArray());
            if (matchBill != null) {
                // 首次查询只确认存在，重新加载完整的匹配单
                matchBill = BusinessDataServiceHelper.loadSingle(matchBill.getPkValue(), "sim_match_bill");
                // Builds original-bill row pk to (sub-row pk to sub-row). A missing bill returns
                // null and is not cached, so it is looked up again for the next confirm.
                matchItemMap = matchBill.getDynamicObjectCollection("sim_original_bill_item").stream()
                        .collect(Collectors.toMap(DataEntityBase::getPkValue, v -> {
                                    DynamicObjectCollection subentryentity = v.getDynamicObjectCollection("subentryentity");
                                    return subentryentity.stream().collect(Collectors.toMap(DataEntityBase::getPkValue, v1 -> v1, (v1, v2) -> v1));
                                },
                                (v1, v2) -> v1));
                matchBillMap.put(matchBillId, matchItemMap);
            }
        }
        return matchItemMap;
    }

    /**
     * 红字确认单已使用导致不可开具，重新查询状态
     * 查询到红字确认单已开具时，将对应的开票失败数据更新为开具成功
     */
    private void repairRedInvoiceAndConfirm() {
        // The filter matches the invoice result text exactly, so a custom reason must equal the
        // stored failure text word for word.
        String failReason = (String) getModel().getValue("failreason");
        // 未填写时使用默认失败原因
        if (StringUtils.isBlank(failReason)) {
            failReason = "红字确认单已使用，不可开具。请先申请新的红字确认单。";
        }
        // Selects failed electronic invoices with a negative invoice amount whose result equals
        // the reason; entered confirm numbers narrow the selection by infocode.
        QFilter qFilter = new QFilter("result", "=", failReason)
                // 只处理开票失败的
                .and("issuestatus", "=", IssueStatusEnum.failed.getCode())
                // 只处理红字发票
                .and("invoiceamount", "<", BigDecimal.ZERO)
                .and("invoicetype", "in", InvoiceUtils.getAllEInvoiceType());
        String redConfirmBillNos = (String) getModel().getValue("redconfirmbillno");
        if (StringUtils.isNotBlank(redConfirmBillNos)) {
            String[] redConfirmBillNoArr = redConfirmBillNos.split(",");
            qFilter.and("infocode", "in", redConfirmBillNoArr);
        }
        DynamicObject[] invoiceArr = BusinessDataServiceHelper.load("sim_vatinvoice",
                String.join(",", "salertaxno", "salername", "infocode"),
                qFilter.toArray());
        if (invoiceArr.length == 0) {
            getView().showTipNotification(ResManager.loadKDString("未查询到要修复的待开数据。", "DataRepairPlugin_34", "imc-sim-webapi"));
            return;
        }
        List<String> message = new ArrayList<>(invoiceArr.length);
        // One async-invoice object is shared across the loop; its invoiceno and issuetime are
        // overwritten for each invoice before the success handler runs.
        DynamicObject asyncInvoice = BusinessDataServiceHelper.newDynamicObject("sim_async_issue_invoice");
        LqAsyncIssueHandlerImpl lqAsyncIssueHandler = new LqAsyncIssueHandlerImpl();
        InvoiceNoService invoiceNoService = new InvoiceNoService();
        for (DynamicObject invoice : invoiceArr) {
            String taxNo = invoice.getString("salertaxno");
            String redConfirmBillNo = invoice.getString("infocode");
            // setNsrsbh and setXsfnsrsbh both take salertaxno; with page number 1 and page size 1,
            // only the first returned record is checked.
            RedConfirmDownloadHeadRequest lqRequest = new RedConfirmDownloadHeadRequest();
            lqRequest.setNsrsbh(taxNo);
            lqRequest.setYhjslx("0");
            lqRequest.setXsfmc(invoice.getString("salername"));
            lqRequest.setXsfnsrsbh(taxNo);
            lqRequest.setHzfpxxqrdbh(redConfirmBillNo);
            lqRequest.setPageNumber(1);
            lqRequest.setPageSize(1);
            try {
                DynamicObject redConfirmBill = BusinessDataServiceHelper.loadSingle("sim_red_confirm_bill", "uploaddate",
                        new QFilter("number", QCP.equals, redConfirmBillNo).toArray());
                // When the local confirm has an upload date, the query window runs from the start
                // of the day before to the start of the day after. Example: an upload at 10:30
                // gives a two-day window around that day.
                if (null != redConfirmBill && (redConfirmBill.getDate("uploaddate") != null)) {
                    Date lrrq = DateUtils.getDayStart(redConfirmBill.getDate("uploaddate"));
                    lqRequest.setLrrqq(DateUtils.addDay(lrrq, -1));
                    lqRequest.setLrrqz(DateUtils.addDay(lrrq, 1));
                }
                RedConfirmDownloadHeadResponse lqResponse = RedConfirmBillHelper.queryRedConfirmListByLq(lqRequest);
                List<RedConfirmDownloadHeadItem> lqList = lqResponse.getList();
                if (CollectionUtils.isNotEmpty(lqList)) {
                    RedConfirmDownloadHeadItem redConfirmDownloadHeadItem = lqList.get(0);
                    // The returned record must carry the same confirm number as the invoice's
                    // infocode; otherwise nothing is changed.
                    if (!redConfirmDownloadHeadItem.getHzfpxxqrdbh().equals(invoice.getString("infocode"))) {
                        message.add(String.format(ResManager.loadKDString("红字确认单编号%s修复失败，红字确认单编号不匹配", "DataRepairPlugin_35", "imc-sim-webapi"), invoice.getString("infocode")));
                    } else if (!StringUtils.isBlank(redConfirmDownloadHeadItem.getHzfphm()) && !StringUtils.isBlank(redConfirmDownloadHeadItem.getHzkprq())) {
                        asyncInvoice.set("invoiceno", redConfirmDownloadHeadItem.getHzfphm());
                        asyncInvoice.set("issuetime", DateUtils.handleDate(redConfirmDownloadHeadItem.getHzkprq()));
                        // 处理发票成功
                        lqAsyncIssueHandler.handleLqptInvoiceSuccess(invoice, asyncInvoice);
                        // 记录发票号码开具成功
                        invoiceNoService.invoiceSuccess(taxNo, redConfirmDownloadHeadItem.getHzfphm());
                        message.add(String.format(ResManager.loadKDString("红字确认单编号%1$s修复成功，发票号码:%2$s。", "DataRepairPlugin_37", "imc-sim-webapi"),
                                invoice.getString("infocode"), redConfirmDownloadHeadItem.getHzfphm()));
                    } else {
                        message.add(String.format(ResManager.loadKDString("红字确认单编号%s修复失败，红字确认单未开具", "DataRepairPlugin_36", "imc-sim-webapi"), invoice.getString("infocode")));
                    }
                } else {
                    message.add(String.format(ResManager.loadKDString("红字确认单编号%s修复失败，未查询到数据", "DataRepairPlugin_38", "imc-sim-webapi"), invoice.getString("infocode")));
                }
            } catch (Exception e) {
                message.add(String.format(ResManager.loadKDString("红字确认单编号%1$s修复失败，失败原因：%2$s", "DataRepairPlugin_39", "imc-sim-webapi"),
                        invoice.getString("infocode"), e.getMessage()));
            }
        }
        if (CollectionUtils.isNotEmpty(message)) {
            getView().showTipNotification(String.join(System.lineSeparator(), message), 10000);
        }
    }
}
