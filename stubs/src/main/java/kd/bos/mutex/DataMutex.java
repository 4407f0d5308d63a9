// Stand-in for the host platform's DataMutex: data locks kept as bos_datamutex records in the store (object id, group, entity, operation, holder's user id and client).
package kd.bos.mutex;

import java.io.Closeable;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.standin.Host;
import kd.bos.standin.Store;

public class DataMutex implements Closeable {

    private static final String LOCKS = "bos_datamutex";

    public static DataMutex create() {
        return new DataMutex();
    }

    private static DynamicObject lock(String dataObjId, String groupId, String entityKey) {
        QFilter filter = new QFilter("dataobjid", "=", dataObjId);
        filter.and("entitykey", "=", entityKey);
        if (groupId != null) {
            filter.and("groupid", "=", groupId);
        }
        return BusinessDataServiceHelper.loadSingle(LOCKS, "", new QFilter[]{filter});
    }

    /** Takes the lock for the current user (web client); true also when that user already holds it. */
    public boolean require(String dataObjId, String groupId, String entityKey, String operationKey, boolean isStrict) {
        long userId = RequestContext.get().getCurrUserId();
        DynamicObject lock = lock(dataObjId, groupId, entityKey);
        if (lock != null) {
            return lock.getLong("userid") == userId;
        }
        Host.save(LOCKS, "dataobjid", dataObjId, "groupid", groupId, "entitykey", entityKey, "opkey", operationKey,
                "userid", userId, "client", "web");
        return true;
    }

    /** The holder of the lock (userid, client), or null when it is free. */
    public Map<String, String> getLockInfo(String dataObjId, String groupId, String entityKey) {
        DynamicObject lock = lock(dataObjId, groupId, entityKey);
        if (lock == null) {
            return null;
        }
        Map<String, String> info = new HashMap<>();
        info.put("userid", lock.getString("userid"));
        info.put("client", lock.getString("client"));
        return info;
    }

    /** Frees the current user's lock. */
    public boolean release(String dataObjId, String entityKey, String operationKey) {
        DynamicObject lock = lock(dataObjId, null, entityKey);
        if (lock == null || lock.getLong("userid") != RequestContext.get().getCurrUserId()) {
            return false;
        }
        return Store.delete(LOCKS, lock.getPkValue());
    }

    @Override
    public void close() throws IOException {
    }
}
