/*
 * Builds a comma-separated field list from an entity's metadata, optionally adding each entry's
 * fields as entry.field.
 */
package kd.imc.bdm.common.util;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 实体的全部字段，逗号分隔，用作查询字段
 */
public class PropertieUtil {

    public static String getAllPropertiesSplitByComma(String entity) {
        return getAllPropertiesSplitByComma(entity, false);
    }

    public static String getAllPropertiesSplitByComma(String entity, boolean withEntries) {
        // A new unsaved object is made only to read the entity type and its default property
        // values.
        DynamicObject data = BusinessDataServiceHelper.newDynamicObject(entity);
        List<String> fields = new ArrayList<>();
        for (IDataEntityProperty property : data.getDataEntityType().getProperties()) {
            String name = property.getName();
            Object value = data.get(name);
            // Collection values mark entries: skipped by default, else an entry items with row
            // fields a and b adds items.a and items.b.
            if (!(value instanceof DynamicObjectCollection)) {
                fields.add(name);
            } else if (withEntries) {
                // addNew adds a row to the throwaway collection just to reach the row type's
                // properties.
                DynamicObject row = ((DynamicObjectCollection) value).addNew();
                for (IDataEntityProperty rowProperty : row.getDataEntityType().getProperties()) {
                    fields.add(name + "." + rowProperty.getName());
                }
            }
        }
        return String.join(",", fields);
    }
}
