// Stand-in for the host platform's AbstractTreeListPlugin: the base of list plug-ins of a list beside a tree.
package kd.bos.list.plugin;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
}
