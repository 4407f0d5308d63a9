// Stand-in for the host platform's AbstractTreeListPlugin: the base of list plug-ins of a list beside a tree, with an empty search handler.
package kd.bos.list.plugin;

import kd.bos.form.control.events.SearchEnterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {

    public void search(SearchEnterEvent evt) {
    }
}
