// Stand-in for the host platform's UserServiceHelper: reads a user's departments and main org from the bos_user records in the store.
package kd.bos.servicehelper.user;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.standin.Store;

public class UserServiceHelper {

    /** The ids of the user's departments, in the record's order; empty for an unknown user. */
    public static List<Long> getUserDepartment(long userId, boolean includeSubOrgs) {
        List<Long> departments = new ArrayList<>();
        DynamicObject user = Store.find("bos_user", userId);
        if (user != null) {
            for (DynamicObject row : user.getDynamicObjectCollection("entryentity")) {
                if (row.getLong("dpt_id") != 0L) {
                    departments.add(row.getLong("dpt_id"));
                }
            }
        }
        return departments;
    }

    /** The user's main org id, or 0. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject user = Store.find("bos_user", userId);
        return user == null ? 0L : user.getLong("mainorg_id");
    }
}
