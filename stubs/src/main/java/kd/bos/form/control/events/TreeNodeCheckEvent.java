// Stand-in for the host platform's TreeNodeCheckEvent: a node of a tree view was checked or cleared.
package kd.bos.form.control.events;

public class TreeNodeCheckEvent extends TreeNodeEvent {

    public TreeNodeCheckEvent(Object source, Object nodeId) {
        super(source, nodeId);
    }
}
