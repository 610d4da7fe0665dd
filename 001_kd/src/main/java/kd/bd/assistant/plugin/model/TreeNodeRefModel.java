/*
 * Holds one child node to be drawn: its display name, its node type and the key of the entity it
 * refers to. TreeNodeModel.generateChildNodeId reads the type name and the key to form the child's
 * id.
 */
package kd.bd.assistant.plugin.model;

/**
 * 由业务实体形成的树节点: 节点名称, 节点类型和所引用实体的主键.
 */
public class TreeNodeRefModel {
    private String nodeName;
    private TreeNodeTypeModel nodeType;
    private Object refEntityPkValue;

    public String getNodeName() {
        return nodeName;
    }

    public void setNodeName(String nodeName) {
        this.nodeName = nodeName;
    }

    public TreeNodeTypeModel getNodeType() {
        return nodeType;
    }

    public void setNodeType(TreeNodeTypeModel nodeType) {
        this.nodeType = nodeType;
    }

    public Object getRefEntityPkValue() {
        return refEntityPkValue;
    }

    public void setRefEntityPkValue(Object refEntityPkValue) {
        this.refEntityPkValue = refEntityPkValue;
    }
}
