// Stand-in for the host platform's decimal field property.
package kd.bos.entity.property;

import kd.bos.host.Prop;

public class DecimalProp extends Prop {
    public DecimalProp(String name) {
        super(name, "decimal", null, null);
    }
}
