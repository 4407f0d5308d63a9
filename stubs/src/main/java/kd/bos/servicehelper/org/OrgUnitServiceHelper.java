// Stand-in for the host platform's OrgUnitServiceHelper: the org tree kept as bos_org records in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgUnitServiceHelper {

    /** The id of the org without a parent (null or 0: the group's root), or 0 when there is none. */
    public static long getRootOrgId() {
        QFilter noParent = new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L));
        for (DynamicObject org : Store.load("bos_org", new QFilter[]{noParent}, "id")) {
            return (Long) org.getPkValue();
        }
        return 0L;
    }

    /** The ids of all orgs (the stand-in has one org view). */
    public static List<Long> getAllOrg(String viewType) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject org : Store.load("bos_org", null, "id")) {
            ids.add((Long) org.getPkValue());
        }
        return ids;
    }
}
