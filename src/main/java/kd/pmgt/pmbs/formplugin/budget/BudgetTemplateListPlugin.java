/*
 * Filters and link handling for budget template lists. setFilter looks at the bill form behind the
 * list and limits rows to inbound or outbound templates by sourcetype; other forms get no extra
 * filter. When the list is shown as an F7 lookup, clicking a template's name opens that template
 * read-only in a new main tab.
 */
package kd.pmgt.pmbs.formplugin.budget;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.ShowType;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.pmgt.pmbs.common.enums.BudgetSourceTypeEnum;
import kd.pmgt.pmbs.formplugin.AbstractPmbsListPlugin;

public class BudgetTemplateListPlugin extends AbstractPmbsListPlugin {

    @Override
    public void setFilter(SetFilterEvent e) {
        ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
        String billFormId = listShowParameter.getBillFormId();
        switch (billFormId) {
            case "pmbs_inbudgettpl":
                // The source type's enum value is the filter key, so an inbound template list
                // never shows outbound templates.
                QFilter inFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.IN.getValue());
                e.getQFilters().add(inFilter);
                break;
            case "pmbs_outbudgettpl":
                QFilter outFilter = new QFilter("sourcetype", "=", BudgetSourceTypeEnum.OUT.getValue());
                e.getQFilters().add(outFilter);
                break;
            default:break;
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        // Only in the F7 lookup list; a normal list keeps its default link handling.
        if ("bos_listf7".equals(this.getView().getFormShowParameter().getFormId())) {
            Object primaryKeyValue = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            String billFormId = billList.getBillFormId();
            String fieldName = args.getFieldName();
            if ("name".equals(fieldName)) {
                // The default click handling is cancelled and the bill is opened by the code below
                // instead.
                args.setCancel(true);
                BillShowParameter showParameter = new BillShowParameter();
                showParameter.setPkId(primaryKeyValue);
                showParameter.setFormId(billFormId);
                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                // VIEW status opens the template read-only, so nothing can be edited from the
                // lookup.
                showParameter.setStatus(OperationStatus.VIEW);
                this.getView().showForm(showParameter);
            }
        }
    }
}
