// Stand-in for the host platform's entity type (an entity or one of its entries), built from the metadata files.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.host.Prop;

public class DynamicObjectType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();

    public DynamicObjectType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    /** The declared field, or IllegalArgumentException naming entity and field. */
    public Prop prop(String field) {
        Prop p = (Prop) properties.get(field);
        if (p == null) {
            throw new IllegalArgumentException("entity " + name + " has no field " + field);
        }
        return p;
    }
}
