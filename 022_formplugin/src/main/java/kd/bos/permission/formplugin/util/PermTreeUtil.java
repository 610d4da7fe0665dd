/*
 * Utilities for the permission tree and app menus: pruning or deep-copying TreeNode structures,
 * mapping a node id's '#' suffix to a numeric level, and ordering an app's menus into a two-level
 * display sequence. The methods share no state; RECURSIVE_MAXLEVEL is one past the fifth tree
 * level's int value.
 */
package kd.bos.permission.formplugin.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.devportal.AppMenuElement;
import kd.bos.entity.tree.TreeNode;
import kd.bos.permission.formplugin.enumeration.PermTreeLevel;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.util.StringUtils;

public class PermTreeUtil {
    public static final int RECURSIVE_MAXLEVEL = PermTreeLevel.FIFTH.getIntLevel()+1;

    // 裁减掉树结构中某一层
    public static void trimSubNode(TreeNode allNode, int delLevel) {
        // The enum value becomes a suffix by string concatenation, "#" + level, and any node
        // visited by iterate at delLevel whose id contains it loses its children while the node
        // itself stays.
        PermTreeLevel level = PermTreeLevel.findPermTreeLevel(delLevel);
        allNode.iterate(delLevel, n -> {
            if(n.getId().contains("#"+level)){
                n.setChildren(new ArrayList<>());
            }
        });
    }

    // 复制树结构中，递归复制
    public static TreeNode copyNewTreeNode(TreeNode oldTree){
        // A null child list marks a leaf and stays null in the copy; an empty list still counts as
        // a parent and is copied as an empty list. Recursion goes as deep as the tree.
        boolean isParent = oldTree.getChildren()!=null;
        TreeNode newTree = new TreeNode(oldTree.getParentid(), oldTree.getId(), oldTree.getText(), isParent, oldTree.getData());
        if(isParent){
            List<TreeNode> oldChildList = oldTree.getChildren();
            int oldChildListSize = oldChildList.size();
            List<TreeNode> newChildList = new ArrayList<>(oldChildListSize);
            for (int i = 0; i < oldChildListSize; i++) {
                TreeNode newChildNode = copyNewTreeNode(oldChildList.get(i));
                newChildList.add(newChildNode);
            }
            newTree.setChildren(newChildList);
        }else {
            newTree.setChildren(null);
        }
        return newTree;
    }

    // 输入树节点id，获取层级
    public static int getTreeNodeLevel(String treeNodeId)
    {
        // The suffix runs from the first '#' to the end, so "x#app" gives "#app" and level 2,
        // while "x#a#app" gives "#a#app" and -1. An id without '#' makes indexOf return -1 and
        // substring throw StringIndexOutOfBoundsException.
        String suffix = treeNodeId.substring(treeNodeId.indexOf('#'));
        int level = -1;
        if(suffix.equals(AllFuncPermTreeUtil.NODESUFFIX_FIRST)){
            level = 0;
        }else if(suffix.equals("#cloud")){
            level = 1;
        }else if(suffix.equals("#app")){
            level = 2;
        }else if(suffix.equals("#entity")){
            level = 3;
        }else if(suffix.equals("#permItem")){
            level = 4;
        }
        return level;
    }

    /**
     * 输入appId，按目录树顺序，返回该应用下的一、二级菜单节点
     * @param appId
     * @return
     */
    public static List<AppMenuElement> getSortedMenuList(String appId){
        List<AppMenuElement> listMenuNode = BizAppServiceHelp.getAllAppMenusByAppID(appId);

        /* 同层级目录先按Seq号排序 */
        Collections.sort(listMenuNode, new Comparator<AppMenuElement>() {
            @Override
            public int compare(AppMenuElement ame1, AppMenuElement ame2)
            {
                // Ascending by seq; both loops below keep this order.
                return ame1.getSeq() - ame2.getSeq();
            }
        });

        /* 把属于同一个父结点的nodes放到一起*/
        List<AppMenuElement> allLevelOneMenu = new ArrayList<>();
        Iterator<AppMenuElement> iterator = listMenuNode.iterator();
        while (iterator.hasNext()) {
            AppMenuElement appMenuElement = iterator.next();
            String parentId = appMenuElement.getParentId();
            // Top-level menus are those with no parent or with the app itself as parent; they are
            // moved out of listMenuNode in seq order.
            if (StringUtils.isEmpty(parentId) || appId.equals(parentId)) {
                allLevelOneMenu.add(appMenuElement);
                iterator.remove();
            }
        }

        int allLevelOneMenuSize = allLevelOneMenu.size();
        List<AppMenuElement> newListMenuNode = new ArrayList<>(allLevelOneMenuSize);
        for(int i=0; i < allLevelOneMenuSize; i++)
        {
            AppMenuElement levelOneMenu = allLevelOneMenu.get(i);
            String curMenuId = levelOneMenu.getId();
            newListMenuNode.add(levelOneMenu);

            // Each top-level menu is followed by its direct children in seq order, e.g. A (seq 1),
            // B (seq 2) and a1 under A give A, a1, B. Menus deeper than two levels, or whose
            // parent is absent, stay in listMenuNode and are dropped from the result.
            Iterator<AppMenuElement> iterator1 = listMenuNode.iterator();
            while (iterator1.hasNext()) {
                AppMenuElement levelTwoMenu = iterator1.next();
                String parentId = levelTwoMenu.getParentId();
                if (curMenuId.equals(parentId)) {
                    newListMenuNode.add(levelTwoMenu);
                    iterator1.remove();
                }
            }
        }

        listMenuNode = newListMenuNode;
        return listMenuNode;
    }
}
