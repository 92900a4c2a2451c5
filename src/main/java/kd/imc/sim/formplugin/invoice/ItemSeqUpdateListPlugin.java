/*
 * Drives a bulk renumbering of invoice line items per seller tax number. An uploaded JSON file
 * becomes rows in sim_itemseq_update, each with a tax number, a starting invoice id, an optional
 * filter and status 0. The start button walks the selected pending rows; for each it fetches
 * batches of up to 1000 matching invoice ids above a stored cursor and hands each id to
 * ItemSeqThread on a pool of six threads. It drains the futures in groups and moves the cursor to
 * the highest finished id. Stop and progress messages pass through CacheHelper keys that the
 * buttons and the loop share.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;
import kd.imc.bdm.common.util.CacheHelper;

import org.apache.commons.lang3.StringUtils;

public class ItemSeqUpdateListPlugin extends AbstractListPlugin implements UploadListener {
	private static Log LOGGER = LogFactory.getLog(ItemSeqUpdateListPlugin.class);
	/**
	 * Static, so every instance of the plugin submits to the same six threads.
	 */
	private static ThreadPool itemSeqUpdateThreadPool = ThreadPools.newFixedThreadPool("ItemSeqUpdateListPlugin", 6);
	private static String tabId = "sim_itemseq_update";

	@Override
	public void afterCreateNewData(EventObject e) {

	}

	@Override
	public void registerListener(EventObject e) {
		Toolbar functionToolBarLeft = this.getControl("toolbarap");
		// Both listeners are needed: uploads reach afterUpload, and item clicks drive start, stop
		// and showmsg.
		functionToolBarLeft.addUploadListener(this);
		functionToolBarLeft.addItemClickListener(this);
	}

	/**
	 * 从附件中获取附件内容
	 *
	 * @param savePath 附件地址
	 * @return 附件内容
	 */
	public static byte[] getAttachmentByte(String savePath) {
		FileService service = FileServiceFactory.getAttachmentFileService();
		// try-with-resources closes the stream; an IOException is logged and yields null.
		try (InputStream inputStream = service.getInputStream(savePath)) {
			return getByte(inputStream);
		} catch (IOException e) {
			LOGGER.error("getAttachmentByte error:" + savePath, e);
			return null;
		}
	}

	/**
	 * 从文件输入流中获取文件byte
	 *
	 * @param inputStream 文件输入流
	 * @return 文件byte
	 */
	public static byte[] getByte(InputStream inputStream) {
		try (ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
			byte[] buffer = new byte[1024];
			int len;
			// Copies in 1024-byte chunks until read returns -1; the caller's stream is left open.
			while ((len = inputStream.read(buffer)) != -1) {
				bos.write(buffer, 0, len);
			}
			return bos.toByteArray();
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public void afterUpload(UploadEvent evt) {
		// Only the first uploaded file is read.
		Object[] urls = evt.getUrls();
		byte[] bytes = getAttachmentByte(urls[0].toString());
		String json = null;
		try {
			json = new String(bytes, "utf-8");
		} catch (UnsupportedEncodingException e) {
		}

		// The file must be a JSON array of objects with taxno, startid and condition; condition is
		// kept as text and parsed later by getInvoiceId.
		JSONArray array = JSONArray.parseArray(json);
		List<DynamicObject> list = new ArrayList<DynamicObject>(1000);
		for (int i = 0; i < array.size(); i++) {
			JSONObject obj = array.getJSONObject(i);
			String taxno = obj.getString("taxno");
			Long startid = obj.getLong("startid");
			String condition = obj.getString("condition");

			// Entries without taxno are dropped without notice.
			if (!StringUtils.isEmpty(taxno) ) {
				DynamicObject dobject = BusinessDataServiceHelper.newDynamicObject(tabId);
				dobject.set("taxno", taxno);
				dobject.set("startid", startid);
				dobject.set("condition", condition);
				dobject.set("status", "0");
				dobject.set("updatetime", new Date());
				list.add(dobject);
			}
		}

		SaveServiceHelper.save(list.toArray(new DynamicObject[] {}));
		FileService service = FileServiceFactory.getAttachmentFileService();
		// The upload is removed only after the rows are saved.
		service.delete(urls[0].toString());
		this.getView().showTipNotification(ResManager.loadKDString("成功", "ItemSeqUpdateListPlugin_0", "imc-sim-webapi"));
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if ("start".startsWith(evt.getItemKey())) {
			// Clearing the stop flag lets a new run proceed after an earlier stop.
			CacheHelper.remove("ItemSeqUpdateListPlugin");
			ListSelectedRowCollection selectCollection = ((IListView) this.getView()).getSelectedRows();
			Object[] pkList = selectCollection.getPrimaryKeyValues();
			update(pkList);
		}
		if ("stop".startsWith(evt.getItemKey())) {
			// The flag is read at the start of each batch in update, so the batch under way runs
			// to its end before the loop breaks; it expires after the period given to CacheHelper.
			CacheHelper.put("ItemSeqUpdateListPlugin", "stop", 10 * 60);
		}
		if ("showmsg".equals(evt.getItemKey())) {
			// Shows the taxno-pk of the invoice most recently submitted, which update keeps
			// refreshing.
			this.getView().showTipNotification(CacheHelper.get("ItemSeqUpdateListPluginId"), 5000);
		}
	}

	private void update(Object[] pkList) {
		// Only rows still at status 0 are loaded, so finished rows are not run again.
		QFilter filter = new QFilter("status", "=", "0");
		if (pkList == null || pkList.length > 0) {
			filter = filter.and(new QFilter("id", "in", pkList));
		}
		DynamicObject[] objs = BusinessDataServiceHelper.load(tabId, "id,status,updatetime,taxno,condition,startid",
				filter.toArray());
		List<Future<JSONObject>> futureList = new ArrayList<>();
		for (DynamicObject obj : objs) {
			// The cursor starts at the stored startid; getInvoiceId asks only for ids above it.
			Long maxPk = obj.getLong("startid");// 记录最大的id
			int times = 0;
			// 分批处理，直到没有待更新的发票或被手动停止
			while (true) {
				times++;
				try {
					LOGGER.info("更新序号开始{},{}" + obj.getString("taxno"), times);
					if ("stop".equals(CacheHelper.get("ItemSeqUpdateListPlugin"))) {
						LOGGER.info("更新序号停止{}" + obj.getString("taxno"));
						break;
					}
					List<Long> list = getInvoiceId(obj.getString("taxno"), maxPk, obj.getString("condition"));
					// An empty batch means no matching invoice lies above the cursor, so the row
					// is marked done with status 1.
					if (list.isEmpty()) {
						LOGGER.info("更新序号结束{}" + obj.getString("taxno"));
						obj.set("status", "1");
						obj.set("updatetime", new Date());
						break;
					}
					if (list != null && list.size() > 0) {
						int index=0;
						for (Long pk : list) {
							// Progress entry read by showmsg, kept only briefly.
							CacheHelper.put("ItemSeqUpdateListPluginId", obj.getString("taxno") + "-" + pk, 30);
							Future<JSONObject> updateFuture = itemSeqUpdateThreadPool.submit(new ItemSeqThread(pk));
							futureList.add(updateFuture);
							// Returns nonzero only when the shared list is drained: indexes 0 to 5
							// return 0, and at index 6 the seven queued futures are awaited and
							// their highest id comes back.
							Long id = wait(futureList,index++);
							maxPk = Math.max(maxPk, id);
						}
						// Passing 6 forces a final drain of whatever is still queued, so the saved
						// cursor covers the whole batch; with 9 ids, 7 are drained at index 6 and
						// the last 2 here.
						Long id=wait(futureList, 6);
						maxPk = Math.max(maxPk, id);
						// The cursor is written only after a full batch; if a drain throws, the
						// catch ends the loop with startid at the last complete batch and status
						// still 0.
						obj.set("startid", maxPk);
						obj.set("updatetime", new Date());
					}

				} catch (Exception e) {
					e.printStackTrace();
					break;
				}
			}
			// Each row is saved once, after its loop ends by completion, stop or error.
			SaveServiceHelper.save(new DynamicObject[] { obj });
		}
	}

	/**
	 * Blocks only when index is a positive multiple of 6. It then waits for every queued future,
	 * clears the list and returns the largest invoiceId, or throws when an invoice failed, so the
	 * cursor does not pass it. Otherwise it returns 0, which Math.max ignores.
	 */
	private Long wait(List<Future<JSONObject>> futureList,int index) {
		Long pk = 0L;
		if (index > 0 && (index % 6 == 0)) {
			if (!futureList.isEmpty()) {
				boolean failed = false;
				for (Future<JSONObject> future : futureList) {
					try {
						JSONObject result = future.get();
						Long id = result.getLong("invoiceId");
						failed |= !result.getBooleanValue("success");
						if (id > pk) {
							pk = id;
						}
					} catch (Exception e) {
						failed = true;
					}
				}
				futureList.clear();
				if (failed) {
					throw new KDBizException(ResManager.loadKDString("发票明细序号更新失败", "ItemSeqUpdateListPlugin_1", "imc-sim-webapi"));
				}
			}
		}
		return pk;
	}

	private List<Long> getInvoiceId(String taxNo, Long startId, String condition) {
		List<Long> list = new ArrayList<Long>(500);
		// Rows come back in ascending id order, at most 1000 per call.
		QFilter filter = new QFilter("id", ">", startId);
		filter = filter.and(new QFilter("salertaxno", "=", taxNo));
		if(!StringUtils.isEmpty(condition)) {
			JSONArray json=JSONArray.parseArray(condition);
			for(int i=0;i<json.size();i++) {
				JSONObject obj=json.getJSONObject(i);
				// Each condition element adds a clause built from property, cp and value, ANDed to
				// the rest; elements without property are ignored.
				if(StringUtils.isNotEmpty(obj.getString("property"))) {
					filter=filter.and(obj.getString("property"),obj.getString("cp"),obj.get("value"));
				}
			}
		}else {
			// Without a condition, the filter buyertype = "15" applies instead.
			filter = filter.and(new QFilter("buyertype", "=", "15"));
		}
		DynamicObjectCollection collect = QueryServiceHelper.query("sim_vatinvoice", "id", filter.toArray(), "id",
				1000);
		for (DynamicObject obj : collect) {
			list.add(obj.getLong("id"));
		}
		return list;
	}

}
