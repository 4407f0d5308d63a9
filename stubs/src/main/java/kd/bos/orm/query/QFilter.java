// Stand-in for the host platform's QFilter: a condition (property, operator, value) with and/or nests; the store's query engine evaluates it.
package kd.bos.orm.query;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QFilter implements Serializable {

    private String property;
    private String cp;
    private Object value;
    private List<QFilterNest> nests = new ArrayList<>();

    public QFilter() {
    }

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp;
        this.value = value;
    }

    /** This filter (with what was joined to it) as a filter array. */
    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    /** Joins a filter with AND; this filter changes and is returned. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("AND", filter));
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    /** Joins a filter with OR; this filter changes and is returned. */
    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new QFilterNest("OR", filter));
        }
        return this;
    }

    /** The parts of an and-chain: this condition alone, then each part joined with AND (a part joined with OR stays on the first). */
    public QFilter[] recombine() {
        List<QFilter> parts = new ArrayList<>();
        QFilter head = new QFilter(property, cp, value);
        parts.add(head);
        for (QFilterNest nest : nests) {
            if ("AND".equalsIgnoreCase(nest.getOp())) {
                parts.addAll(Arrays.asList(nest.getFilter().recombine()));
            } else {
                head.nests.add(nest);
            }
        }
        return parts.toArray(new QFilter[0]);
    }

    public QFilter addFirstNest(QFilter filter, String op) {
        nests.add(0, new QFilterNest(op, filter));
        return this;
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public void setCP(String cp) {
        this.cp = cp;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public List<QFilterNest> getNests() {
        return nests;
    }

    public void setNests(List<QFilterNest> nests) {
        this.nests = nests == null ? new ArrayList<>() : nests;
    }

    /** A filter joined to another with AND or OR. */
    public static class QFilterNest implements Serializable {

        private String op;
        private QFilter filter;

        public QFilterNest() {
        }

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public void setOp(String op) {
            this.op = op;
        }

        public QFilter getFilter() {
            return filter;
        }

        public void setFilter(QFilter filter) {
            this.filter = filter;
        }
    }
}
