// Stand-in for the host platform's OperationServiceHelper: runs submit (status A to B) and audit (B to C) on stored bills; a bill in another status is left as it is.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.standin.Store;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] ids, OperateOption option) {
        String statusField = ((BillEntityType) EntityMetadataCache.getDataEntityType(entityNumber)).getBillStatus();
        String from = "submit".equals(operationKey) ? "A" : "audit".equals(operationKey) ? "B" : null;
        OperationResult result = new OperationResult();
        for (Object id : ids) {
            DynamicObject bill = Store.find(entityNumber, id);
            if (from != null && bill != null && from.equals(bill.getString(statusField))) {
                bill.set(statusField, "A".equals(from) ? "B" : "C");
                Store.save(bill);
                result.getSuccessPkIds().add(bill.getPkValue());
            }
        }
        result.setSuccess(result.getSuccessPkIds().size() == ids.length);
        return result;
    }
}
