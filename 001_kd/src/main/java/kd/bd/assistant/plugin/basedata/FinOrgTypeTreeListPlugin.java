package kd.bd.assistant.plugin.basedata;

/**
 * 金融机构类型树列表插件: 金融机构按类型组织的树列表的基类, 节点类型, 节点加载与列表过滤由子类提供.
 */
public abstract class FinOrgTypeTreeListPlugin extends AbstractFinTreeListPlugin {
}
