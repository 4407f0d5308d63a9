// Stand-in for the host platform's FilterContainer: a list's filter panel (filtercontainerap); item 1 is the grid of common filter columns, and it hands filter F7s to its listeners.
package kd.bos.filter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.Control;
import kd.bos.form.field.events.BeforeFilterF7SelectListener;

public class FilterContainer extends Control {

    private final Control schemeFilterView = new Control();
    private final FilterGridView commonFilterView = new FilterGridView();
    private final List<BeforeFilterF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final Map<String, List<Object>> values = new HashMap<>();

    public void addBeforeF7SelectListener(BeforeFilterF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public List<BeforeFilterF7SelectListener> getBeforeF7SelectListeners() {
        return beforeF7SelectListeners;
    }

    /** The scheme row (a plain control here), then the common filter grid. */
    public List<Control> getItems() {
        return Arrays.asList(schemeFilterView, commonFilterView);
    }

    public FilterGridView getCommonFilterView() {
        return commonFilterView;
    }

    /** The panel's values by column field name: the columns' defaults, then what each search chose (none: no limit). */
    public Map<String, List<Object>> getValues() {
        return values;
    }
}
