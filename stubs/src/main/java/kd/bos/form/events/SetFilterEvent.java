// Stand-in for the host platform's SetFilterEvent: the list's filters before it loads its rows; plug-ins add to them.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.orm.query.QFilter;

public class SetFilterEvent extends EventObject {

    private final List<QFilter> qFilters;

    public SetFilterEvent(Object source, List<QFilter> qFilters) {
        super(source);
        this.qFilters = qFilters;
    }

    public List<QFilter> getQFilters() {
        return qFilters;
    }

    /** The list's filter on its main org; the stand-in's lists add none of their own, so null (no limit) changes nothing. */
    public void setMainOrgQFilter(QFilter mainOrgQFilter) {
    }
}
