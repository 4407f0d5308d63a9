// Stand-in for the host platform's ItemClassTypeEdit: the type field's control and the choices it shows.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

public class ItemClassTypeEdit extends FieldEdit {

    private List<ComboItem> comboItems = new ArrayList<>();

    public List<ComboItem> getComboItems() {
        return comboItems;
    }

    /** The choices shown; null shows none. */
    public void setComboItems(List<ComboItem> comboItems) {
        this.comboItems = comboItems == null ? new ArrayList<>() : new ArrayList<>(comboItems);
    }
}
