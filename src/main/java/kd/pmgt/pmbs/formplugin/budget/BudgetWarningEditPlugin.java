/*
 * When a budget warning bill is shown, checks whether it is in a workflow and, if so, validates
 * its budget and shows any message as an error notification. Bills without a primary key or not in
 * a workflow stop early. A null budget parameter also ends the check, so nothing is shown.
 */
package kd.pmgt.pmbs.formplugin.budget;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.workflow.api.IWorkflowService;
import kd.pmgt.pmbs.common.budget.BudgetParam;
import kd.pmgt.pmbs.common.utils.budget.BudgetValidateResult;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;
import kd.pmgt.pmbs.mservice.budget.ProjectBudgetService;
import kd.pmgt.pmbs.mservice.impl.budget.BudgetBizServiceImpl;
import kd.pmgt.pmbs.mservice.impl.budget.ProjectBudgetServiceImpl;

/**
 * 预算预警编辑界面插件
 */
public class BudgetWarningEditPlugin extends AbstractPmbsBillPlugin {

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        DynamicObject dataEntity = this.getModel().getDataEntity();
        Object pk = dataEntity.getPkValue();
        // A bill with no primary key cannot be looked up in the workflow service.
        if (pk == null) {
            return;
        }
        IWorkflowService iWorkflowService = (IWorkflowService) ServiceFactory.getService(IWorkflowService.class);
        // The workflow lookup takes the primary key as a string.
        boolean isInProcess = iWorkflowService.inProcess(pk.toString());
        if (!isInProcess) {
            return;
        }
        //单据在流程中时校验预算并提示
        ProjectBudgetService projectBudgetService = new ProjectBudgetServiceImpl();
        // The parameter is built from the bill with the "queryProjectBudget" key; null means there
        // is nothing to validate.
        BudgetParam budgetParam = projectBudgetService.initBudgetParam(dataEntity,"queryProjectBudget");
        if(budgetParam == null){
            return;
        }
        BudgetBizServiceImpl budgetBizService = new BudgetBizServiceImpl();
        BudgetValidateResult result = budgetBizService.validateBudget(budgetParam);
        // Only a non-empty message is shown, so a passing validation with an empty message
        // displays nothing.
        if(StringUtils.isNotEmpty(result.getMsg())){
            this.getView().showErrorNotification(result.getMsg());
        }
    }
}
