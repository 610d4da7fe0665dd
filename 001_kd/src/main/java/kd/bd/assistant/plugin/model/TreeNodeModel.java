/*
 * Wraps a tree node and parses its id into a path of (type name, referenced key) segments below
 * the root id. A node's type, its referenced entity and the entities of its ancestors can then be
 * read without any query. generateChildNodeId writes ids in the form this parser reads. findType
 * maps a segment's type name to one of the supplied node types.
 */
package kd.bd.assistant.plugin.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.tree.TreeNode;

/**
 * 树节点的数据模型. 子节点编码以父节点编码为基础: 父节点编码 + "/" + 节点类型名称 + "#" + 引用实体主键,
 * 因此由节点编码即可得到节点类型, 所引用的实体以及各级父节点所引用的实体.
 */
public class TreeNodeModel {
    private static final String PATH_SEPARATOR = "/";
    private static final String TYPE_SEPARATOR = "#";

    private final TreeNode node;
    /**
     * Kept as text so the constructor can match it as the prefix of the node id.
     */
    private final String rootId;
    private final List<TreeNodeTypeModel> nodeTypeList;
    /** 从一级节点到当前节点: {类型名称, 引用实体主键} */
    private final List<String[]> path = new ArrayList<>();

    public TreeNodeModel(TreeNode node, TreeNode root, List<TreeNodeTypeModel> nodeTypeList) {
        this.node = node;
        this.rootId = root == null ? null : root.getId();
        this.nodeTypeList = nodeTypeList;
        String nodeId = getNodeId();
        // Only ids that start with the root id plus "/" are parsed. The root itself, a null node
        // or root, and an id from another tree all leave the path empty, so isRoot reports true.
        // Example: root "0" and id "0/country#1000001/province#10" give the segments [country,
        // 1000001] and [province, 10].
        if (nodeId != null && rootId != null && nodeId.startsWith(rootId + PATH_SEPARATOR)) {
            for (String segment : nodeId.substring(rootId.length() + 1).split(PATH_SEPARATOR)) {
                int index = segment.indexOf(TYPE_SEPARATOR);
                // A segment without "#" keeps its whole text as the type name and gets a null key.
                // Only the first "#" splits the segment, so a key may itself contain "#".
                path.add(index < 0 ? new String[] {segment, null}
                        : new String[] {segment.substring(0, index), segment.substring(index + 1)});
            }
        }
    }

    public String getNodeId() {
        return node == null ? null : node.getId();
    }

    public boolean isRoot() {
        return path.isEmpty();
    }

    public TreeNodeTypeModel getNodeType() {
        // The root yields the shared ROOT type. Otherwise the last segment's type name is looked
        // up, and an unknown name gives null, which makes getLeafMode return null as well.
        return isRoot() ? TreeNodeTypeModel.ROOT : findType(path.get(path.size() - 1)[0]);
    }

    public TreeNodeTypeModel.LeafMode getLeafMode() {
        TreeNodeTypeModel type = getNodeType();
        return type == null ? null : type.getLeafMode();
    }

    public Object getRefEntityPkValue() {
        // The key comes back as the String cut from the id, not as the entity's original key type.
        return isRoot() ? null : path.get(path.size() - 1)[1];
    }

    /** 当前节点或其上级节点中该类型节点所引用实体的主键, 没有则为 null */
    public Object getParentRefEntityPkValue(TreeNodeTypeModel nodeType) {
        // Walks from the current node upward, so the nearest segment of that type wins. For
        // example, with path [country, 1000001] and [province, 10], the country type yields
        // "1000001".
        for (int i = path.size() - 1; i >= 0; i--) {
            if (path.get(i)[0].equals(nodeType.getName())) {
                return path.get(i)[1];
            }
        }
        return null;
    }

    public String generateChildNodeId(TreeNodeRefModel child) {
        // Extends this node's id by one segment. For example, "0/country#1000001" with a province
        // child keyed 10 gives "0/country#1000001/province#10", which the constructor parses back
        // into the same path.
        return getNodeId() + PATH_SEPARATOR + child.getNodeType().getName() + TYPE_SEPARATOR + child.getRefEntityPkValue();
    }

    private TreeNodeTypeModel findType(String name) {
        for (TreeNodeTypeModel type : nodeTypeList) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }
}
