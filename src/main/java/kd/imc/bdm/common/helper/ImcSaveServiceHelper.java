/*
 * Wraps SaveServiceHelper so callers can save or update a single object, an array or a list. The
 * single-object and list forms are first turned into arrays.
 */
package kd.imc.bdm.common.helper;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存数据（参与外层事务）
 */
public class ImcSaveServiceHelper {

    public static void save(DynamicObject data) {
        SaveServiceHelper.save(new DynamicObject[]{data});
    }

    public static void save(DynamicObject[] data) {
        SaveServiceHelper.save(data);
    }

    public static void save(List<DynamicObject> data) {
        // The list sizes the new array itself; an empty list yields an empty array, and a null
        // list throws NullPointerException.
        SaveServiceHelper.save(data.toArray(new DynamicObject[0]));
    }

    public static void update(DynamicObject data) {
        SaveServiceHelper.update(new DynamicObject[]{data});
    }

    public static void update(DynamicObject[] data) {
        SaveServiceHelper.update(data);
    }

    public static void update(List<DynamicObject> data) {
        SaveServiceHelper.update(data.toArray(new DynamicObject[0]));
    }
}
