// Stand-in for the host platform's Toolbar: a toolbar and its item click listeners; a test clicks an item as a user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.mvc.form.FormView;

public class Toolbar extends Control {

    private final List<ItemClickListener> itemClickListeners = new ArrayList<>();

    public void addItemClickListener(ItemClickListener listener) {
        itemClickListeners.add(listener);
    }

    /** A user clicks the toolbar item. */
    public void click(String itemKey) {
        ItemClickEvent event = new ItemClickEvent(this, itemKey);
        ((FormView) getView()).guard(() -> new ArrayList<>(itemClickListeners).forEach(listener -> listener.itemClick(event)));
    }
}
