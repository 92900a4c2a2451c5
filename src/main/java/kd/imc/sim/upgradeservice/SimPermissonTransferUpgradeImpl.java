/*
 * The method works in four steps. It loads the old rows not yet marked transferred and the keys of
 * every new-form row already stored. It splits each old row's item list into one new row per item
 * not seen before. It saves the new rows and marks the old ones. Finally it returns a success flag
 * and a log counting both.
 */
package kd.imc.sim.upgradeservice;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Upgrade service: moves the old invoice-issuing permissions (sim_userperm_old: one row per user and
 * org with a comma list of permission items) to their new form (sim_userperm: one row per user, org
 * and item) and says what it did.
 */
public class SimPermissonTransferUpgradeImpl {

    /**
     * Returns an ordered map with "success" and a localized "log" line.
     */
    public Map<String, Object> afterExecuteSqlWithResult(String billId, String ver, String dbKey, String sqlFileName) {
        DynamicObject[] oldPerms = BusinessDataServiceHelper.load("sim_userperm_old", "userid,orgid,permitems,transferred",
                new QFilter("transferred", QCP.equals, Boolean.FALSE).toArray());
        // Holds "userid/orgid/item" keys of the stored new-form rows. Because Set.add returns
        // false for a key already present, the same set also stops duplicates produced within this
        // run.
        Set<String> existing = new HashSet<>();
        for (DynamicObject perm : BusinessDataServiceHelper.load("sim_userperm", "userid,orgid,permitem", new QFilter[0])) {
            existing.add(perm.getLong("userid") + "/" + perm.getLong("orgid") + "/" + perm.getString("permitem"));
        }
        List<DynamicObject> newPerms = new ArrayList<>();
        for (DynamicObject oldPerm : oldPerms) {
            // For example, "issue, red,,issue" gives issue and red once each. Pieces that are
            // blank after trimming are skipped.
            for (String item : oldPerm.getString("permitems").split(",")) {
                String permItem = item.trim();
                if (StringUtils.isBlank(permItem)
                        || !existing.add(oldPerm.getLong("userid") + "/" + oldPerm.getLong("orgid") + "/" + permItem)) {
                    continue;
                }
                DynamicObject newPerm = BusinessDataServiceHelper.newDynamicObject("sim_userperm");
                newPerm.set("userid", oldPerm.getLong("userid"));
                newPerm.set("orgid", oldPerm.getLong("orgid"));
                newPerm.set("permitem", permItem);
                newPerms.add(newPerm);
            }
            // The old row is marked even when all of its items already existed, so the
            // transferred=false filter does not load it again on the next run.
            oldPerm.set("transferred", Boolean.TRUE);
        }
        // New rows are saved before the old rows are updated.
        SaveServiceHelper.save(newPerms.toArray(new DynamicObject[0]));
        SaveServiceHelper.update(oldPerms);
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("success", Boolean.TRUE);
        // The first count is old rows processed, not items. In DataRepairRedTest, two old rows
        // produce two new permissions.
        result.put("log", String.format(ResManager.loadKDString("已转移%1$s条旧权限记录，新增%2$s条权限", "SimPermissonTransferUpgradeImpl_0", "imc-sim-webapi"),
                oldPerms.length, newPerms.size()));
        return result;
    }
}
