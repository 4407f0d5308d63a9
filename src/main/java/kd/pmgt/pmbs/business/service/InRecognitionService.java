/*
 * Revenue recognition setup: each bill picked for it becomes a row of the setup form's inrevfetchentry
 * entry (structnumber = the bill's form number); a bill already in the entry is not added again. The
 * flag is the caller's ("0" from the setup form's add bill list); no rule here depends on it.
 */
package kd.pmgt.pmbs.business.service;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;

public class InRecognitionService {

    private static final String ENTRY = "inrevfetchentry";

    public void dealOuterBill(IFormView view, List<String> billNumbers, String flag) {
        IDataModel model = view.getModel();
        Set<String> present = new HashSet<>();
        for (DynamicObject row : model.getEntryEntity(ENTRY)) {
            present.add(row.getString("structnumber"));
        }
        for (String billNumber : billNumbers) {
            if (present.add(billNumber)) {
                int row = model.createNewEntryRow(ENTRY);
                model.setValue("structnumber", billNumber, row);
            }
        }
        view.updateView(ENTRY);
    }
}
