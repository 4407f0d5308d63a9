// Stand-in for the host platform's BillView: a bill or base data form; it loads or creates its record and runs save, new, refresh and delete.
package kd.bos.mvc.bill;

import java.util.EventObject;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.operate.FormOperate;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.FormMeta;
import kd.bos.standin.Store;

public class BillView extends FormView {

    public BillView(FormShowParameter parameter, FormMeta meta, FormView parent) {
        super(parameter, meta, parent);
    }

    private Object pk() {
        return parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
    }

    /** A bill opened by pk loads its record (afterLoadData); a pushed bill shows what the push built; otherwise a new record is made (afterCreateNewData). */
    @Override
    protected void createData() {
        DynamicObject record = pk() == null ? null : Store.find(meta.getId(), pk());
        DynamicObject converted = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getConvertedData() : null;
        if (converted != null) {
            model.setDataEntity(converted);
        } else if (record != null) {
            model.setDataEntity(record);
            fire(plugin -> plugin.afterLoadData(new EventObject(this)));
        } else {
            parameter.setStatus(OperationStatus.ADDNEW);
            newData();
        }
    }

    private void newData() {
        model.createNewData();
        Object treeParent = parameter.getCustomParam("tree_parent_id");
        if (treeParent instanceof Map) {
            model.beginInit();
            model.setValue(String.valueOf(((Map<?, ?>) treeParent).get("key")), ((Map<?, ?>) treeParent).get("value"));
            model.endInit();
            model.getDataEntity().getDataEntityState().clearBizChanged();
        }
        fire(plugin -> plugin.afterCreateNewData(new EventObject(this)));
    }

    @Override
    protected void doOperation(FormOperate operate, OperationResult result) {
        switch (operate.getType()) {
            // Save and delete write straight to the store. The host runs these as operations
            // through its operation service, with validators and operation plug-ins, before it
            // writes.
            case "save":
                treeSave(model.getDataEntity());
                Store.save(model.getDataEntity());
                if (parameter instanceof BillShowParameter) {
                    ((BillShowParameter) parameter).setPkId(model.getDataEntity().getPkValue());
                }
                parameter.setStatus(OperationStatus.EDIT);
                result.getSuccessPkIds().add(model.getDataEntity().getPkValue());
                result.setSuccess(true);
                break;
            case "new":
                parameter.setStatus(OperationStatus.ADDNEW);
                newData();
                bindData();
                result.setSuccess(true);
                break;
            case "delete":
                result.setSuccess(Store.delete(meta.getId(), model.getDataEntity().getPkValue()));
                break;
            default:
                super.doOperation(operate, result);
        }
    }

    /** For base data marked as a tree, as the host does: level from the parent, a new record is a leaf, its parent is not. */
    private void treeSave(DynamicObject record) {
        if (!"true".equals(meta.getString("tree"))) {
            return;
        }
        DynamicObject parent = record.getDynamicObject("parent");
        record.set("level", parent == null ? 1 : parent.getInt("level") + 1);
        if (!record.getDataEntityState().getFromDatabase()) {
            record.set("isleaf", Boolean.TRUE);
        }
        DynamicObject storedParent = parent == null ? null : Store.find(meta.getId(), parent.getPkValue());
        if (storedParent != null) {
            storedParent.set("isleaf", Boolean.FALSE);
            Store.save(storedParent);
        }
    }

    @Override
    protected void refreshData() {
        DynamicObject record = Store.find(meta.getId(), model.getDataEntity().getPkValue());
        if (record != null) {
            model.setDataEntity(record);
            fire(plugin -> plugin.afterLoadData(new EventObject(this)));
            bindData();
        }
    }

    @Override
    protected boolean isDataChanged() {
        return model.isDataChanged();
    }
}
