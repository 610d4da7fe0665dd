/*
 * Describes one kind of tree node and never changes after construction. It records the name that
 * appears in node ids, the type of its parent nodes, and how leafness is decided. ROOT is the
 * shared top type: it has no parent and is never a leaf.
 */
package kd.bd.assistant.plugin.model;

/**
 * 树节点类型: 名称, 父节点类型与是否叶节点的方式. 一级节点类型的父节点为 {@link #ROOT}.
 */
public class TreeNodeTypeModel {

    /** 叶节点方式: 总是叶节点, 总不是叶节点, 由业务实体判断 */
    public enum LeafMode {
        LEAF, NON_LEAF, REQUEST
    }

    /** 根节点类型 */
    public static final TreeNodeTypeModel ROOT = new TreeNodeTypeModel("ROOT", null, LeafMode.NON_LEAF);

    private final String name;
    private final TreeNodeTypeModel parent;
    private final LeafMode leafMode;

    public TreeNodeTypeModel(String name, TreeNodeTypeModel parent, LeafMode leafMode) {
        this.name = name;
        this.parent = parent;
        this.leafMode = leafMode;
    }

    public String getName() {
        return name;
    }

    public TreeNodeTypeModel getParent() {
        return parent;
    }

    public LeafMode getLeafMode() {
        return leafMode;
    }
}
