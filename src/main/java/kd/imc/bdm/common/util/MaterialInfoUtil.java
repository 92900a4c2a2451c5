package kd.imc.bdm.common.util;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

// Per-request cache of materials (bdm_material) by number, filled for one push and cleared after it.
public class MaterialInfoUtil {
    private static final ThreadLocal<Map<String, DynamicObject>> MATERIALS = ThreadLocal.withInitial(HashMap::new);

    public static void put(String number, DynamicObject material) {
        MATERIALS.get().put(number, material);
    }

    public static DynamicObject get(String number) {
        return MATERIALS.get().get(number);
    }

    public static boolean contains(String number) {
        return MATERIALS.get().containsKey(number);
    }

    public static void clear() {
        MATERIALS.remove();
    }
}
