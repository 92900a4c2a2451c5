// Stand-in for the host platform's selected list rows.
package kd.bos.entity.datamodel;

public class ListSelectedRowCollection {
    private final Object[] pks;

    public ListSelectedRowCollection(Object[] pks) {
        this.pks = pks;
    }

    public Object[] getPrimaryKeyValues() {
        return pks;
    }
}
