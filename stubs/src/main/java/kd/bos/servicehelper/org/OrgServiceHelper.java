// Stand-in for the host platform's OrgServiceHelper: the orgs under others, by the parent links of the bos_org records in the store.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;

public class OrgServiceHelper {

    /** The orgs under the given ones at any depth, and the given ones when includeSelf (the stand-in has one org view). */
    public static List<Long> getAllSubordinateOrgs(String viewType, List<Long> orgIds, boolean includeSelf) {
        Set<Long> orgs = new LinkedHashSet<>(includeSelf ? orgIds : Collections.emptyList());
        List<Long> parents = new ArrayList<>(orgIds);
        while (!parents.isEmpty()) {
            List<Long> children = new ArrayList<>();
            for (DynamicObject org : Store.load("bos_org", new QFilter[]{new QFilter("parent", "in", parents)}, "id")) {
                if (orgs.add((Long) org.getPkValue())) {
                    children.add((Long) org.getPkValue());
                }
            }
            parents = children;
        }
        return new ArrayList<>(orgs);
    }
}
