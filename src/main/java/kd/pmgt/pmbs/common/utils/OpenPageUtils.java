/*
 * Show parameters for opening the project's and other applications' bills from a plug-in.
 */
package kd.pmgt.pmbs.common.utils;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;

public class OpenPageUtils {

    /**
     * Shows the bill of that form with that primary key, read-only, in a new tab.
     */
    public static BillShowParameter buildBillShowParam(Object pkId, String formId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.VIEW);
        return parameter;
    }
}
