// Stand-in for the host platform's ComboProp: a combo field and its items, from the metadata's "combo VALUE:CAPTION ..." spec.
package kd.bos.entity.property;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.ValueMapItem;

public class ComboProp extends FieldProp {

    private final List<ValueMapItem> comboItems = new ArrayList<>();

    public ComboProp(String name, String... items) {
        super(name, String.class);
        for (String item : items) {
            int colon = item.indexOf(':');
            comboItems.add(new ValueMapItem(item.substring(0, colon), new LocaleString(item.substring(colon + 1))));
        }
    }

    public List<ValueMapItem> getComboItems() {
        return comboItems;
    }
}
