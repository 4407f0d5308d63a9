// Stand-in for the host platform's TreeNodeClickListener: hears node clicks on a tree view.
package kd.bos.form.control.events;

public interface TreeNodeClickListener {

    default void treeNodeClick(TreeNodeEvent evt) {
    }
}
