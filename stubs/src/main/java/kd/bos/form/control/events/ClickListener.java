// Stand-in for the host platform's ClickListener: hears clicks on a button or on a field's button.
package kd.bos.form.control.events;

import java.util.EventObject;

public interface ClickListener {

    default void click(EventObject evt) {
    }
}
