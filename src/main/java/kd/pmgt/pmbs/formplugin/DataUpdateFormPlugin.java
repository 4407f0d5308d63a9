/*
 * Serves as a maintenance form whose operation buttons each run one data-repair routine once the
 * operation has executed. afterDoOperation maps each operate key to a DataUpdateHelper method that
 * receives the current view. Two keys take extra steps. outbudgetproyearamtupdate first asks a
 * Yes/No question and runs its repair in confirmCallBack only on Yes. prodocupdate opens a modal
 * project picker whose selection comes back through closedCallBack, which repairs project document
 * data through DataUpgradeHelper and exports any result rows to Excel. The callback ids tie each
 * dialog to its follow-up step, so a key and its callback id must stay identical.
 */
package kd.pmgt.pmbs.formplugin;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.business.dataupdate.DataUpdateHelper;
import kd.pmgt.pmbs.business.helper.dataupgrade.DataUpgradeHelper;
import kd.pmgt.pmbs.business.helper.dataupgrade.ExcelUtil;
import kd.pmgt.pmbs.business.helper.project.ProjectF7FilterHelper;

/**
 * 数据纠正表单插件
 */
public class DataUpdateFormPlugin extends AbstractPmbsFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        // The parent handler runs first, so its work is done before any repair starts.
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // Each case hands the whole view to the helper, which does the repair and any messaging
        // itself; unknown keys reach default and do nothing.
        switch (operateKey) {
            case "updatestagestatus":
                DataUpdateHelper.updateStagestatus(this.getView());
                break;
            case "updateprokindctrl":
                DataUpdateHelper.updateProkindctrl(this.getView());
                break;
            case "updateproadjust":
                DataUpdateHelper.updateProadjust(this.getView());
                break;
            case "updateexecstatusdata":
                DataUpdateHelper.updateExecstatusdata(this.getView());
                break;
            case "updatedata":
                DataUpdateHelper.updateData(this.getView());
                break;
            case "repairfinishrecord":
                DataUpdateHelper.updateFinishrecord(this.getView());
                break;
            case "repaircontractsupplier":
                DataUpdateHelper.updateContractsupplier(this.getView());
                break;
            case "repaircontractincomeitem":
                DataUpdateHelper.updateContractincomeitem(this.getView());
                break;
            case "repaircontractpayitem":
                DataUpdateHelper.updateContractpayitem(this.getView());
                break;
            case "repaircontapplypayment":
                DataUpdateHelper.updateContapplypayment(this.getView());
                break;
            case "contracttypedataupdate":
                DataUpdateHelper.updateContracttypedataupdate(this.getView());
                break;
            case "funsourcedataupdate":
                DataUpdateHelper.updateFunsourcedataupdate(this.getView());
                break;
            case "probudgetupdate":
                DataUpdateHelper.updateProbudgetupdate(this.getView());
                break;
            case "probudgetupdatetree":
                DataUpdateHelper.updateProbudgetupdatetree(this.getView());
                break;
            case "probudgetcostamtrepair":
                DataUpdateHelper.updateProbudgetcostamtrepair(this.getView());
                break;
            case "outbudgetproyearamtupdate":
                // The repair is deferred: the dialog carries callback id
                // outbudgetproyearamtupdate, and only confirmCallBack, on a Yes answer, calls the
                // helper.
                this.getView().showConfirm(ResManager.loadKDString("请先完成所有“项目年度支出预算”单据的工作流。","DataUpdateFormPlugin_0",
                        "pmgt-pmbs-formplugin"), MessageBoxOptions.YesNo, ConfirmTypes.Default, new ConfirmCallBackListener("outbudgetproyearamtupdate", this));
                break;
            case "accountorgupdate":
                DataUpdateHelper.updateAccountorgupdate(this.getView());
                break;
            case "createorgupdate":
                DataUpdateHelper.updateCreateorgupdate(this.getView());
                break;
            case "repairinvoiceimage":
                DataUpdateHelper.updateRepairinvoiceimage(this.getView());
                break;
            case "prodocupdate":
                // The operate key doubles as the close callback id, which closedCallBack compares
                // against the action id to pick the repair.
                openProjectF7("prodocupdate");
                break;
            case "repairinconreceamt":
                // 修复收入合同已到账金额
                DataUpdateHelper.repairInContractReceivedAmt(this.getView());
                break;
            case "repairoutconpayamt":
                // 修复支出合同已付金额
                DataUpdateHelper.repairOutContractPayAmt(this.getView());
                break;
            case "repairinconsetamt":
                // 修复收入合同结算金额字段
                DataUpdateHelper.repairInContractSettleAmt(this.getView());
                break;
            case "repairoutconsetamt":
                // 修复支出合同结算金额字段
                DataUpdateHelper.repairOutContractSettleAmt(this.getView());
                break;
            default:
                break;
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent e) {
        super.confirmCallBack(e);
        String callBackId = e.getCallBackId();
        MessageBoxResult result = e.getResult();
        // Only a Yes answer for this callback id runs the repair; a No answer, or any other
        // callback id, leaves it undone.
        if (callBackId.equals("outbudgetproyearamtupdate") && MessageBoxResult.Yes.equals(result)) {
            DataUpdateHelper.updateOutbudgetproyearamtupdate(this.getView());
        }
    }


    /**
     * Groups of form ids keyed by the prefix of their identifiers, held in static final references
     * shared by every instance and visible to subclasses.
     */
    protected final static String[] pmfsFormIds = new String[] {"pmfs_projectinitialize","pmfs_progressreport","pmfs_supplierident","pmfs_investregister","pmfs_projectprocessdoc",
            "pmfs_risktrack","pmfs_supervisionfinish","pmfs_exprojectaccept","pmfs_projectaccept","pmfs_projectreport","pmfs_selfresearch"};

    protected final static String[] pmasFormIds = new String[] {"pmas_approval_apply","pmas_pro_app_audit","pmas_team","pmas_addtmemberbill","pmas_projfundsource","pmas_projectobjective",
            "pmas_projectprogramme","pmas_proj_audit","pmas_pro_approvaladjust","pmas_projectsupervision",};

    protected final static String[] pmcoFormIds = new String[] {"pmco_contractcost","pmco_outbudgetadjust",
            "pmco_procostsplit","pmas_budget"};

    protected final static String[] pmscFormIds = new String[] {"pmsc_projectexecstatus","pmsc_accounts_audit",
            "pmsc_pro_comp_acc","pmsc_projectevaluation","pmsc_projecthandover"};

    protected final static String[] pmctFormIds = new String[] {"pmct_incontract_settle","pmct_inclarificbill","pmct_incontractrevision","pmct_outclaimbill","pmct_monthlyfundplan","pmct_paymentapply",
            "pmct_incomeregister","pmct_paymentregister","pmct_outinvoice","pmct_ininvoice","pmct_inperformrecords","pmct_infinalsettle","pmct_incontract","pmct_inaddagreement","pmct_strategicagreement","pmct_incomeapply",
            "pmct_applymentpay","pmct_contractrevision","pmct_statuschange"};

    protected final static String[] pmimFormIds = new String[] {"pmim_projectproposal","pmim_investplanclaim","pmim_specialapproval","pmim_tacticinvestplan","pmim_budgetbase","pmim_aunualinvestplan"};

    protected final static String[] pmptFormIds = new String[] {"pmpt_masterplan","pmpt_deptplan","pmpt_personplan","pmpt_assigntask","pmpt_prooperationreport"};

    /**
     * extTableFormIds collects ids that also appear in the pmct, pmim and pmpt groups above, so
     * one form id can belong to two lists.
     */
    protected final static String[] extTableFormIds = new String[] {"pmct_incontract_settle","pmct_ininvoice","pmct_incontract",
            "pmim_projectproposal","pmpt_assigntask"};


    /**
     * 打开项目F7
     */
    private void openProjectF7(String callBackId) {
        // Opens the bd_project list with multi-select enabled, shown through the
        // bd_projecttreelist form as a lookup, so the user can return several projects at once.
        ListShowParameter lsp = ShowFormHelper.createShowListForm("bd_project", true);
        lsp.setFormId("bd_projecttreelist");
        lsp.setLookUp(true);
        // Restricts the picker to the projects allowed by the filter from ProjectF7FilterHelper.
        QFilter projectQFilter = ProjectF7FilterHelper.getProjectQFilter();
        lsp.getListFilterParameter().getQFilters().add(projectQFilter);
        lsp.getOpenStyle().setShowType(ShowType.Modal);
        lsp.setCaption(ResManager.loadKDString("项目", "DataUpdateFormPlugin_3",
                "pmgt-pmbs-formplugin"));
        // Binds the picker's close event to callBackId, which closedCallBack later reads back as
        // the action id.
        lsp.setCloseCallBack(new CloseCallBack(this, callBackId));
        lsp.setShowTitle(true);
        StyleCss css = new StyleCss();
        // Gives the modal a fixed size of 1050 by 620.
        css.setHeight("620");
        css.setWidth("1050");
        lsp.getOpenStyle().setInlineStyleCss(css);
        this.getView().showForm(lsp);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
        // A cancelled picker or an empty selection returns early without any message.
        if (returnData == null || returnData.isEmpty()) {
            return;
        }
        Object[] projectIdArray = returnData.getPrimaryKeyValues();
        // Only primary keys of type Long are kept; keys of any other type are dropped without
        // notice, so keys [101L, 102L] give [101, 102] and a String key would simply vanish.
        List<Long> projectIds = Arrays.stream(projectIdArray).filter(Long.class::isInstance)
                .map(Long.class::cast)
                .collect(Collectors.toList());
        List<ExcelUtil.ExcelVo> resultList = new ArrayList<>();
        // Any other action id leaves resultList empty, so the no-data notification still appears.
        if ("prodocupdate".equals(event.getActionId())) {
            // 修复项目文档数据
            resultList = DataUpgradeHelper.updateProjectDocData(projectIds);
        }
        // An empty result means nothing needed upgrading; otherwise a success notice is shown and
        // the result rows are exported as an Excel file through the view.
        if (resultList.isEmpty()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("执行完成，没有数据需要升级。",
                    "DataUpdateFormPlugin_4", "pmgt-pmbs-formplugin"));
        } else {
            this.getView().showSuccessNotification(ResManager.loadKDString("升级完成，请查看导出结果。",
                    "DataUpdateFormPlugin_5", "pmgt-pmbs-formplugin"));
            ExcelUtil.exportExcel(this.getView(), resultList);
        }
    }
}
