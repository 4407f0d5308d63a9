// Stand-in for the host platform's InitOperateOptionEventArgs: raised before an operation runs, so that plug-ins can set its options.
package kd.bos.form.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class InitOperateOptionEventArgs extends EventObject {

    public InitOperateOptionEventArgs(FormOperate source) {
        super(source);
    }

    /** The rows selected in the list the operation runs on (none on other forms). */
    public ListSelectedRowCollection getListSelectedData() {
        return ((FormOperate) getSource()).getListSelectedData();
    }
}
