// Stand-in for the host platform's date/datetime field property.
package kd.bos.entity.property;

import kd.bos.host.Prop;

public class DateTimeProp extends Prop {
    public DateTimeProp(String name, String kind) {
        super(name, kind, null, null);
    }
}
