// Stand-in for the host platform's IListPlugin: the list events the host raises on a list plug-in.
package kd.bos.list.plugin;

import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.events.BeforeShowBillFormEvent;

public interface IListPlugin extends IFormPlugin {

    void setFilter(SetFilterEvent e);

    void beforeShowBill(BeforeShowBillFormEvent e);

    void billListHyperLinkClick(HyperLinkClickArgs args);

    void packageData(PackageDataEvent e);

    void filterContainerInit(FilterContainerInitArgs args);

    void filterContainerSearchClick(FilterContainerSearchClickArgs args);

    void filterContainerAfterSearchClick(FilterContainerSearchClickArgs args);

    void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args);
}
