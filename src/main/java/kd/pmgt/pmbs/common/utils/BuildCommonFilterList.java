/*
 * Choices for a list's common filter columns, built from records.
 */
package kd.pmgt.pmbs.common.utils;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class BuildCommonFilterList {

    /**
     * One item per record of the entity that passes the filter: the value (and id) is the record's id
     * as a string, the caption its name.
     */
    public static List<ComboItem> buildComboItem(String entityId, QFilter filter) {
        List<ComboItem> items = new ArrayList<>();
        for (DynamicObject record : QueryServiceHelper.query(entityId, "id, name", new QFilter[]{filter})) {
            ComboItem item = new ComboItem();
            item.setId(record.getString("id"));
            item.setValue(record.getString("id"));
            item.setCaption(new LocaleString(record.getString("name")));
            items.add(item);
        }
        return items;
    }
}
