// Stand-in for the host platform's query filter: one condition plus and/or'ed filters, changed in place.
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.List;

public class QFilter {
    public final String property;
    public final String cp;
    public final Object value;
    /** Joined filters in order: {"and"|"or", QFilter}; read left to right, so A.and(B).or(C.and(D)) is (A∧B)∨(C∧D). */
    public final List<Object[]> joined = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    public QFilter and(QFilter f) {
        joined.add(new Object[] {"and", f});
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter f) {
        joined.add(new Object[] {"or", f});
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    @Override
    public String toString() {
        StringBuilder b = new StringBuilder("(" + property + " " + cp + " " + value);
        for (Object[] j : joined) {
            b.append(" ").append(j[0]).append(" ").append(j[1]);
        }
        return b.append(")").toString();
    }
}
