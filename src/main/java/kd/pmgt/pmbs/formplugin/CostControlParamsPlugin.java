/*
 * Edits two global cost control parameters, budgetcontrolmode and projectcostcontrol, which are
 * stored as name/value rows in pmbs_costcontrolparams. afterCreateNewData copies the stored values
 * into the form. On the dosave operation, beforeDoOperation first moves every
 * pmbs_prokindctrlsetting record that still holds both old parameter values over to the form's
 * values. It then writes the form's values into the parameter rows, saves both sets, reports
 * success and closes the view. The settings must be compared before the parameter rows are
 * overwritten, because the old values are read from those same objects.
 */
package kd.pmgt.pmbs.formplugin;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CostControlParamsPlugin extends AbstractTreeListPlugin {


    /**
     * 此方法中赋值默认值
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // All parameter rows are loaded without a filter; rows with other names are ignored, and
        // if a name occurs twice the later row's value overwrites the earlier one in the form.
        DynamicObject[] costcontrolparamsList = BusinessDataServiceHelper.load("pmbs_costcontrolparams", "paramname,paramvalue", new QFilter[0]);

        for (DynamicObject costcontrolparams : costcontrolparamsList) {
            if ("budgetcontrolmode".equals(costcontrolparams.getString("paramname"))) {
                getModel().setValue("budgetcontrolmode", costcontrolparams.get("paramvalue"));
            } else if ("projectcostcontrol".equals(costcontrolparams.getString("paramname"))) {
                getModel().setValue("projectcostcontrol", costcontrolparams.get("paramvalue"));
            }
        }
    }

    /**
     * 保存当前界面设置的值到pmbs_prokindctrlsetting
     *
     * @param args
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        // Only the dosave key runs the save logic; every other operation just goes through the
        // parent handler.
        if(operateKey.equals("dosave")) {
            DynamicObject[] proKindCtrlSettingList = BusinessDataServiceHelper.load("pmbs_prokindctrlsetting", "budgetcontrolmode,projectcostcontrol", new QFilter[0]);
            DynamicObject[] costcontrolparamsList = BusinessDataServiceHelper.load("pmbs_costcontrolparams", "paramname,paramvalue", new QFilter[0]);
            DynamicObject budgetControlModeSetting = null;
            DynamicObject projectCostControlSetting = null;
            // Picks out the two parameter rows by name, keeping the last one when a name repeats;
            // either may stay null if no such row exists.
            for (DynamicObject costcontrolparams : costcontrolparamsList) {
                if (costcontrolparams.getString("paramname").equals("budgetcontrolmode")) {
                    budgetControlModeSetting = costcontrolparams;
                } else if (costcontrolparams.getString("paramname").equals("projectcostcontrol")) {
                    projectCostControlSetting = costcontrolparams;
                }
            }
            for (DynamicObject proKindCtrlSetting : proKindCtrlSettingList) {
                String budgetControlMode = proKindCtrlSetting.getString("budgetControlMode");
                String projectCostControl = proKindCtrlSetting.getString("projectcostcontrol");
                // A setting is moved only when both parameter rows exist and it matches both old
                // values: with old values A/X, a setting holding A/Y stays untouched, while one
                // holding A/X takes the form's two values.
                if (budgetControlModeSetting != null && projectCostControlSetting != null && budgetControlMode != null && budgetControlMode.equals(budgetControlModeSetting.getString("paramvalue")) && projectCostControl != null && projectCostControl.equals(projectCostControlSetting.getString("paramvalue"))) {
                    proKindCtrlSetting.set("budgetControlMode", getModel().getValue("budgetControlMode"));
                    proKindCtrlSetting.set("projectcostcontrol", getModel().getValue("projectcostcontrol"));
                }
            }

            // Every loaded setting is saved, changed or not, before the parameter rows are
            // modified.
            SaveServiceHelper.save(proKindCtrlSettingList);
            // A missing parameter row is not created here, so the form's value for that parameter
            // is not stored anywhere.
            if (budgetControlModeSetting != null) {
                budgetControlModeSetting.set("paramvalue", getModel().getValue("budgetcontrolmode"));
            }
            if (projectCostControlSetting != null) {
                projectCostControlSetting.set("paramvalue", getModel().getValue("projectcostcontrol"));
            }
            SaveServiceHelper.save(costcontrolparamsList);
            getView().showMessage(ResManager.loadKDStringExt("保存成功。", "CostControlParamsPlugin_0", "pmgt-pmbs-formplugin",
                    new Object[0]));
            // The view closes after both saves; the dosave operation itself is not cancelled.
            getView().close();
        }
    }
}
