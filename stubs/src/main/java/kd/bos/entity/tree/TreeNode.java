// Stand-in for the platform: a node of a tree control — id, parent id, text, children and its open state.
package kd.bos.entity.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TreeNode implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String parentid;
    private String text;
    private Object data;
    private boolean isOpened;
    private boolean expend;
    private List<TreeNode> children;

    public TreeNode() {
    }

    public TreeNode(String parentid, String id, String text) {
        this.parentid = parentid;
        this.id = id;
        this.text = text;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened) {
        this(parentid, id, text);
        this.isOpened = isOpened;
    }

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public String getParentid() { return parentid; }
    public void setParentid(String parentid) { this.parentid = parentid; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Object getData() { return data; }
    public void setData(Object data) { this.data = data; }
    public boolean getIsOpened() { return isOpened; }
    public void setIsOpened(boolean isOpened) { this.isOpened = isOpened; }
    public boolean isExpend() { return expend; }
    public void setExpend(boolean expend) { this.expend = expend; }
    public List<TreeNode> getChildren() { return children; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @com.alibaba.fastjson.annotation.JSONField(deserialize = false)
    public void setChildren(List children) { this.children = children; }

    /** JSON text (a tree kept in a page cache) reads its children back as nodes. */
    @com.alibaba.fastjson.annotation.JSONField(name = "children")
    public void setChildNodes(List<TreeNode> children) { this.children = children; }

    public void addChild(TreeNode child) {
        if (children == null) {
            children = new ArrayList<>();
        }
        children.add(child);
    }

    public void addChildren(List<TreeNode> nodes) {
        if (children == null) {
            // an empty list too leaves the node with children (an expandable node)
            children = new ArrayList<>();
        }
        for (TreeNode n : nodes) {
            addChild(n);
        }
    }

    /** The node with this id in this subtree, looked up at most maxLevel levels deep, or null. */
    public TreeNode getTreeNode(String nodeId, int maxLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return this;
        }
        if (maxLevel <= 0 || children == null) {
            return null;
        }
        for (TreeNode c : children) {
            TreeNode found = c == null ? null : c.getTreeNode(nodeId, maxLevel - 1);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Adds to the list every node of this subtree whose text contains the given text, at most maxLevel deep. */
    public List<TreeNode> getTreeNodeListByText(List<TreeNode> found, String searchText, int maxLevel) {
        if (text != null && searchText != null && text.contains(searchText)) {
            found.add(this);
        }
        if (maxLevel > 0 && children != null) {
            for (TreeNode c : children) {
                if (c != null) {
                    c.getTreeNodeListByText(found, searchText, maxLevel - 1);
                }
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return id + " " + text + (children == null ? "" : " (" + children.size() + ")");
    }

    private String longNumber;

    public String getLongNumber() { return longNumber; }
    public void setLongNumber(String longNumber) { this.longNumber = longNumber; }

    /** Removes the node with that id from the children anywhere below this node. */
    public void deleteChildNode(String nodeId) {
        if (children == null) {
            return;
        }
        children.removeIf(c -> nodeId != null && nodeId.equals(c.getId()));
        for (TreeNode c : children) {
            c.deleteChildNode(nodeId);
        }
    }

    /** The level of the node with that id below this node (this node at startLevel), or -1 when it is not there. */
    public int getNodeLevel(String nodeId, int startLevel) {
        if (nodeId != null && nodeId.equals(id)) {
            return startLevel;
        }
        if (children != null) {
            for (TreeNode c : children) {
                int level = c.getNodeLevel(nodeId, startLevel + 1);
                if (level >= 0) {
                    return level;
                }
            }
        }
        return -1;
    }

    private String color;

    public String getColor() { return color; }

    public void setColor(String color) { this.color = color; }

    private boolean checkable = true;

    public TreeNode(String parentid, String id, String text, Object data) {
        this(parentid, id, text);
        this.data = data;
    }

    public TreeNode(String parentid, String id, String text, boolean isOpened, Object data) {
        this(parentid, id, text, isOpened);
        this.data = data;
    }

    public boolean isCheckable() { return checkable; }
    public void setCheckable(boolean checkable) { this.checkable = checkable; }

    /** Calls the action on this node and on every node below it, at most maxLevel levels deep. */
    public void iterate(int maxLevel, java.util.function.Consumer<TreeNode> action) {
        action.accept(this);
        if (maxLevel <= 0 || children == null) {
            return;
        }
        for (TreeNode c : new ArrayList<>(children)) {
            if (c != null) {
                c.iterate(maxLevel - 1, action);
            }
        }
    }

    private java.util.Map<String, Object> labelPara;

    /** The parameters of the node's label. */
    public java.util.Map<String, Object> getLabelPara() { return labelPara; }
    public void setLabelPara(java.util.Map<String, Object> labelPara) { this.labelPara = labelPara; }
}
