// Stand-in for the host platform's BaseDataServiceHelper: base data is usable by the orgs that created it (its createorg).
package kd.bos.servicehelper.basedata;

import java.util.List;

import kd.bos.orm.query.QFilter;

public class BaseDataServiceHelper {

    /** A filter on the base data records usable by those orgs. */
    public static QFilter getBaseDataFilter(String entityName, List<Long> orgIds, boolean includeSelf) {
        return new QFilter("createorg", "in", orgIds);
    }
}
