/*
 * Keeps a budget item's parent when the user creates another item from this form, and narrows the
 * cost item lookup. beforeDoOperation saves the current parent id in the page cache just before
 * "new" runs, and afterDoOperation reads it back, removes it and sets it on the fresh record, so
 * the two hooks work as a pair around the same operation. The costitem lookup, hooked up in
 * registerListener, only offers leaf cost items whose cost dimension the current user may view and
 * that come from orgs where the user may view cost items.
 */
package kd.pmgt.pmbs.formplugin.budget;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.pmgt.pmbs.common.utils.ProjectPermissionHelper;
import kd.pmgt.pmbs.common.utils.QueryDataServiceUtils;
import kd.pmgt.pmbs.formplugin.AbstractPmbsBillPlugin;

public class BudgetItemEditPlugin extends AbstractPmbsBillPlugin {

    public static final String FIELD_ID = "id";
    public static final String FIELD_PARENT = "parent";
    private static final String OPERATE_NEW = "new";
    /**
     * Page cache key shared by beforeDoOperation and afterDoOperation; its value is the parent's
     * id as a string.
     */
    private static final String KEY_PROPARENTID = "budgetitem_parentid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The cast expects costitem to be a basedata field; without this listener beforeF7Select
        // would not run for it.
        BasedataEdit costItem = (BasedataEdit) this.getControl("costitem");
        costItem.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        //记录新增前的父级
        if (OPERATE_NEW.equals(operateKey)) {
            DynamicObject parent = (DynamicObject) this.getModel().getValue(FIELD_PARENT);
            if (parent != null) {
                // A value is cached only when a parent is set, so afterDoOperation finds nothing
                // and leaves the new record's parent empty.
                this.getPageCache().put(KEY_PROPARENTID, parent.getString(FIELD_ID));
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        final String operateKey = afterDoOperationEventArgs.getOperateKey();
        // 回填父级
        if (OPERATE_NEW.equals(operateKey)) {
            String parentId = getPageCache().get(KEY_PROPARENTID);
            // The entry is removed right after it is read, so a later "new" with no parent cannot
            // pick up an old id.
            this.getPageCache().remove(KEY_PROPARENTID);
            if (parentId != null && !"".equals(parentId)) {
                // The parent is set by its id string alone, and the view refresh below makes the
                // backfilled value show on screen.
                this.getModel().setValue(FIELD_PARENT, parentId);
                this.getView().updateView(FIELD_PARENT);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        super.beforeF7Select(e);
        String name = e.getProperty().getName();
        if ("costitem".equals(name)){
            // Only leaf cost items can be chosen.
            QFilter costItemLeafFilter = new QFilter("isleaf", "=", true);
            e.addCustomQFilter(costItemLeafFilter);

            //获取关联成本要素的过滤，获取有成本要素档案-查看权限的成本维度列表
            List<Long> orgList = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), "pmbs", "pmbs_cost_dimension", "view");
            QFilter qFilter = BaseDataServiceHelper.getBaseDataFilter("pmbs_cost_dimension", orgList, true);
            DynamicObject[] costDimensionList = QueryDataServiceUtils.loadDyn("pmbs_cost_dimension", "id", new QFilter[]{qFilter});
            // Primary keys of every cost dimension visible through those orgs become the allowed
            // set for the costdimension.id filter below.
            List<Object> idList = Arrays.stream(costDimensionList).map(DataEntityBase::getPkValue).collect(Collectors.toList());
            QFilter dimensionFilter = new QFilter("costdimension.id", "in", idList);

            ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
            // These filters go onto the lookup list's own filter parameter, alongside the custom
            // leaf filter added above.
            formShowParameter.getListFilterParameter().getQFilters().add(dimensionFilter);

            // A second permission check applies to the cost items themselves, using the orgs where
            // the user may view cost items.
            List<Long> costItemOrgList = ProjectPermissionHelper.getAllPermOrgs(String.valueOf(RequestContext.get().getCurrUserId()), "pmbs", "pmbs_costitem", "view");
            QFilter costItemFilter = BaseDataServiceHelper.getBaseDataFilter("pmbs_costitem", costItemOrgList, true);
            formShowParameter.getListFilterParameter().getQFilters().add(costItemFilter);
        }

    }

}
