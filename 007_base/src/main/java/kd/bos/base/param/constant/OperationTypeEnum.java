package kd.bos.base.param.constant;

/**
 * 灰度应用的操作类型：决定推送给管理中心的灰度策略数据
 */
public enum OperationTypeEnum {
    /** 保存：推送第一条灰度应用及其员工 */
    SAVE,
    /** 删除：推送已删除的灰度应用，不带员工 */
    DELETE,
    /** 启用：重新推送灰度应用及其员工 */
    ENABLE,
    /** 禁用：推送灰度应用，不带员工 */
    DISABLE
}
