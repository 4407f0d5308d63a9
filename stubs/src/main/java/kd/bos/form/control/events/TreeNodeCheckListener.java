// Stand-in for the host platform's TreeNodeCheckListener: hears a tree view's node checks.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {

    void treeNodeCheck(TreeNodeCheckEvent evt);
}
