// Stand-in for the host platform: a plain replacement for the part of the host that this code calls.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/** Query result rows read once from start to end. */
public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<DynamicObject> rows;
    private int pos;

    public DataSet(List<DynamicObject> rows) {
        this.rows = rows;
    }

    public static DataSet of(List<DynamicObject> rows) {
        return new DataSet(new ArrayList<>(rows));
    }

    public boolean hasNext() {
        return pos < rows.size();
    }

    public Row next() {
        return new Row(rows.get(pos++));
    }

    public Iterator<Row> iterator() {
        return this;
    }

    /** A copy of the rows not read yet. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(pos, rows.size())));
    }

    /** The unread rows that pass a filter given as QFilter.toString(). */
    public DataSet filter(String expr) {
        QFilter f = QFilter.fromSerializedString(expr);
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject d : rows.subList(pos, rows.size())) {
            if (f.match(d)) {
                out.add(d);
            }
        }
        return new DataSet(out);
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public void close() {
        pos = rows.size();
    }
}
