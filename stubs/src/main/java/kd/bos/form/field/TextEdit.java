// Stand-in for the host platform's TextEdit: a text or amount field's control and the listeners of its button; a test clicks the button as a user.
package kd.bos.form.field;

import kd.bos.form.control.events.ClickListener;

public class TextEdit extends FieldEdit {

    public void addButtonClickListener(ClickListener listener) {
        addClickListener(listener);
    }

    public String getFieldKey() {
        return getKey();
    }
}
