// Stand-in for the platform: hears nodes of a tree being checked.
package kd.bos.form.control.events;

public interface TreeNodeCheckListener {
    void treeNodeCheck(TreeNodeCheckEvent event);
}
