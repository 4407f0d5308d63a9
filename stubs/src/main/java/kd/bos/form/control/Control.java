// Stand-in for the host platform's Control: a keyed control of a form's view, and its click listeners (a button); a test clicks it as a user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.mvc.form.FormView;

public class Control {

    private String key;
    private IFormView view;
    private final List<ClickListener> clickListeners = new ArrayList<>();

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    /** A user clicks the control (a button): its click listeners hear it. */
    public void click() {
        EventObject event = new EventObject(this);
        ((FormView) view).guard(() -> new ArrayList<>(clickListeners).forEach(listener -> listener.click(event)));
    }
}
