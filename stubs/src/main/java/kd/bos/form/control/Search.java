// Stand-in for the host platform's Search: a search box and its enter listeners; a test or the example searches in it as a user.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.mvc.form.FormView;

public class Search extends Control {

    private String searchKey = "";
    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }

    /** Sets the text the box shows. */
    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    public String getSearchKey() {
        return searchKey;
    }

    /** A user types the text and presses Enter. */
    public void enter(String text) {
        searchKey = text;
        SearchEnterEvent event = new SearchEnterEvent(this, text);
        ((FormView) getView()).guard(() -> new ArrayList<>(enterListeners).forEach(listener -> listener.search(event)));
    }
}
