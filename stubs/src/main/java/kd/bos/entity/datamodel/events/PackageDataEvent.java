// Stand-in for the host platform's PackageDataEvent: a list cell about to be shown; plug-ins may drop its link.
package kd.bos.entity.datamodel.events;

import java.util.EventObject;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

public class PackageDataEvent extends EventObject {

    private final DynamicObject rowData;
    private final Object formatValue;
    private final Set<String> noLinkKey;

    public PackageDataEvent(Object source, DynamicObject rowData, Object formatValue, Set<String> noLinkKey) {
        super(source);
        this.rowData = rowData;
        this.formatValue = formatValue;
        this.noLinkKey = noLinkKey;
    }

    public DynamicObject getRowData() {
        return rowData;
    }

    public Object getFormatValue() {
        return formatValue;
    }

    public Set<String> getNoLinkKey() {
        return noLinkKey;
    }
}
