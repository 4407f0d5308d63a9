// Stand-in for the host platform's BasedataEdit: a base data field's control; a test or the example opens its lookup (F7) as a user.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.orm.query.QFilter;
import kd.bos.mvc.form.FormView;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> f7Listeners = new ArrayList<>();
    private final List<QFilter> qFilters = new ArrayList<>();

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        f7Listeners.add(listener);
    }

    /** The control's own lookup filters. */
    public List<QFilter> getQFilters() {
        return qFilters;
    }

    public List<BeforeF7SelectListener> getBeforeF7SelectListeners() {
        return f7Listeners;
    }

    /** A user opens the lookup of this field (in that row of an entry field); returns the lookup list, or null. */
    public FormView clickF7(int row) {
        return ((FormView) getView()).openF7(this, row);
    }

    public FormView clickF7() {
        return clickF7(0);
    }
}
