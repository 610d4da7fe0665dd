/*
 * Replaces the list's tree with a generic tree view over bd_addresscategory, rooted at a localized
 * "address category" node.
 */
package kd.bd.assistant.plugin.basedata;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.list.AbstractTreeListView;
import kd.bos.list.events.CreateTreeListViewEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 地址本绑定-分类树结构
 *
 */


public class AddressBookTreeListPlugin extends AbstractListPlugin {
    @Override
    public void createTreeListView(CreateTreeListViewEvent e) {
        TreeNode rootNode = new TreeNode();
        rootNode.setText(ResManager.loadKDString("地址分类", "AddressBookTreeListPlugin_0", "bos-bd-formplugin", new Object[0]));
        // The root node carries only the localized text; the category nodes come from the
        // bd_addresscategory entity.
        AbstractTreeListView treelistView = new GeneralTreeListView("bd_addresscategory", Boolean.TRUE, rootNode);
        e.setView(treelistView);
    }

}
