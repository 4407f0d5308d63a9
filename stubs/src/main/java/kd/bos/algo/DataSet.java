// Stand-in for the host platform's DataSet: the rows of a query, read once by iterating (or by hasNext/next).
package kd.bos.algo;

import java.util.Iterator;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {

    private final Iterator<DynamicObject> values;

    public DataSet(DynamicObjectCollection rows) {
        this.values = rows.iterator();
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    @Override
    public boolean hasNext() {
        return values.hasNext();
    }

    @Override
    public Row next() {
        return new Row(values.next());
    }

    @Override
    public void close() {
    }
}
