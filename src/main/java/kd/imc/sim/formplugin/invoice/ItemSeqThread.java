/*
 * Renumbers the line items of one sim_vatinvoice so that their seq values follow ascending item
 * id, and reports the outcome as JSON. The list plugin submits one instance per invoice to its
 * pool and reads invoiceId and success from the result to decide how far its cursor may move.
 */
package kd.imc.sim.formplugin.invoice;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class ItemSeqThread implements Callable<JSONObject> {
	private static final Log LOGGER = LogFactory.getLog(ItemSeqThread.class);
	private Long invoiceId;

	public ItemSeqThread(Long invoiceId) {
		this.invoiceId = invoiceId;
	}

	@Override
	public JSONObject call() throws Exception {
		JSONObject json = new JSONObject();
		json.put("invoiceId", invoiceId);
		try {
			// A non-positive id skips the load and falls through to success false; a null id fails
			// the unboxing here and is logged by the catch.
			if(invoiceId>0) {
				DynamicObject obj = BusinessDataServiceHelper.loadSingle(invoiceId, "sim_vatinvoice");
				DynamicObjectCollection items = obj.getDynamicObjectCollection("items");
				// Invoices with zero or one item are not saved but still report success.
				if (items != null && items.size() > 1) {
					int  seq=0;
					List<Long> idList = new ArrayList<>(items.size());
					for (DynamicObject item : items) {
						Long id = item.getLong("id");
						idList.add(id);
					}
					Collections.sort(idList);
					// seq starts at 0 in id order, so items with ids 30, 10, 20 get seq 2, 0, 1.
					Map<Long,Integer> seqMap=new HashMap<>(idList.size());
					for(Long id:idList) {
						seqMap.put(id, seq++);
					}
					for (DynamicObject item : items) {
						Long id = item.getLong("id");
						item.set("seq", seqMap.get(id));
					}
					SaveServiceHelper.save(new DynamicObject[] { obj });
				}
				json.put("success", true);
				return json;
			}
		} catch (Exception e) {
			LOGGER.error("ItemSeqThread error:" + invoiceId, e);
		}
		json.put("success", false);
		return json;
	}
}
