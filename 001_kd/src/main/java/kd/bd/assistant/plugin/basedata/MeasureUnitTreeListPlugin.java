/*
 * Shows each tree node as its name followed by its code in parentheses, and hides the two
 * include-level options.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.list.plugin.AbstractTreeListPlugin;

public class MeasureUnitTreeListPlugin extends AbstractTreeListPlugin {
    @Override
    public void initialize() {
        super.initialize();
        this.getTreeModel().setTextFormat("{name}({code})");
        this.getView().setVisible(Boolean.FALSE, new String[]{"iscontainnow", "iscontainlower"});
    }
}
