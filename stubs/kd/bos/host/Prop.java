// Stand-in for the host platform's field properties: one declared field of an entity (kind from the metadata file).
package kd.bos.host;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class Prop implements IDataEntityProperty {
    public final String name;
    public final String kind;          // text, long, int, decimal, boolean, date, datetime, ref, entry
    public final String refEntity;     // for ref
    public final DynamicObjectType entryType; // for entry

    public Prop(String name, String kind, String refEntity, DynamicObjectType entryType) {
        this.name = name;
        this.kind = kind;
        this.refEntity = refEntity;
        this.entryType = entryType;
    }

    @Override
    public String getName() {
        return name;
    }
}
