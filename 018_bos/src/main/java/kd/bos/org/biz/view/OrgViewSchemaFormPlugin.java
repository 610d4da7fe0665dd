package kd.bos.org.biz.view;

/**
 * 组织视图方案编辑插件：业务单元、业务职能、主数据组织视图方案的公共父类，
 * 各视图方案只给出可选的职能类型过滤（getTreeTypeFilter）。
 */
public abstract class OrgViewSchemaFormPlugin extends OrgViewSchemaBaseFormPlugin {
}
